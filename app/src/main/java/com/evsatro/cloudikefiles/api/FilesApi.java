/*
 * Declares the Retrofit interface for the cloud files service, where each method describes one
 * HTTP request and returns an RxJava Single that performs it when subscribed. Metadata, search,
 * upload, link, folder, file-operation, task and download calls share the api/2 base paths, and
 * all but downloadFile take the session token as their first argument. Calls typed with
 * Response<ResponseBody> hand the status back to the caller, while calls typed with a model emit
 * an HttpException on a non-2xx status, which is what RestHelper's retry logic inspects.
 * DefaultImpls supplies the omitted X-Requested-With value for the three task calls and then
 * delegates to the given FilesApi instance.
 */
package com.evsatro.cloudikefiles.api;

import com.evsatro.cloudikefiles.api.model.CopyMoveRequest;
import com.evsatro.cloudikefiles.api.model.CreateFileBody;
import com.evsatro.cloudikefiles.api.model.CreateFileResult;
import com.evsatro.cloudikefiles.api.model.CreatePartBody;
import com.evsatro.cloudikefiles.api.model.CreatePartResult;
import com.evsatro.cloudikefiles.api.model.DeleteMultiBody;
import com.evsatro.cloudikefiles.api.model.FileLinkResponse;
import com.evsatro.cloudikefiles.api.model.FolderCreateReq;
import com.evsatro.cloudikefiles.api.model.FolderDeleteReq;
import com.evsatro.cloudikefiles.api.model.LinkCreateReq;
import com.evsatro.cloudikefiles.api.model.LinkDeleteReq;
import com.evsatro.cloudikefiles.api.model.MultiDeleteResult;
import com.evsatro.cloudikefiles.api.model.SearchResult;
import com.evsatro.cloudikefiles.api.model.TaskStatus;
import com.evsatro.cloudikefiles.api.model.TaskStatusLocation;
import com.evsatro.cloudikefiles.api.model.ApiFileEntry;
import com.evsatro.cloudikefiles.api.model.RenameBody;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Every call except downloadFile sends the session token in the Mountbit-Auth header.
 */
public interface FilesApi {

    /**
     * Retrofit URL-encodes path because encoded is not set, so slashes inside it are sent escaped.
     * Here limit comes before offset, the reverse of searchFiles.
     */
    @GET("api/2/metadata/{path}/")
    Single<ApiFileEntry> getMetadata(@Header("Mountbit-Auth") String authToken,
                                   @Path("path") String path,
                                   @Query("listing") boolean listing,
                                   @Query("limit") int limit,
                                   @Query("offset") int offset);

    /**
     * The body object is serialized by whatever converter the Retrofit instance was built with,
     * and the reply is parsed into CreatePartResult.
     */
    @POST("api/2/files/create_part/")
    Single<CreatePartResult> createFilePart(@Header("Mountbit-Auth") String authToken,
                                   @Body CreatePartBody body);

    @POST("api/2/files/create/")
    Single<CreateFileResult> createFile(@Header("Mountbit-Auth") String authToken,
                                     @Body CreateFileBody body);

    /**
     * fileId is URL-encoded into the path like path in getMetadata, and the POST carries no body.
     */
    @POST("api/2/files/confirm/{fileId}/")
    Single<ApiFileEntry> confirmFile(@Header("Mountbit-Auth") String authToken,
                                     @Path("fileId") String fileId);

    @POST
    Single<ApiFileEntry> uploadToUrl(@Header("Mountbit-Auth") String authToken,
                           @Url String putUrl);

    /**
     * Unlike the other api/2 endpoints, there is no trailing slash after {path}.
     */
    @GET("api/2/files/get/{path}")
    Single<FileLinkResponse> getFile(@Header("Mountbit-Auth") String authToken,
                                  @Path("path") String path,
                                  @Query("for_view") boolean forView);

    /**
     * Argument order is offset, then limit, the reverse of getMetadata.
     */
    @GET("api/2/files/search/")
    Single<SearchResult> searchFiles( @Header("Mountbit-Auth") String authToken,
                                   @Query("query") String query,
                                   @Query("path") String path,
                                   @Query("offset") int offset,
                                   @Query("limit") int limit);

    /**
     * DefaultImpls supplies XMLHttpRequest for X-Requested-With when a caller leaves it out.
     */
    @GET("api/2/task/{taskId}/")
    Single<TaskStatus> getTaskStatus(@Header("Mountbit-Auth") String authToken,
                                                 @Path("taskId") String taskId,
                                                 @Header("X-Requested-With") String xRequestedWith);

    /**
     * Same endpoint as getMultiDeleteTaskResult; only the type the body is parsed into differs.
     */
    @GET("api/2/task/{taskId}/result/")
    Single<ApiFileEntry> getTaskResult(@Header("Mountbit-Auth") String authToken,
                                                 @Path("taskId") String taskId,
                                                 @Header("X-Requested-With") String xRequestedWith);

    /**
     * Calls that return Response<ResponseBody> give the caller the status code and the raw body,
     * with no parsed model.
     */
    @POST("api/2/links/create/")
    Single<Response<ResponseBody>> createLink(@Header("Mountbit-Auth") String authToken,
                         @Body LinkCreateReq body);
    /**
     * Because the type is Response<ResponseBody>, a 4xx or 5xx reply still arrives as a normal
     * emission rather than as an HttpException, so RestHelper's 401/404 check never sees it and
     * the caller must test the code itself.
     */
    @POST("api/2/links/delete/")
    Single<Response<ResponseBody>> deleteLink(@Header("Mountbit-Auth") String authToken,
                         @Body LinkDeleteReq body);
    @POST("api/2/fileops/folder_create/")
    Single<Response<ResponseBody>> createFolder(@Header("Mountbit-Auth") String authToken,
                         @Body FolderCreateReq body);

    /**
     * A single delete answers directly, whereas deleteMultiple answers with a task location that
     * must be polled through the task calls.
     */
    @POST("api/2/fileops/delete/")
    Single<Response<ResponseBody>> deleteFile(@Header("Mountbit-Auth") String authToken,
                          @Body FolderDeleteReq body);
    /**
     * The answer is a TaskStatusLocation rather than a MultiDeleteResult.
     */
    @POST("api/2/fileops/multi/delete/")
    Single<TaskStatusLocation> deleteMultiple(@Header("Mountbit-Auth") String authToken,
                          @Body DeleteMultiBody body);

    /**
     * Rename, move and copy all post raw-response calls, and move and copy share the
     * CopyMoveRequest model.
     */
    @POST("api/2/fileops/rename/")
    Single<Response<ResponseBody>> renameFile(@Header("Mountbit-Auth") String authToken,
                        @Body RenameBody body);
    @POST("api/2/fileops/move/")
    Single<Response<ResponseBody>> moveFile(@Header("Mountbit-Auth") String authToken,
                        @Body CopyMoveRequest body);
    @POST("api/2/fileops/copy/")
    Single<Response<ResponseBody>> copyFile(@Header("Mountbit-Auth") String authToken,
                        @Body CopyMoveRequest body);

    @GET
    @Streaming
    Single<Response<ResponseBody>> downloadFile(@Header("Range") String range,
                          @Url String url);

    /**
     * Same path as getTaskResult, but the body is parsed into MultiDeleteResult for the task
     * started by deleteMultiple.
     */
    @GET("api/2/task/{taskId}/result/")
    Single<MultiDeleteResult> getMultiDeleteTaskResult(@Header("Mountbit-Auth") String authToken,
                                                  @Path("taskId") String taskId,
                                                  @Header("X-Requested-With") String xRequestedWith);



    /**
     * Fills in an omitted X-Requested-With argument for the three task calls. A non-null superCall
     * is always rejected.
     */
    final class DefaultImpls {
        /**
         * mask carries one bit for each omitted argument, and here only bit value 4, the third
         * argument, is read.
         */
        public static Single getTaskStatus(
                FilesApi $this,
                String authToken,
                String taskId,
                String xRequestWith,
                int mask,
                Object superCall
        ) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTaskStatus");
            // Bit value 4 marks the third argument as not given, and then it becomes
            // XMLHttpRequest. Otherwise the passed value is kept.
            if ((mask & 4) != 0) {
                xRequestWith = "XMLHttpRequest";
            }
            // The returned Single is the interface's own call, so nothing runs until it is
            // subscribed.
            return $this.getTaskStatus(authToken, taskId, xRequestWith);
        }

        public static Single getTaskResult(
                FilesApi $this,
                String authToken,
                String taskId,
                String xRequestWith,
                int mask,
                Object superCall
        ) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTaskResult");
            // The bit overrides any passed value: mask 4 with xRequestWith "abc" still sends
            // XMLHttpRequest, while mask 0 with null keeps null and the header is left off.
            if ((mask & 4) != 0) {
                xRequestWith = "XMLHttpRequest";
            }
            // As in getTaskStatus, the result is the interface call with the possibly replaced
            // header value.
            return $this.getTaskResult(authToken, taskId, xRequestWith);
        }

        public static Single getMultiDeleteTaskResult(
                FilesApi $this,
                String authToken,
                String taskId,
                String xRequestWith,
                int mask,
                Object superCall
        ) {
            if (superCall != null)
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMultiDeleteTaskResult");
            // Same rule again, so all three task helpers send an identical header for the same
            // mask.
            if ((mask & 4) != 0) {
                xRequestWith = "XMLHttpRequest";
            }
            // The emitted MultiDeleteResult comes from the same task result endpoint that
            // getTaskResult reads.
            return $this.getMultiDeleteTaskResult(authToken, taskId, xRequestWith);
        }
    }
}
