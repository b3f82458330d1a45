package com.evsatro.cloudikephotos.network;

import com.evsatro.cloudikephotos.core.upload.legacy.UploadProxy;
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

import io.reactivex.t;

import java.util.List;

import okhttp3.ad;

import retrofit2.b.f;
import retrofit2.b.i;
import retrofit2.b.n;
import retrofit2.b.o;
import retrofit2.b.s;
import retrofit2.b.y;

/**
 * Backend calls pass the token in the Mountbit-Auth header and the user id in the path. Calls
 * marked with a url parameter take a complete address instead of a path.
 */
public interface PhotoApi {

    /**
     * Points at the single Companion instance built in its static block.
     */
    Companion COMPANION = Companion.INSTANCE;

    @f(a = "api/2/users/{userId}/photos")
    t<PhotosHalDto> getPhotos(@i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId);

    /**
     * Uses created__gt, while getPhotoOperationsInRange uses created__gte and created__lte.
     * Switching a caller between them changes the query names the server receives.
     */
    @f(a = "api/2/users/{userId}/photos/operations/")
    t<OperationListDto> getPhotoOperations(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId,
            @retrofit2.b.t(a = "offset") int offset, @retrofit2.b.t(a = "limit") int limit,
            @retrofit2.b.t(a = "created__gt") long timeFrom);

    @f(a = "api/2/users/{userId}/photos/operations/")
    t<OperationListDto> getPhotoOperationsInRange(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId,
            @retrofit2.b.t(a = "offset") int offset, @retrofit2.b.t(a = "limit") int limit,
            @retrofit2.b.t(a = "created__gte") long timeFrom, @retrofit2.b.t(a = "created__lte") long timeTo);

    /**
     * updatedTimestamp is a boxed Long, so callers may pass null.
     */
    @f(a = "api/2/users/{userId}/photos/items/")
    t<PhotoItemListDto> getPhotoItems(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId,
            @retrofit2.b.t(a = "offset") int offset, @retrofit2.b.t(a = "limit") int limit,
            @retrofit2.b.t(a = "updated__gt") Long updatedTimestamp);

    @o(a = "api/2/users/{userId}/photos/albums/")
    t<AlbumDto> createAlbum(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @retrofit2.b.a_2 AlbumCreateReq body
    );

    @retrofit2.b.b_2(a = "api/2/users/{userId}/photos/albums/{albumId}/")
    io.reactivex.b_2 deleteAlbum(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "albumId") String albumId
    );

    @f(a = "api/2/users/{userId}/photos/albums")
    t<AlbumListDto> getAlbums(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId,
            @retrofit2.b.t(a = "type") List<String> entityType, @retrofit2.b.t(a = "offset") int offset,
            @retrofit2.b.t(a = "limit") int limit);

    @f(a = "api/2/users/{userId}/families")
    t<FamilyListResponse> getFamilies(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId);

    @f(a = "api/2/users/{userId}/photos/operations/{operationId}")
    t<OperationDto> getOperation(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId, @s(a = "operationId") String operationId);

    /**
     * Takes a full download url rather than a path and sends no Mountbit-Auth header. range is the
     * raw HTTP Range value, e.g. "bytes=0-1023" for the first 1024 bytes.
     */
    @f
    @retrofit2.b.w
    t<retrofit2.q<ad>> downloadPhotoRange(
            @i(a = "Range") String range,
            @y String downloadUrl
    );

    @f(a = "api/2/users/{userId}")
    t<UserDto> getUser(@i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId);

    @o(a = "api/2/users/{userId}/families")
    t<FamilyDto> createFamily(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @retrofit2.b.a_2 FamilyRequest familyRequest
    );

    @f(a = "api/2/users/{userId}/families/{familyId}/members")
    t<FamilyMembersResponse> getFamilyMembers(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "familyId") String familyId
    );

    @retrofit2.b.b_2(a = "api/2/users/{userId}/families/{familyId}/members/{memberId}")
    t<retrofit2.q<ad>> removeFamilyMember(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "familyId") String familyId,
            @s(a = "memberId") String memberId
    );

    @o(a = "api/2/users/{userId}/photos/operations/")
    t<OperationDto> createPhotoOperation(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @retrofit2.b.a_2 OperationRequest body
    );

    @f(a = "api/2/users/{userId}/photos/items/{itemId}")
    t<BackendItem> getPhotoItem(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "itemId") String itemId);

    @o(a = "api/2/users/{userId}/photos/operations/")
    t<OperationDto> submitPhotoOperation(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @retrofit2.b.a_2 OperationRequest body
    );

    @o(a = "api/2/users/{userId}/photos/storage/")
    t<retrofit2.q<ad>> requestStorageUpload(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @retrofit2.b.a_2 StorageObjCreateReq storageObjectCreateReq
    );

    @f(a = "api/2/users/{userId}/photos/storage/{objectId}/{partId}/")
    t<StorageObjPartGetResp> getStoragePart(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "objectId") String objectId,
            @s(a = "partId") String partId
    );

    @f(a = "api/2/users/{userId}/photos/albums/{albumId}")
    t<AlbumDto> getAlbum(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "albumId") String albumId
    );

    @f(a = "api/2/users/{userId}/photos/albums/{albumId}/items/")
    t<AlbumPhotoListDto> getAlbumPhotos(
            @i(a = "Mountbit-Auth") String authToken, @s(a = "userId") String userId,
            @s(a = "albumId") String albumId, @retrofit2.b.t(a = "offset") int offset,
            @retrofit2.b.t(a = "limit") int limit,
            @retrofit2.b.t(a = "updated__gt") Long timestamp);

    @retrofit2.b.p(a = "api/2/users/{userId}/photos/albums/{albumId}")
    t<AlbumDto> updateAlbum(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "albumId") String albumId,
            @retrofit2.b.a_2 AlbumCreateReq body
    );

    @o(a = "api/2/users/{userId}/photos/albums/{albumId}/operations/")
    t<OperationDto> createAlbumOperation(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "albumId") String albumId,
            @retrofit2.b.a_2 OperationRequest body
    );

    /**
     * continue100 is sent as the Expect header. The default helper fills it with "100-continue",
     * which under HTTP lets the server answer before the body is streamed.
     */
    @retrofit2.b.p
    t<retrofit2.q<BackendItem>> putResumablePhoto(
            @y String url,
            @i(a = "Mountbit-Auth") String authToken,
            @i(a = "Upload-Params") String params,
            @retrofit2.b.a_2 UploadProxy.FileRequestBody body,
            @i(a = "Expect") String continue100
    );

    /**
     * headerOffset and headerResume are strings because they go out as header values. The body
     * starts at the offset the caller states.
     */
    @n
    t<BackendItem> patchResumablePhoto(
            @y String url,
            @i(a = "Mountbit-Auth") String authToken,
            @i(a = "Upload-Offset") String headerOffset,
            @i(a = "Tus-Resumable") String headerResume,
            @retrofit2.b.a_2 UploadProxy.FileRequestBody body,
            @i(a = "Expect") String continue100
    );

    /**
     * Uses the same url and Tus-Resumable header as getResumableOffset. This one returns no body
     * type.
     */
    @retrofit2.b.g
    t<retrofit2.q<Void>> headResumablePhoto(
            @y String url,
            @i(a = "Mountbit-Auth") String authToken,
            @i(a = "Tus-Resumable") String headerResume
    );

    @f
    t<ResPhotoGetResp> getResumableOffset(
            @y String url,
            @i(a = "Mountbit-Auth") String authToken,
            @i(a = "Tus-Resumable") String headerResume
    );

    /**
     * Boxed Integer and Long, so any of these may be null, unlike the int paging arguments
     * elsewhere.
     */
    @f(a = "api/2/users/{userId}/photos/albums/{albumId}/operations/")
    t<OperationListDto> getAlbumOperations(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId,
            @s(a = "albumId") String albumId,
            @retrofit2.b.t(a = "offset") Integer offset,
            @retrofit2.b.t(a = "limit") Integer limit,
            @retrofit2.b.t(a = "created__gte") Long timeFrom
    );

    @f(a = "api/2/users/{userId}/photos/items/{itemId}/content/")
    t<ApiResponse> getItemContent(
            @i(a = "Mountbit-Auth") String authToken,
            @s(a = "userId") String userId, @s(a = "itemId") String itemId);
    
    // Default-argument helpers: a set bit in the mask means the caller left that argument out.
    final class DefaultImpls {
        /**
         * timestamp is the sixth parameter (index 5), so its bit is 32. With mask 32, null is sent
         * whatever timestamp was passed.
         */
        public static t getAlbumPhotos$default(
                PhotoApi api, String authToken, String userId, String albumId, int offset, int limit,
                Long timestamp, int mask, Object superMarker) {

            // A non-null superMarker always throws; only null reaches the call.
            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getAlbumPhotos");
            } else if ((mask & 32) != 0) {
                timestamp = null;
            }
            return api.getAlbumPhotos(authToken, userId, albumId, offset, limit, timestamp);
        }

        /**
         * continue100 is index 4 (url, authToken, params, upload before it), so its bit is 16.
         * With mask 16 the passed value is replaced by "100-continue".
         */
        public static t putResumablePhoto$default(
                PhotoApi api, String url, String authToken, String params,
                UploadProxy.FileRequestBody upload, String continue100, int mask, Object superMarker) {

            if (superMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: putResumablePhoto");
            } else if ((mask & 16) != 0) {
                continue100 = "100-continue";
            }
            return api.putResumablePhoto(url, authToken, params, upload, continue100);
        }

        /**
         * Here continue100 is index 5, after url, auth, headerOffset, headerResume and body. Its
         * bit is therefore 32, not 16 as in putResumablePhoto.
         */
        public static t patchResumablePhoto$default(PhotoApi photoApi, String url,
                String auth, String headerOffset, String headerResume, UploadProxy.FileRequestBody body,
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
     * Has no members besides INSTANCE, which is created once when the class initializes.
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
