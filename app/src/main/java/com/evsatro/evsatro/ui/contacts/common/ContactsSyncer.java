/*
 * Passes the stored login data to ContactManager.prepare. It does nothing, and reports nothing,
 * when the server address, the auth token or a positive profile user id is missing.
 */
package com.evsatro.evsatro.ui.contacts.common;

import com.ApiConfig;
import com.app.core.AppContext;
import com.evsatro.evsatro.tool.AppUtils2;
import com.evsatro.evsatro.work.ConnectionManager;
import com.evsatro.evsatro.work.PreferencesStore;
import com.evsatro.cloudikecontacts.core.ContactManager;

public final class ContactsSyncer {
    public static final ContactsSyncer INSTANCE = new ContactsSyncer();

    private ContactsSyncer() {
    }

    // Prepares the contacts library only when server address, token and a positive user id are known
    public static final void syncContacts() {
        String baseUrl = ApiConfig.getBaseUrl();
        PreferencesStore prefs = PreferencesStore.getInstance(ConnectionManager.getContext());
        String token = prefs.getAuthToken();
        Long mainUserId = prefs.getProfileUserId();
        if (baseUrl != null && baseUrl.length() != 0) {
            // For example, a null token or a user id of 0 skips preparation.
            if (token != null && token.length() != 0 && mainUserId != null && mainUserId > 0L) {
                // The id is passed as a decimal string, so 42L becomes "42".
                String userId = String.valueOf(mainUserId.longValue());
                ContactManager.prepare(baseUrl, token, userId, AppContext.appUserAgent(), AppUtils2.getDeviceId(true));
            }
        }
    }
}
