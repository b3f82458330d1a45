/*
 * Declares the photo backend's HTTP endpoints as a Retrofit interface, so Retrofit builds each
 * request from the annotations. Nearly every call sends the session token in the Mountbit-Auth
 * header and puts the user id in the path, and most return an RxJava Single or Completable that
 * runs the request on subscribe. The resumable-upload methods instead return plain retrofit2.Call
 * objects that the caller executes itself, and they take absolute URLs rather than paths under the
 * base URL. DefaultImpls fills in omitted trailing arguments for three of the methods, and
 * Companion is a single shared holder object.
 */
package com.evsatro.cloudikephotos.network;

import okhttp3.RequestBody;
import com.evsatro.cloudikephotos.api.dto.AlbumCreateReq;
import com.evsatro.cloudikephotos.api.dto.AlbumDto;
import com.evsatro.cloudikephotos.api.dto.AlbumListDto;
import com.evsatro.cloudikephotos.api.dto.AlbumPhotoListDto;
import com.evsatro.cloudikephotos.api.dto.ApiResponse;
import com.evsatro.cloudikephotos.api.dto.BackendItem;
import com.evsatro.cloudikephotos.api.dto.FamilyDto;
import com.evsatro.cloudikephotos.api.dto.FamilyListResponse;
import com.evsatro.cloudikephotos.api.dto.FamilyMembersResponse;
import com.evsatro.cloudikephotos.api.dto.FamilyRequest;
import com.evsatro.cloudikephotos.api.dto.OperationDto;
import com.evsatro.cloudikephotos.api.dto.OperationListDto;
import com.evsatro.cloudikephotos.api.dto.OperationRequest;
import com.evsatro.cloudikephotos.api.dto.PhotoItemListDto;
import com.evsatro.cloudikephotos.api.dto.PhotosHalDto;
import com.evsatro.cloudikephotos.api.dto.ResPhotoGetResp;
import com.evsatro.cloudikephotos.api.dto.StorageObjCreateReq;
import com.evsatro.cloudikephotos.api.dto.StorageObjPartGetResp;
import com.evsatro.cloudikephotos.api.dto.UserDto;

import io.reactivex.Single;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface PhotoApi {

    /**
     * Points at the one Companion instance built in Companion's static initializer.
     */
    Companion COMPANION = Companion.INSTANCE;

    @GET("api/2/users/{userId}/photos")
    Single<PhotosHalDto> getPhotos(@Header("Mountbit-Auth") String authToken, @Path("userId") String userId);

    /**
     * Paged listing: offset and limit pick the page, and created__gt keeps only operations created
     * strictly after timeFrom.
     */
    @GET("api/2/users/{userId}/photos/operations/")
    Single<OperationListDto> getPhotoOperations(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId,
            @retrofit2.http.Query("offset") int offset, @retrofit2.http.Query("limit") int limit,
            @retrofit2.http.Query("created__gt") long timeFrom);

    /**
     * Same endpoint as getPhotoOperations, but both bounds are inclusive. For example, timeFrom
     * 100 and timeTo 200 keep operations created at 100 and at 200.
     */
    @GET("api/2/users/{userId}/photos/operations/")
    Single<OperationListDto> getPhotoOperationsInRange(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId,
            @retrofit2.http.Query("offset") int offset, @retrofit2.http.Query("limit") int limit,
            @retrofit2.http.Query("created__gte") long timeFrom, @retrofit2.http.Query("created__lte") long timeTo);

    /**
     * updatedTimestamp is boxed so it can be null. Retrofit leaves out a query parameter whose
     * value is null, which drops the updated__gt filter.
     */
    @GET("api/2/users/{userId}/photos/items/")
    Single<PhotoItemListDto> getPhotoItems(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId,
            @retrofit2.http.Query("offset") int offset, @retrofit2.http.Query("limit") int limit,
            @retrofit2.http.Query("updated__gt") Long updatedTimestamp);

    @POST("api/2/users/{userId}/photos/albums/")
    Single<AlbumDto> createAlbum(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body AlbumCreateReq body
    );

    /**
     * The Completable reports only success or failure, and any response body is discarded.
     */
    @retrofit2.http.DELETE("api/2/users/{userId}/photos/albums/{albumId}/")
    io.reactivex.Completable deleteAlbum(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("albumId") String albumId
    );

    /**
     * Retrofit repeats the type parameter once per list element, so a list of "a" and "b" becomes
     * type=a&type=b.
     */
    @GET("api/2/users/{userId}/photos/albums")
    Single<AlbumListDto> getAlbums(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId,
            @retrofit2.http.Query("type") List<String> entityType, @retrofit2.http.Query("offset") int offset,
            @retrofit2.http.Query("limit") int limit);

    @GET("api/2/users/{userId}/families")
    Single<FamilyListResponse> getFamilies(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId);

    @GET("api/2/users/{userId}/photos/operations/{operationId}")
    Single<OperationDto> getOperation(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId, @Path("operationId") String operationId);

    @GET
    @retrofit2.http.Streaming
    Single<retrofit2.Response<ResponseBody>> downloadPhotoRange(
            @Header("Range") String range,
            @Url String downloadUrl
    );

    @GET("api/2/users/{userId}")
    Single<UserDto> getUser(@Header("Mountbit-Auth") String authToken, @Path("userId") String userId);

    @POST("api/2/users/{userId}/families")
    Single<FamilyDto> createFamily(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body FamilyRequest familyRequest
    );

    @GET("api/2/users/{userId}/families/{familyId}/members")
    Single<FamilyMembersResponse> getFamilyMembers(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("familyId") String familyId
    );

    /**
     * Returns the raw response so the caller can check the status without parsing a body.
     */
    @retrofit2.http.DELETE("api/2/users/{userId}/families/{familyId}/members/{memberId}")
    Single<retrofit2.Response<ResponseBody>> removeFamilyMember(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("familyId") String familyId,
            @Path("memberId") String memberId
    );

    @POST("api/2/users/{userId}/photos/operations/")
    Single<OperationDto> createPhotoOperation(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body OperationRequest body
    );

    @GET("api/2/users/{userId}/photos/items/{itemId}")
    Single<BackendItem> getPhotoItem(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("itemId") String itemId);

    /**
     * Sends the same POST as createPhotoOperation, to the same path with the same body type.
     */
    @POST("api/2/users/{userId}/photos/operations/")
    Single<OperationDto> submitPhotoOperation(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body OperationRequest body
    );

    /**
     * The raw response keeps status and headers available to the caller, and the body is not
     * parsed.
     */
    @POST("api/2/users/{userId}/photos/storage/")
    Single<retrofit2.Response<ResponseBody>> requestStorageUpload(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body StorageObjCreateReq storageObjectCreateReq
    );

    @GET("api/2/users/{userId}/photos/storage/{objectId}/{partId}/")
    Single<StorageObjPartGetResp> getStoragePart(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("objectId") String objectId,
            @Path("partId") String partId
    );

    @GET("api/2/users/{userId}/photos/albums/{albumId}")
    Single<AlbumDto> getAlbum(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("albumId") String albumId
    );

    /**
     * A null timestamp omits updated__gt and returns the album's items without the update filter.
     * DefaultImpls.getAlbumPhotos$default passes null when the caller leaves timestamp out.
     */
    @GET("api/2/users/{userId}/photos/albums/{albumId}/items/")
    Single<AlbumPhotoListDto> getAlbumPhotos(
            @Header("Mountbit-Auth") String authToken, @Path("userId") String userId,
            @Path("albumId") String albumId, @retrofit2.http.Query("offset") int offset,
            @retrofit2.http.Query("limit") int limit,
            @retrofit2.http.Query("updated__gt") Long timestamp);

    /**
     * A PUT with the same AlbumCreateReq body that createAlbum posts, sent to the album's own
     * path.
     */
    @retrofit2.http.PUT("api/2/users/{userId}/photos/albums/{albumId}")
    Single<AlbumDto> updateAlbum(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("albumId") String albumId,
            @retrofit2.http.Body AlbumCreateReq body
    );

    @POST("api/2/users/{userId}/photos/albums/{albumId}/operations/")
    Single<OperationDto> createAlbumOperation(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("albumId") String albumId,
            @retrofit2.http.Body OperationRequest body
    );

    /**
     * Unlike the Single methods, this returns a Call that runs only when the caller executes or
     * enqueues it. Upload-Params passes the caller's params string unchanged. Expect set to
     * 100-continue, the value DefaultImpls supplies by default, asks the server to confirm before
     * the body is sent.
     */
    @retrofit2.http.PUT
    retrofit2.Call<BackendItem> putResumablePhoto(
            @Url String url,
            @Header("Mountbit-Auth") String authToken,
            @Header("Upload-Params") String params,
            @retrofit2.http.Body RequestBody body,
            @Header("Expect") String continue100
    );

    /**
     * Continues an upload in the manner of the tus resumable-upload protocol. Upload-Offset gives
     * the byte position in the file where this body's bytes belong, and Tus-Resumable names the
     * protocol version. The Expect header works as in putResumablePhoto.
     */
    @PATCH
    retrofit2.Call<BackendItem> patchResumablePhoto(
            @Url String url,
            @Header("Mountbit-Auth") String authToken,
            @Header("Upload-Offset") String headerOffset,
            @Header("Tus-Resumable") String headerResume,
            @retrofit2.http.Body RequestBody body,
            @Header("Expect") String continue100
    );

    /**
     * HEAD responses have no body, so only the status and headers come back, which is why the Call
     * type is Void.
     */
    @retrofit2.http.HEAD
    retrofit2.Call<Void> headResumablePhoto(
            @Url String url,
            @Header("Mountbit-Auth") String authToken,
            @Header("Tus-Resumable") String headerResume
    );

    /**
     * GET counterpart of headResumablePhoto, whose response body is parsed into ResPhotoGetResp.
     */
    @GET
    retrofit2.Call<ResPhotoGetResp> getResumableOffset(
            @Url String url,
            @Header("Mountbit-Auth") String authToken,
            @Header("Tus-Resumable") String headerResume
    );

    /**
     * All paging and time arguments are boxed, so any of them passed as null is left out of the
     * query string.
     */
    @GET("api/2/users/{userId}/photos/albums/{albumId}/operations/")
    Single<OperationListDto> getAlbumOperations(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("albumId") String albumId,
            @retrofit2.http.Query("offset") Integer offset,
            @retrofit2.http.Query("limit") Integer limit,
            @retrofit2.http.Query("created__gte") Long timeFrom
    );

    @GET("api/2/users/{userId}/photos/items/{itemId}/content/")
    Single<ApiResponse> getItemContent(
            @Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId, @Path("itemId") String itemId);
    
    // Default-argument helpers: a set bit in the mask means the caller left that argument out.
    final class DefaultImpls {
        /**
         * Mask bits count argument positions after api: authToken is bit 0 and timestamp is bit 5,
         * value 32. A mask of 32 turns timestamp into null, so the query drops updated__gt, and
         * other bits change nothing. A non-null superMarker always throws.
         */
        public static Single getAlbumPhotos$default(
                PhotoApi api, String authToken, String userId, String albumId, int offset, int limit,
                Long timestamp, int mask, Object superMarker) {

            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAlbumPhotos");
            } else if ((mask & 32) != 0) {
                timestamp = null;
            }
            return api.getAlbumPhotos(authToken, userId, albumId, offset, limit, timestamp);
        }

        /**
         * continue100 sits at position 4 after api, so mask bit 16 replaces it with
         * "100-continue". For example, mask 16 sends Expect: 100-continue whatever value was
         * passed.
         */
        public static retrofit2.Call putResumablePhoto$default(
                PhotoApi api, String url, String authToken, String params,
                RequestBody upload, String continue100, int mask, Object superMarker) {

            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: putResumablePhoto");
            } else if ((mask & 16) != 0) {
                continue100 = "100-continue";
            }
            return api.putResumablePhoto(url, authToken, params, upload, continue100);
        }

        /**
         * Here continue100 is the sixth argument after photoApi, so its bit is 32 rather than 16
         * as in putResumablePhoto.
         */
        public static retrofit2.Call patchResumablePhoto$default(PhotoApi photoApi, String url,
                String auth, String headerOffset, String headerResume, RequestBody body,
                String continue100, int mask, Object superMarker) {
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: patchResumablePhoto");
            } else {
                if ((mask & 32) != 0) {
                    continue100 = "100-continue";
                }

                return photoApi.patchResumablePhoto(url, auth, headerOffset, headerResume, body, continue100);
            }
        }
    }

    /**
     * Holds no state, and the private constructor means the static block's instance is the only
     * one.
     */
    final class Companion {

        static final Companion INSTANCE;

        private Companion() {
        }

        static {
            Companion companion = new Companion();
            INSTANCE = companion;
        }
    }
}
