/*
 * Builds the contacts module the way the app starts it, against an in-process CloudServer with one
 * account and its token. The constructor must run first: it registers the platform contacts
 * provider, grants contacts permissions, sets a validated Wi-Fi network and installs a WorkManager
 * on a single background thread, and only then initializes ContactManager. prepare() then hands
 * ContactManager the server URL, token, account id and a device id. Tests edit the device book
 * through the resolver helpers and read what the server stored for book "device-1" with bookJson()
 * and bookStatus(). stop() shuts down ContactManager first and then the server.
 */
package com.evsatro.cloudikecontacts.core;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.ContactsContract;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.providers.contacts.ContactsProvider2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import cloudstub.CloudServer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app's contacts module as App initializes it, prepared for a signed-in account of the in-process server. */
final class ContactsTestEnv {
    /**
     * Handed to ContactManager.initialize together with the competition mode on each construction.
     */
    static final String COMPETITOR = "com.evsatro.NO_COMPETITOR_APP";
    /**
     * Static, so every ContactsTestEnv in the same JVM gives its WorkManager this one thread, and
     * queued work runs one item at a time rather than in parallel.
     */
    private static final Executor WORK_EXECUTOR = Executors.newSingleThreadExecutor();

    final Application app = RuntimeEnvironment.getApplication();
    final ContentResolver resolver = app.getContentResolver();
    final CloudServer server;
    /**
     * The one account every request in this class is made for; its id goes into prepare() and into
     * the book URLs.
     */
    final CloudServer.Account account;
    /**
     * Issued by the server for the account; prepare() passes it to ContactManager and the direct
     * requests below send it in the auth header.
     */
    final String token;

    ContactsTestEnv(ContactManager.CompetitionMode mode, boolean trustEnabled) throws Exception {
        // Started with 0 as the port, so every URL here is built from baseUrl() rather than from a
        // fixed port.
        server = new CloudServer().start(0);
        account = server.account("+6281200000001");
        token = server.issueToken(account);
        // Registers the real ContactsProvider2 under the contacts authority, so resolver calls on
        // ContactsContract URIs reach a working provider inside the test process.
        Robolectric.setupContentProvider(ContactsProvider2.class, ContactsContract.AUTHORITY);
        // Granted before initialize below, so the module starts with both read and write access to
        // contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Starts every test on validated, non-roaming Wi-Fi; a test can call network() again to
        // change it.
        network(NetworkCapabilities.TRANSPORT_WIFI, true, false);
        Configuration config = new Configuration.Builder().setExecutor(WORK_EXECUTOR).build();
        // Installs this WorkManager as the process-wide instance, so work enqueued by the module
        // runs on WORK_EXECUTOR.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
        // ContactManager is process-wide: each test starts it afresh, as a new process would.
        if (ContactManager.isInitialized()) {
            ContactManager.shutdown();
            // The flag is cleared by reflection after shutdown, so the initialize call below
            // starts the module from scratch.
            setStatic("initialized", false);
        }
        ContactManager.initialize(app, mode, COMPETITOR, true, trustEnabled);
    }

    void prepare() {
        // Uses "device-1", the same device id that bookJson() and bookStatus() ask the server for.
        prepare("device-1");
    }

    void prepare(String deviceId) {
        // The account id goes over as a string, and "CloudMAX/test" is passed as the fourth
        // argument unchanged.
        ContactManager.prepare(server.baseUrl(), token, String.valueOf(account.id), "CloudMAX/test", deviceId);
    }

    void stop() throws Exception {
        ContactManager.shutdown();
        server.shutdown();
    }

    /** The active network: its transport, whether it is validated, and whether it roams. */
    void network(int transport, boolean validated, boolean roaming) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // INTERNET is always added; the two flags below only decide VALIDATED and NOT_ROAMING.
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Roaming is shown by leaving NOT_ROAMING out; for example network(TRANSPORT_CELLULAR,
        // true, true) yields INTERNET and VALIDATED only.
        if (!roaming) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        // Replaces the capabilities of whatever network is active at the time of the call.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A contact saved on the device as the contacts app would: a raw contact, its name and phone. */
    long addContact(String name, String phone) {
        // An empty raw contact row comes first; its id, parsed from the returned URI, is what ties
        // the name and phone rows to it.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        // Given name repeats the full name, so a two-word name is stored whole as the given name.
        values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        // The number is stored as a mobile phone.
        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // The raw contact id, which deleteContact() takes back.
        return id;
    }

    void deleteContact(long rawId) {
        // Without the sync-adapter parameter, the contacts provider marks the raw contact deleted
        // instead of removing it, which is why deviceNames() filters on deleted = 0.
        resolver.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId), null, null);
    }

    /** Display names of the contacts on the device, in the order they were saved. */
    List<String> deviceNames() {
        List<String> names = new ArrayList<>();
        // Raw contacts that are not marked deleted, ordered by _id ascending; ids grow with each
        // insert, so this is the order they were saved in.
        try (Cursor raw = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "deleted = 0", null, "_id ASC")) {
            while (raw.moveToNext()) {
                // data1 is the display-name column of a StructuredName row; a raw contact without
                // a name row adds nothing, and one with two adds both names.
                try (Cursor name = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                        "raw_contact_id = ? AND mimetype = ?", new String[]{raw.getString(0), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
                    while (name.moveToNext()) names.add(name.getString(0));
                }
            }
        }
        return names;
    }

    /** The device's book as the server answers it to the account. */
    JsonObject bookJson() throws IOException {
        Request request = new Request.Builder().url(server.baseUrl() + "api/3/users/" + account.id + "/contacts/books/device-1")
                .header("Mountbit-Auth", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // getAsJsonObject() throws IllegalStateException if the body parses to anything other
            // than a JSON object.
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    int bookStatus() throws IOException {
        Request request = new Request.Builder().url(server.baseUrl() + "api/3/users/" + account.id + "/contacts/books/device-1")
                .header("Mountbit-Auth", token).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only the status code is returned; the try block closes the response without reading
            // its body.
            return response.code();
        }
    }

    static void setStatic(String field, Object value) throws Exception {
        // Looks up a declared field of ContactManager itself, so a field inherited from a
        // superclass is not found.
        Field f = ContactManager.class.getDeclaredField(field);
        f.setAccessible(true);
        // null is the target because the field is static.
        f.set(null, value);
    }

}
