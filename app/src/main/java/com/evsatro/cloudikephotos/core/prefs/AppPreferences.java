/*
 * Stores app state as key-value pairs in one of two SharedPreferences files chosen at
 * construction, so family and personal instances never share values. Sync timestamps and the scan
 * version are plain numbers that read as 0 until set, album timestamps use one key per album id,
 * and the user profile is kept as a Gson JSON string. Every write goes through apply, so it
 * updates memory at once and reaches disk in the background.
 */
package com.evsatro.cloudikephotos.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsatro.cloudikephotos.api.dto.UserDto;
import com.google.gson.Gson;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AppPreferences {
  public static final Companion Companion = new Companion(null);
  
  private final Gson gson;
  
  private final SharedPreferences prefs;
  
  public AppPreferences(Context context, boolean isFamily) {
    this.gson = new Gson();
    // Family and personal modes keep separate preference files.
    SharedPreferences sharedPreferences;
    if (isFamily) {
      sharedPreferences = context.getSharedPreferences("com.evsatro.cloudikephotos.core.FamilyPrefs", 0);
    } else {
      sharedPreferences = context.getSharedPreferences("com.evsatro.cloudikephotos.core.PersonalPrefs", 0);
    }
    this.prefs = sharedPreferences;
  }
  
  public final int getBackgroundScanVersion() { return this.prefs.getInt("backgroundScanVersion", 0); }
  
  public final void setBackgroundScanVersion(int version) { this.prefs.edit().putInt("backgroundScanVersion", version).apply(); }
  
  public final long getDeleteOperationsLastSubmittedAt() { return this.prefs.getLong("deleteOperationsLastSubmittedAt", 0L); }
  
  public final void setDeleteOperationsLastSubmittedAt(long timestamp) { this.prefs.edit().putLong("deleteOperationsLastSubmittedAt", timestamp).apply(); }
  
  public final long getOperationsLastUpdatedAt() { return this.prefs.getLong("operationsLastUpdatedAt", 0L); }
  
  public final void setOperationsLastUpdatedAt(long timestamp) { this.prefs.edit().putLong("operationsLastUpdatedAt", timestamp).apply(); }
  
  public final long getPhotosLastUpdatedAt() { return this.prefs.getLong("photosLastUpdatedAt", 0L); }
  
  public final void setPhotosLastUpdatedAt(long timestamp) { this.prefs.edit().putLong("photosLastUpdatedAt", timestamp).apply(); }
  
  public final UserDto getUserInfo() {
    Object object = this.prefs.getString("userInfo", "");
    // A missing key yields the empty default, which Gson parses to null rather than throwing, so
    // the fallback below takes over.
    UserDto userDto = (UserDto)this.gson.fromJson((String)object, UserDto.class);
    UserDto result = userDto;
    // Falls back to an empty user when nothing is stored.
    if (userDto == null)
      result = new UserDto(0L, null, null, 0L, 0L, null, null, null, false, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 65535, null); 
    return result;
  }
  
  /**
   * The key is the album id appended to a fixed prefix, e.g. album "a1" reads
   * "albumPhotosLastUpdatedAt-a1", so each album tracks its own time and an album never written
   * reads 0.
   */
  public final long getAlbumPhotosLastUpdatedAt(String albumId) { return this.prefs.getLong("albumPhotosLastUpdatedAt-" + albumId, 0L); }

  public final void setAlbumPhotosLastUpdatedAt(String albumId, long timestamp) {
    this.prefs.edit().putLong("albumPhotosLastUpdatedAt-" + albumId, timestamp).apply();
  }
  
  public final void setUserInfo(UserDto value) {
    String str = this.gson.toJson(value);
    this.prefs.edit().putString("userInfo", str).apply();
  }
  
  /**
   * The version must be read before the clear, because clear drops every key in this file;
   * rewriting it afterwards keeps only that one value across the reset.
   */
  public final void clearKeepingScanVersion() {
    int i = getBackgroundScanVersion();
    this.prefs.edit().clear().apply();
    setBackgroundScanVersion(i);
  }
  
  public static final class Companion {
    private Companion() {}
    
    public Companion(DefaultConstructorMarker marker) { this(); }
  }
}
