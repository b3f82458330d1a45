/*
 * Sets up the files core the way the app does, against an in-process CloudServer account, and
 * gives tests helpers to act as a second client. The constructor starts the server, issues a
 * token, initializes Realm and FileManager, empties the store and prepares FileManager; stop()
 * logs out and shuts the server down. await() polls the main looper, because the app delivers
 * results there, and item(), call() and putFile() build inputs and change server state directly.
 */
package com.evsatro.cloudikefiles.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.evsatro.cloudikefiles.core.dto.FileItem;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cloudstub.CloudServer;

import io.realm.Realm;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.robolectric.RuntimeEnvironment;

/** The files core as App initializes it (Realm.init, FileManager.init), prepared for an account of the in-process server. */
final class FilesTestEnv {
    final Application app = RuntimeEnvironment.getApplication();
    final CloudServer server;
    final CloudServer.Account account;
    final String token;
    /**
     * One client shared by call() and putFile() for the lifetime of this env.
     */
    private final OkHttpClient http = new OkHttpClient();

    FilesTestEnv(String phone) throws Exception {
        server = new CloudServer().start(0);
        account = server.account(phone);
        token = server.issueToken(account);
        Realm.init(app);
        FileManager.init(app);
        try (Realm realm = FileManager.getInstance().getRealm()) {
            // Wipes every row left in the store, so each test starts empty whatever an earlier one
            // stored.
            realm.executeTransaction(Realm::deleteAll);
        }
        // Always uses "device-1" as the device id.
        FileManager.getInstance().prepare(server.baseUrl(), token, String.valueOf(account.id), "CloudMAX/test", "device-1");
    }

    void stop() throws Exception {
        // Logout is awaited before the server goes down.
        FileManager.getInstance().logout().blockingAwait(20, TimeUnit.SECONDS);
        server.shutdown();
    }

    /** Runs the main looper until the condition holds (the app's results arrive there). */
    static <T> T await(Callable<T> value) throws Exception {
        // Twenty-second deadline, measured by wall clock.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks posted to the main looper, since results are delivered there.
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            // Any value except null or Boolean.FALSE ends the wait, so a condition can return
            // Boolean.TRUE or the value it was looking for.
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Short pause so the background work can move on between checks.
            Thread.sleep(20);
        }
    }

    static FileItem item(String path) {
        // Only the path and the name are real; the name comes from the last path part, so
        // "/Docs/a.txt" gives "a.txt", and every other field is zero, null or UNAVAILABLE.
        return new FileItem(path, new java.io.File(path).getName(), false, 0, 0, 0, 0, null, null, null, null, null, null, null,
                FileItem.OfflineStatus.UNAVAILABLE, null, null);
    }

    /** A call to the server as another client of the same account would make it. */
    String call(String method, String path, String json) throws IOException {
        Request.Builder b = new Request.Builder().url(server.baseUrl() + path).header("Mountbit-Auth", token);
        // With a null json no body is set and the method argument is not applied, so the request
        // goes out as OkHttp's default GET.
        if (json != null) b.method(method, RequestBody.create(MediaType.parse("application/json"), json));
        try (Response r = http.newCall(b.build()).execute()) {
            // The result has the form "200 {...}": status code, one space, then the body.
            return r.code() + " " + r.body().string();
        }
    }

    /** Creates a file on the server from another client: create, send the bytes, confirm. */
    void putFile(String path, byte[] data) throws IOException {
        String created = call("POST", "api/2/files/create/", "{\"path\":\"" + path + "\",\"overwrite\":true,\"atime\":1000,\"mtime\":1000,\"size\":" + data.length + "}");
        // substring(4) skips the three-digit status and its space to reach the JSON that holds
        // file_id.
        String fileId = com.google.gson.JsonParser.parseString(created.substring(4)).getAsJsonObject().get("file_id").getAsString();
        Request put = new Request.Builder().url(server.baseUrl() + "api/2/files/upload/" + fileId)
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), data)).build();
        // The upload response is closed without being read.
        http.newCall(put).execute().close();
        // An empty string is still a body, so the confirm goes out as a POST.
        call("POST", "api/2/files/confirm/" + fileId + "/", "");
    }
}
