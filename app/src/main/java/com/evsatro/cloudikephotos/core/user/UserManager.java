/*
 * Keeps the signed-in user's profile in the personal preferences and pushes each new copy to a
 * BehaviorSubject that starts from the stored value. refreshUserInfo fetches the profile from the
 * backend through a lazily built PhotoApi with retry, saves it and emits it, while
 * updateStorageQuota patches only the quota and storage figures locally. Both record the time of
 * the update, and refreshes arriving within five seconds of it are dropped. The public methods are
 * synchronized, so a refresh blocked on the network holds off every other one.
 */
package com.evsatro.cloudikephotos.core.user;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network.RetryPolicyKt;
import com.evsatro.cloudikephotos.api.dto.UserDto;
import com.evsatro.cloudikephotos.api.dto.UserDtoKt;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.cloudikephotos.core.data.dto.UserItem;
import com.evsatro.cloudikephotos.core.prefs.AppPreferences;
import com.evsatro.logging.Logger2;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class UserManager {
  public static final Companion Companion = new Companion(null);
  
  /**
   * Shared initializer instance; the API client is created on first use and then reused.
   */
  private final Lazy apiService = LazyKt.lazy((kotlin.jvm.functions.Function0)UserApiInitializer.instance);
  
  /**
   * Starts at 0 so the first refresh always reaches the backend.
   */
  private final AtomicLong lastRefreshMillis = new AtomicLong(0L);
  
  private final io.reactivex.subjects.BehaviorSubject<UserDto> userInfoSubject;
  
  public UserManager() {
    // Seeding from storage lets subscribers get the last saved profile, or the empty fallback,
    // before any refresh has run.
    this.userInfoSubject = io.reactivex.subjects.BehaviorSubject.createDefault(PhotoManager.INSTANCE.getPrefs(false).getUserInfo());
  }
  
  private final PhotoApi getApi() { return (PhotoApi)this.apiService.getValue(); }
  
  public final synchronized UserItem getUserItem() { return UserDtoKt.toUserItem(PhotoManager.INSTANCE.getPrefs(false).getUserInfo()); }
  
  public final synchronized void refreshUserInfo() {
    // Skips the backend call if the user info was refreshed within the last five seconds.
    if (this.lastRefreshMillis.get() + 5000 > System.currentTimeMillis()) {
      return;
    }
    UserDto userDto;
    try {
      userDto = (UserDto)RetryPolicyKt.withRetry(getApi()
          .getUser(PhotoManager.INSTANCE.getToken(), PhotoManager.INSTANCE.getProfileId(false)))
          .blockingGet();
    } catch (Exception e) {
      Logger2.getLogger().log("PhUserMgr", "Error reading user info from backend", e);
      userDto = null;
    }
    // A failed fetch leaves the stored profile and the timestamp as they were, so the next call
    // tries the backend again without waiting.
    if (userDto != null) {
      PhotoManager.INSTANCE.getPrefs(false).setUserInfo(userDto);
      this.lastRefreshMillis.set(System.currentTimeMillis());
      this.userInfoSubject.onNext(userDto);
    }
  }
  
  public final synchronized void updateStorageQuota(long quotaSize, long storageSize) {
    AppPreferences appPreferences = PhotoManager.INSTANCE.getPrefs(false);
    UserDto current = appPreferences.getUserInfo();
    UserDto updated = UserDto.copy$default(current, 0L, null, null, 0L, 0L, null, null, null, false, 0L, 0L, 0L, 0L, 0L, quotaSize, storageSize, 16383, null);
    appPreferences.setUserInfo(updated);
    // Counts as a refresh, so a refreshUserInfo call within five seconds after this one is
    // skipped.
    this.lastRefreshMillis.set(System.currentTimeMillis());
    this.userInfoSubject.onNext(updated);
  }
  
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker marker) { this(); }
  }
  
  // Lazily builds the API client, logging HTTP request lines and status under the user manager tag.
  static final class UserApiInitializer extends Lambda implements kotlin.jvm.functions.Function0 {
    public static final UserApiInitializer instance = new UserApiInitializer();
    
    static final class UserLogger implements okhttp3.logging.HttpLoggingInterceptor.Logger {
      public static final UserLogger instance = new UserLogger();
      
      @Override
      public final void log(String message) { Logger2.getLogger().log("PhUserMgr", message); }
    }
    
    UserApiInitializer() {
      super(0);
    }
    
    @Override
    public Object invoke() { return createApi(); }
    
    public final PhotoApi createApi() {
      OkHttpClient client = PhotoManager.INSTANCE.buildHttpClientBuilder()
          .addInterceptor((Interceptor)new okhttp3.logging.HttpLoggingInterceptor((okhttp3.logging.HttpLoggingInterceptor.Logger)UserLogger.instance).setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BASIC)).build();
      return PhotoManager.INSTANCE.createRetrofitBuilder().client(client).build().create(PhotoApi.class);
    }
  }
}
