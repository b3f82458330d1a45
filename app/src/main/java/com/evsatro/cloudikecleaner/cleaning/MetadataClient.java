/*
 * Loads every metadata page of one path by calling execute repeatedly. Each request asks for up to
 * 2000 entries, starting at an offset equal to the entries gathered so far. Each page is merged
 * into the result until the result reports the last page.
 */
package com.evsatro.cloudikecleaner.cleaning;

import android.content.Context;

import com.evsatro.cloudikecleaner.api.model.FilePage;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class MetadataClient extends BaseApiClient {

  public MetadataClient(Context context, String baseUrl) {
    super(context, baseUrl);
  }

  public FilePage loadMetadata(final String path) throws IOException, CleanerApiException {
    FilePage result = null;

    do {
      // The first pass uses offset 0; after a 2000-entry first page that is not last, the next
      // request asks for offset 2000. A null first body ends the loop and returns null.
      final int offset = result != null ? result.size() : 0;
      Response<FilePage> response = execute(new CallFactory() {
        @Override
        public Call create() {
          return getApi().getMetadata(getAuthToken(), path, offset, 2000);
        }
      });

      FilePage page = response.body();
      if (result != null) {
        result = result.merge(page);
      } else {
        result = page;
      }
    } while (result != null && !result.isLastPage());

    return result;
  }

}
