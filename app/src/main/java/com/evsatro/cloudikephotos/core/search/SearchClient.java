package com.evsatro.cloudikephotos.core.search;

import com.evsatro.cloudikephotos.network.PhotoApi;
import com.evsatro.cloudikephotos.network2.ModeSuffix;
import com.evsatro.cloudikephotos.core.PhotoManager;
import com.evsatro.logging.Logger2;

import kotlin.e.b.l;
import kotlin.e_2;
import kotlin.f_2;

import okhttp3.u;
import okhttp3.x;

public final class SearchClient {
  private final e_2 api;
  
  private final boolean isAdvanced;
  
  private final String tag;
  
  public SearchClient(final boolean isAdvanced) {
    this.isAdvanced = isAdvanced;
    // The mode suffix keeps logs from the advanced and regular search clients apart.
    this.tag = "PhSearch" + ModeSuffix.getSuffix(this.isAdvanced);
    this.api = f_2.a((kotlin.e.a.a_2)new ApiFactory());
  }
  
  // Lazily builds the API client, logging HTTP bodies under this client's tag.
  private final class ApiFactory extends l implements kotlin.e.a.a_2 {
    ApiFactory() {
      super(0);
    }
    
    @Override
    public Object a() { return createApi(); }
    
    public final PhotoApi createApi() {
      x client = PhotoManager.INSTANCE.buildHttpClientBuilder()
          .a((u)new okhttp3.a.a_2((okhttp3.a.a_2.b_2)new okhttp3.a.a_2.b_2() {
            @Override
            public final void log(String message) { Logger2.getLogger().log(SearchClient.this.tag, message); }
          }).a(okhttp3.a.a_2.a_3.BODY)).a();
      // The client is built from PhotoManager's shared builders, with the logging client plugged
      // in.
      return PhotoManager.INSTANCE.createRetrofitBuilder().a(client).a().a(PhotoApi.class);
    }
  }
}
