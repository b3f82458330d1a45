/*
 * Holds a lazily created PhotoApi for search calls, tagged by mode so that logs from the two modes
 * stay apart.
 */
package com.evsatro.cloudikephotos.core.search;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;

import kotlin.jvm.internal.Lambda;
import kotlin.Lazy;
import kotlin.LazyKt;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public final class SearchClient {
  /**
   * Built by ApiFactory on the first getValue call and reused afterwards.
   */
  private final Lazy api;
  
  private final boolean isAdvanced;
  
  private final String tag;
  
  public SearchClient(final boolean isAdvanced) {
    this.isAdvanced = isAdvanced;
    // The suffix comes from the mode flag, so the tag reads "PhSearch" followed by whatever
    // ModeSuffix returns for that flag.
    this.tag = "PhSearch" + ModeSuffix.getSuffix(this.isAdvanced);
    this.api = LazyKt.lazy(new ApiFactory());
  }
  
  // Lazily builds the API client, logging HTTP bodies under this client's tag.
  private final class ApiFactory extends Lambda implements kotlin.jvm.functions.Function0 {
    ApiFactory() {
      super(0);
    }
    
    @Override
    public Object invoke() { return createApi(); }
    
    /**
     * Starts from PhotoManager's shared HTTP client settings, adds full body logging, and plugs
     * that client into PhotoManager's Retrofit builder.
     */
    public final PhotoApi createApi() {
      OkHttpClient client = PhotoManager.INSTANCE.buildHttpClientBuilder()
          .addInterceptor((Interceptor)new okhttp3.logging.HttpLoggingInterceptor(new okhttp3.logging.HttpLoggingInterceptor.Logger() {
            @Override
            public final void log(String message) { Logger2.getLogger().log(SearchClient.this.tag, message); }
          }).setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.BODY)).build();
      return PhotoManager.INSTANCE.createRetrofitBuilder().client(client).build().create(PhotoApi.class);
    }
  }
}
