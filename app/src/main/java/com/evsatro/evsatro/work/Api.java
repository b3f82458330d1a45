/*
 * Sends authenticated GET requests for a few account endpoints and builds URLs for the others.
 * Each public getter hands an ApiEndpoint to get, which formats the URL and adds the token,
 * user-agent and request-id headers. It runs the call synchronously on one shared OkHttpClient and
 * parses the body as a JSONObject. Failures surface as one of three exception types, for HTTP
 * status, transport or unparsable body. execute blocks, so callers must run off the main thread.
 */
package com.evsatro.evsatro.work;

import com.ApiConfig;
import com.app.core.AppContext;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.errors.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The account calls of the cloud server that go beyond the core libraries: profile, the
 * subscriptions setting and the version info, signed with the stored token; and the URLs of
 * named endpoints under ApiConfig's base URL.
 */
public class Api {
    /**
     * Paths are relative to the base URL. The %1$s and %2$s placeholders in PUSH_REGISTER are
     * filled by getUrl; the other paths take no arguments.
     */
    public enum ApiEndpoint {
        PROFILE("api/2/accounts/get"),
        SUBSCRIPTIONS_SETTING("api/2/settings/subscriptions"),
        VERSION_INFO("api/2/client/version/android"),
        PUSH_REGISTER("api/2/users/%1$s/auth_tokens/%2$s/push/"),
        RECOVER_PASSWORD("api/2/accounts/recover_password/"),
        REGISTER("api/2/accounts/register/"),
        OAUTH_CONFIRM("api/2/accounts/oauth_confirm/"),
        CREATE_FOLDER("api/2/folders/create/"),
        REMOVE("api/2/fileops/delete/"),
        REMOVE_MULTI("api/2/fileops/multi/delete/"),
        RENAME_FILE("api/2/fileops/rename/"),
        MOVE("api/2/fileops/move/"),
        COPY("api/2/fileops/copy/"),
        LIST_CHANNEL("api/2/metadata/");

        final String path;

        ApiEndpoint(String path) {
            this.path = path;
        }
    }

    private static Api api;

    private final OkHttpClient client = new OkHttpClient();

    /**
     * Lazily created singleton, synchronized so that concurrent first calls still build only one
     * Api, and so one OkHttpClient.
     */
    public static synchronized Api getApi() {
        if (api == null) {
            api = new Api();
        }
        return api;
    }

    /** For example PUSH_REGISTER with {"42", token} gives "http://host:port/api/2/users/42/auth_tokens/<token>/push/". */
    public static String getUrl(ApiEndpoint endpoint, String[] args) {
        // The array is spread as varargs to String.format, which ignores extra arguments. A path
        // with more placeholders than arguments throws MissingFormatArgumentException.
        return ApiConfig.getBaseUrl() + String.format(endpoint.path, (Object[]) args);
    }

    public JSONObject getProfile() throws HttpException, AnswerException, NetworkException {
        return get(ApiEndpoint.PROFILE);
    }

    /** 404 when the server keeps no subscriptions setting. */
    public JSONObject getSubscriptionsSetting() throws HttpException, AnswerException, NetworkException, FileNotFoundException {
        try {
            return get(ApiEndpoint.SUBSCRIPTIONS_SETTING);
        } catch (HttpException e) {
            // The code is compared as a string because get stores response.code() through
            // String.valueOf. Other HTTP errors are rethrown unchanged.
            if ("404".equals(e.getCode())) {
                throw new FileNotFoundException(e.getErrorMessage());
            }
            throw e;
        }
    }

    public JSONObject getVersionInfo() throws HttpException, AnswerException, NetworkException {
        return get(ApiEndpoint.VERSION_INFO);
    }

    private JSONObject get(ApiEndpoint endpoint) throws HttpException, AnswerException, NetworkException {
        Request request = new Request.Builder()
                .url(getUrl(endpoint, new String[0]))
                .header("Mountbit-Auth", String.valueOf(ConnectionManager.getPrefs().getAuthToken()))
                .header("User-Agent", AppContext.getUserAgent())
                .header("Mountbit-Request-Id", AppContext.getRequestId())
                .build();
        // try-with-resources closes the response, and its body, on every path, including the
        // thrown HttpException.
        try (Response response = client.newCall(request).execute()) {
            String body = response.body().string();
            // The body is read before the status check so that an error response's text goes into
            // the HttpException.
            if (!response.isSuccessful()) {
                HttpException e = new HttpException(String.valueOf(response.code()), body);
                e.localize(endpoint.toString());
                throw e;
            }
            return new JSONObject(body);
        } catch (IOException e) {
            // Covers connection failures and errors while reading the body.
            throw new NetworkException(endpoint + " failed", e);
        } catch (JSONException e) {
            throw new AnswerException(endpoint + " answered no JSON", e);
        }
    }
}
