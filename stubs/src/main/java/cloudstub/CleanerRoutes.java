/*
 * Stand-in for the cloud's file metadata as the app's cleaner reads it: GET api/2/metadata/{path}
 * ?offset=N&limit=M for the photos folder ("/Photos", sent as %2FPhotos). The folder holds the items
 * the photos service keeps for the account (PhotosRoutes, read through its own item listing), each
 * with its size, checksum and the client_data its upload gave, a page at a time.
 */
package cloudstub;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static cloudstub.CloudServer.json;
import static cloudstub.CloudServer.map;

public final class CleanerRoutes {
    private CleanerRoutes() {
    }

    public static void register(CloudServer server) {
        OkHttpClient client = new OkHttpClient();
        server.route("GET", "/api/2/metadata/%2FPhotos", call -> {
            Request request = new Request.Builder().url(server.baseUrl() + "api/2/users/" + call.account.id + "/photos/items/?limit=1000000")
                    .header("Mountbit-Auth", call.request.getHeader("Mountbit-Auth")).build();
            JsonArray items;
            try (Response response = client.newCall(request).execute()) {
                items = JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("_embedded").getAsJsonArray("items");
            }
            int offset = Integer.parseInt(call.query("offset"));
            int end = Math.min(items.size(), offset + Integer.parseInt(call.query("limit")));
            List<Object> content = new ArrayList<>();
            for (int i = offset; i < end; i++) {
                JsonObject item = items.get(i).getAsJsonObject();
                content.add(map("bytes", item.get("size"), "checksum", item.get("checksum"), "client_data", item.get("client_data")));
            }
            return json(200, map("content", content, "is_last_page", end == items.size()));
        });
    }
}
