/*
 * Final reset step of PhotoManager.logout, run after the uploader stops and 200 ms elapse. It
 * clears the personal timeline, the personal album cache and family data, and drops the upload
 * controller's four flags to false. It wipes both preference stores, replaces the user manager,
 * blanks the session strings and marks the manager unprepared. Emitting false on logoutState last
 * signals the end of logout.
 */
package com.evsatro.cloudikephotos.core;

import com.evsatro.cloudikephotos.core.user.UserManager;

import io.reactivex.functions.Action;

final class PhotoManagerLogoutAction implements Action {
    public static final PhotoManagerLogoutAction INSTANCE = new PhotoManagerLogoutAction();

    @Override
    public final void run() {
        PhotoManager.getTimeline().clearTimeline();
        PhotoManager.getAlbums().clearCache();
        PhotoManager.getFamilyManager().clear();
        PhotoManager.INSTANCE.getUploadController().getBackendReady().onNext(false);
        PhotoManager.INSTANCE.getUploadController().getLocalGalleryReady().onNext(false);
        PhotoManager.INSTANCE.getUploadController().getLowStorage().onNext(false);
        PhotoManager.INSTANCE.getUploadController().getTokenExpired().onNext(false);
        PhotoManager.getPersonalPrefs().clearKeepingScanVersion();
        PhotoManager.getFamilyPrefs().clearKeepingScanVersion();
        // The user info just cleared is read again by the next session's first refresh (not skipped as recent)
        PhotoManager.userManager = new UserManager();
        // These are empty strings rather than null, so getBaseUrl and getToken return "" after
        // logout instead of throwing.
        PhotoManager.INSTANCE.setBaseUrl("");
        PhotoManager.setUserAgent(PhotoManager.INSTANCE, "");
        PhotoManager.setUserProfileId(PhotoManager.INSTANCE, "");
        PhotoManager.setToken(PhotoManager.INSTANCE, "");
        PhotoManager.setDeviceId(PhotoManager.INSTANCE, "");
        PhotoManager.setPrepared(PhotoManager.INSTANCE, false);
        PhotoManager.INSTANCE.getLogoutState().onNext(false);
    }
}
