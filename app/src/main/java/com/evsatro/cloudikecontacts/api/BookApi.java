/*
 * Declares the Retrofit calls for a user's contact books: a paged list, creating and fetching one
 * book, posting an update to a book and reading that update back, plus a raw streamed download.
 * Each book call sends the auth token as a request header and puts the user and book ids into the
 * path. Each call emits its parsed result once through a Single.
 */
package com.evsatro.cloudikecontacts.api;

import com.evsatro.cloudikecontacts.api.dto.BookCreateReq;
import com.evsatro.cloudikecontacts.api.dto.BookDto;
import com.evsatro.cloudikecontacts.api.dto.BookListDto;
import com.evsatro.cloudikecontacts.api.dto.UpdateResp;
import com.evsatro.cloudikecontacts.core.uploader.UpdateRequest;

import io.reactivex.Single;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BookApi {

    /**
     * One response holds one page, chosen by the offset and limit query values.
     */
    @GET("/api/3/users/{userId}/contacts/books")
    Single<BookListDto> getBooks(
            @retrofit2.http.Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Query("offset") int offset,
            @retrofit2.http.Query("limit") int limit
    );

    @POST("/api/3/users/{userId}/contacts/books/")
    Single<BookDto> createBook(
            @retrofit2.http.Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @retrofit2.http.Body BookCreateReq body
    );

    @GET("/api/3/users/{userId}/contacts/books/{bookId}")
    Single<BookDto> getBook(
            @retrofit2.http.Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("bookId") String bookId
    );

    /**
     * Unlike the book paths above, this path has no leading slash, so Retrofit resolves it against
     * the base URL's path rather than the host root.
     */
    @POST("api/3/users/{userId}/contacts/books/{bookId}/updates/")
    Single<UpdateResp> createUpdate(
            @retrofit2.http.Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("bookId") String bookId,
            @Body UpdateRequest updateReq
    );

    @GET("api/3/users/{userId}/contacts/books/{bookId}/updates/{updateId}/")
    Single<UpdateResp> getUpdate(
            @retrofit2.http.Header("Mountbit-Auth") String authToken,
            @Path("userId") String userId,
            @Path("bookId") String bookId,
            @Path("updateId") String updateId
    );

    @Streaming
    @GET
    Single<Response<ResponseBody>> downloadUrl(
            @Url String url
    );

}
