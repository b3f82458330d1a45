/*
 * Base for clients of the cleaning API: each instance builds its own Retrofit service over OkHttp
 * and keeps an auth token in memory. Subclasses wrap a request in a CallFactory so it can be
 * rebuilt on every attempt. execute retries I/O failures, while executeOnce logs in lazily, logs
 * in again once on 401 and polls 202 results through 303 redirects. The token is read from and
 * written to ApiStorage, so it outlives the instance.
 */
package com.evsatro.cloudikecleaner.cleaning;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import com.evsatro.cloudikecleaner.api.model.Auth;
import com.evsatro.cloudikecleaner.core.CleanerClient;

abstract class BaseApiClient {

  /**
   * Sent as device_description at login; the HTTP User-Agent header comes instead from the value
   * saved in ApiStorage.
   */
  public static final String userAgent = "Android "
          + android.os.Build.VERSION.RELEASE
          + " ("
          + android.os.Build.MODEL + ")";

  private final Context context;
  private final ApiService api;
  private final String baseUrl;
  private String authToken;

  /**
   * A factory rather than a Call because a Retrofit Call can be executed only once, and each retry
   * or post-401 repeat needs a fresh one.
   */
  abstract class CallFactory {
    public abstract Call create();
  }

  public BaseApiClient(Context context, String baseUrl) {
    if (TextUtils.isEmpty(baseUrl))
      throw new IllegalStateException("base url can't be empty");
    this.baseUrl = baseUrl;
    Retrofit.Builder builder = new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create());
    builder.client(createHttpClient(ApiStorage.getUserAgent(context)));
    api = builder.build().create(ApiService.class);
    this.context = context;
  }

  private OkHttpClient createHttpClient(final String userAgent) {
    OkHttpClient.Builder client = new OkHttpClient.Builder();
    if (!TextUtils.isEmpty(userAgent)) {
      // Overwrites the User-Agent on every request, keeping method and body; with no stored value
      // the interceptor is not added and OkHttp's default header stays.
      client.addInterceptor(new Interceptor() {
        @Override
        public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
          Request request = chain.request();
          okhttp3.Response response = chain.proceed(request.newBuilder()
                  .header("User-Agent", userAgent)
                  .method(request.method(), request.body())
                  .build());
          return response;
        }
      });
    }

    // Custom TLS settings are applied only when both the socket factory and the trust manager are
    // set.
    if (CleanerClient.sslSocketFactory != null && CleanerClient.trustManager != null) {
      client.sslSocketFactory(CleanerClient.sslSocketFactory, CleanerClient.trustManager);
    }

    return client.build();
  }


  private void ensureLoggedIn() throws IOException, CleanerApiException {
    // Checks the in-memory token first, then the stored one, and only then logs in over the
    // network.
    if (TextUtils.isEmpty(authToken)) {
      authToken = ApiStorage.getAuthToken(context);
      if (TextUtils.isEmpty(authToken)) {
        login();
      }
    }
  }

  private void login() throws IOException, CleanerApiException {

    String login = ApiStorage.getLogin(context);
    String password = ApiStorage.getPassword(context);
    if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
      throw new CleanerApiException("Empty login and/or password");
    }

    // Blocks the calling thread; permanent_auth is sent as true, and the returned token is kept
    // both in the field and in ApiStorage.
    Response<Auth> authResponse = api.login(login, password, true, userAgent).execute();

    if (!authResponse.isSuccessful()) {
      throw new CleanerApiException(authResponse);
    }

    authToken = authResponse.body().getToken();
    ApiStorage.setAuthToken(context,authToken);
  }

  protected Response execute(CallFactory callFactory) throws IOException, CleanerApiException {
    return executeWithRetry(callFactory, 5);
  }

  /**
   * Makes up to retryCount + 1 attempts with no pause between them: with 5, i runs 0 to 5 for six
   * tries, and the last IOException is rethrown.
   */
  protected Response executeWithRetry(CallFactory callFactory, int retryCount) throws CleanerApiException, IOException {
    for (int i = 0; ; i++) {
      try {
        return executeOnce(callFactory);
      } catch (IOException e) {
        e.printStackTrace();
        // Only IOException is retried. CleanerApiException goes straight to the caller.
        if (i == retryCount) {
          throw e;
        }
      }
    }
  }

  private Response executeOnce(CallFactory callFactory) throws IOException, CleanerApiException {
    ensureLoggedIn();

    Response response = callFactory.create().execute();

    if (response.code() == 202) {
      // 202 means the result is produced asynchronously and is reached via redirects
      Response redirected = followRedirects(response);
      if (!redirected.isSuccessful()) {
        throw new CleanerApiException(redirected);
      }
      return redirected;
    }

    if (!response.isSuccessful()) {
      if (response.code() == 401) {
        // A factory that reads getAuthToken() when it builds the call, as MetadataClient's does,
        // sends the new token; a second failure, 401 included, is thrown without another login.
        login();
        response = callFactory.create().execute();
        if (!response.isSuccessful()) {
          throw new CleanerApiException(response);
        }
      } else {
        throw new CleanerApiException(response);
      }
    }
    return response;
  }

  private Response followRedirects(Response response) throws IOException, CleanerApiException {

    // Each poll waits one second, then follows 303 Location headers until any other status
    // arrives; that response is returned for executeOnce to check.
    String url = response.headers().get("Location");

    for (; ; ) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new InterruptedIOException("Interrupted while polling");
      }

      Response next = getApi().getUrl(url).execute();
      if (next.code() == 303) {
        url = next.headers().get("Location");
      } else {
        return next;
      }
    }
  }

  protected ApiService getApi() {
    return api;
  }

  protected String getAuthToken() {
    return authToken;
  }

}
