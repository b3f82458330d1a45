/*
 * Stand-in for the cloud's photos service: the calls under api/2/users/{u}/photos/..., the family
 * calls under api/2/users/{u}/families, and the photos in the accounts' storage use. State lives in memory: each profile
 * (a user or a family) has its items with their bytes, albums with their items, and operations.
 * Uploaded bytes become items whose checksum is "sha1:" + URL-safe Base64 of their SHA-1, as the
 * app computes it. A family's id is also its profile id in /users/{u}/.
 */
package cloudstub;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static cloudstub.CloudServer.json;
import static cloudstub.CloudServer.map;
import static cloudstub.CloudServer.status;

public final class PhotosRoutes {
    private static final String USER = "/api/2/users/([^/]+)";
    private static final String PHOTOS = USER + "/photos";
    /** The upload_item link names no user (the app keeps it for the process, whoever signs in): the caller's own photos. */
    private static final String UPLOAD = "/api/2(?:/users/([^/]+))?/photos/upload/([^/]+)";

    static final class Item {
        String id;
        long userId;
        long created;
        long updated;
        long createdOriginal;
        String name;
        String mimeType;
        String mediaType;
        int width;
        int height;
        byte[] content;
        String checksum;
        /** Content links carry this key instead of the user's token. */
        final String key = java.util.UUID.randomUUID().toString().replace("-", "");
        JsonElement clientData;
        JsonElement geo;
    }

    static final class Album {
        String id;
        String description;
        String type;
        boolean sharedEdit;
        long created;
        long updated;
        final Map<String, Long> items = new LinkedHashMap<>();
    }

    /** The photos of one profile. */
    static final class Profile {
        final Map<String, Item> items = new LinkedHashMap<>();
        final Map<String, Album> albums = new LinkedHashMap<>();
        final List<Map<String, Object>> operations = new ArrayList<>();
        final Map<String, List<Map<String, Object>>> albumOperations = new LinkedHashMap<>();
        final Map<String, Upload> uploads = new LinkedHashMap<>();
        final Map<String, StorageObject> storage = new LinkedHashMap<>();
    }

    /** A file sent in parts through the storage calls, made an item by an add_items operation. */
    static final class StorageObject {
        String id;
        JsonObject params;
        final String key = java.util.UUID.randomUUID().toString().replace("-", "");
        final java.util.TreeMap<Integer, byte[]> parts = new java.util.TreeMap<>();
    }

    /** A resumable upload through the upload_item link. */
    static final class Upload {
        long length;
        JsonObject params;
        final Buffer bytes = new Buffer();
        Item item;
    }

    static final class Family {
        String id;
        String name;
        String inviteHash;
        long ownerId;
        long created;
        long updated;
        final Map<Long, String> members = new LinkedHashMap<>();
    }

    private final CloudServer server;
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final Map<String, Family> families = new ConcurrentHashMap<>();

    private PhotosRoutes(CloudServer server) {
        this.server = server;
        server.familyUserId = account -> java.util.Optional.ofNullable(familyOf(account.id)).map(family -> Long.parseLong(family.id)).orElse(null);
    }

    public static void register(CloudServer server) {
        new PhotosRoutes(server).routes();
    }

    /** The profile of {u} when the caller may use it: their own, or their family's. */
    private Profile profile(CloudServer.Call call) {
        String u = profileId(call);
        if (u.equals(String.valueOf(call.account.id))) return profiles.computeIfAbsent(u, k -> new Profile());
        Family family = families.get(u);
        if (family != null && family.members.containsKey(call.account.id)) return profiles.computeIfAbsent(u, k -> new Profile());
        return null;
    }

    private static String profileId(CloudServer.Call call) {
        return call.path.group(1) == null ? String.valueOf(call.account.id) : call.group(1);
    }

    private Family familyOf(long userId) {
        for (Family family : families.values()) if (family.members.containsKey(userId)) return family;
        return null;
    }

    private static int intQuery(CloudServer.Call call, String name, int fallback) {
        String value = call.query(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static Long longQuery(CloudServer.Call call, String name) {
        String value = call.query(name);
        return value == null || value.equals("null") ? null : Long.valueOf(value);
    }

    private static <T> List<T> page(List<T> all, CloudServer.Call call, int limit) {
        int offset = intQuery(call, "offset", 0);
        int size = intQuery(call, "limit", limit);
        return all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size()));
    }

    static String checksum(byte[] bytes) throws Exception {
        return "sha1:" + Base64.getUrlEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(bytes));
    }

    private String base(String profileId) {
        return server.baseUrl() + "api/2/users/" + profileId + "/photos/";
    }

    private Map<String, Object> itemJson(String profileId, Item item) {
        String self = base(profileId) + "items/" + item.id + "/";
        String data = self + "data/?key=" + item.key;
        return map("id", item.id, "user_id", item.userId, "created", item.created, "updated", item.updated,
                "created_original", item.createdOriginal, "description", item.name, "media_type", item.mediaType,
                "width", item.width, "height", item.height, "size", (long) item.content.length, "checksum", item.checksum,
                "client_data", item.clientData, "geo", item.geo,
                "_links", map("thumbnail", map("href", data), "preview", map("href", data), "original", map("href", data)));
    }

    private Map<String, Object> albumJson(String profileId, Profile profile, Album album) {
        long first = 0, last = 0;
        Item cover = null;
        for (String itemId : album.items.keySet()) {
            Item item = profile.items.get(itemId);
            if (item == null) continue;
            if (first == 0 || item.createdOriginal < first) first = item.createdOriginal;
            if (item.createdOriginal > last) {
                last = item.createdOriginal;
                cover = item;
            }
        }
        Map<String, Object> json = map("id", album.id, "created", album.created, "updated", album.updated, "description", album.description,
                "type", album.type, "items_count", album.items.size(), "first_photo_created", first, "last_photo_created", last,
                "shared_hash", null, "shared_edit", album.sharedEdit, "_links", map());
        if (cover != null) json.put("_embedded", map("cover_item", itemJson(profileId, cover)));
        return json;
    }

    private static String itemIdOf(String url) {
        List<String> segments = HttpUrl.parse(url).pathSegments();
        for (int i = segments.size() - 1; i >= 0; i--) if (!segments.get(i).isEmpty()) return segments.get(i);
        return url;
    }

    private Map<String, Object> operation(String action, List<Map<String, Object>> output) {
        long now = System.currentTimeMillis();
        return map("id", String.valueOf(server.newId()), "created", now, "updated", now, "action", action, "state", "done",
                "result", map("code", "ok", "status", 200), "output", output);
    }

    private Item newItem(CloudServer.Call call, JsonObject params, byte[] bytes) throws Exception {
        Item item = new Item();
        item.id = String.valueOf(server.newId());
        item.userId = call.account.id;
        item.created = item.updated = System.currentTimeMillis();
        item.name = params.has("file_name") ? params.get("file_name").getAsString() : item.id;
        item.mimeType = java.net.URLConnection.guessContentTypeFromName(item.name);
        item.mediaType = item.mimeType != null && item.mimeType.startsWith("video") ? "video" : "photo";
        item.content = bytes;
        item.checksum = checksum(bytes);
        JsonObject meta = params.has("meta_data") && params.get("meta_data").isJsonObject() ? params.getAsJsonObject("meta_data") : new JsonObject();
        item.clientData = meta.get("client_data");
        item.geo = meta.get("geo");
        JsonElement taken = item.clientData != null && item.clientData.isJsonObject() ? item.clientData.getAsJsonObject().get("created") : null;
        item.createdOriginal = taken != null ? taken.getAsLong() : item.created;
        return item;
    }

    private void routes() {
        server.meter((account, byType) -> {
            Profile own = profiles.get(String.valueOf(account.id));
            if (own == null) return;
            synchronized (own) {
                for (Item item : own.items.values()) {
                    long[] sizeAndCount = byType.computeIfAbsent(item.mediaType.equals("video") ? "video" : "image", k -> new long[2]);
                    sizeAndCount[0] += item.content.length;
                    sizeAndCount[1]++;
                }
            }
        });

        // Items and their content
        server.route("GET", PHOTOS, call -> {
            if (profile(call) == null) return status(403);
            return json(200, map("_links", map("upload_item", map("href", server.baseUrl() + "api/2/photos/upload/{upload_id}", "templated", true))));
        });
        server.route("GET", PHOTOS + "/items/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            Long since = longQuery(call, "updated__gt");
            List<Map<String, Object>> items = new ArrayList<>();
            synchronized (profile) {
                for (Item item : profile.items.values()) if (since == null || item.updated > since) items.add(itemJson(call.group(1), item));
            }
            return json(200, map("_embedded", map("items", page(items, call, 100))));
        });
        server.route("GET", PHOTOS + "/items/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            synchronized (profile) {
                Item item = profile.items.get(call.group(2));
                return item == null ? json(404, map("error", "NotFound")) : json(200, itemJson(call.group(1), item));
            }
        });
        server.route("GET", PHOTOS + "/items/([^/]+)/content/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            synchronized (profile) {
                Item item = profile.items.get(call.group(2));
                if (item == null) return json(404, map("error", "NotFound"));
                return json(200, map("name", item.name, "mime_type", item.mimeType,
                        "_links", map("content", map("href", base(call.group(1)) + "items/" + item.id + "/data/?key=" + item.key, "templated", false))));
            }
        });
        server.openRoute("GET", PHOTOS + "/items/([^/]+)/data/?", call -> {
            Profile profile = profiles.get(call.group(1));
            Item item = null;
            if (profile != null) {
                synchronized (profile) {
                    item = profile.items.get(call.group(2));
                }
            }
            if (item == null || !item.key.equals(call.query("key"))) return json(404, map("error", "NotFound"));
            String range = call.request.getHeader("Range");
            // This stub reads only the first byte of a Range header and always sends from there to
            // the end of the content. It adds no Content-Range header, and it answers 206 for any
            // Range header, even one that is not "bytes=". Under the HTTP range rules, a range
            // such as bytes=0-99 returns only those 100 bytes and carries a Content-Range header.
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            Buffer body = new Buffer().write(item.content, from, item.content.length - from);
            return new MockResponse().setResponseCode(range != null ? 206 : 200)
                    .setHeader("Content-Type", item.mimeType == null ? "application/octet-stream" : item.mimeType).setBody(body);
        });

        // Resumable upload through the upload_item link
        server.route("PUT", UPLOAD, call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            String params = call.request.getHeader("Upload-Params");
            JsonObject json = CloudServer.GSON.fromJson(new String(Base64.getUrlDecoder().decode(params.substring(4)), "UTF-8"), JsonObject.class);
            Upload upload = new Upload();
            upload.params = json;
            upload.length = json.get("size").getAsLong();
            upload.bytes.write(call.body());
            synchronized (profile) {
                profile.uploads.put(call.group(2), upload);
            }
            return finishUpload(call, profile, upload);
        });
        server.route("HEAD", UPLOAD, call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            Upload upload;
            synchronized (profile) {
                upload = profile.uploads.get(call.group(2));
            }
            if (upload == null) return status(404);
            MockResponse response = status(200).setHeader("Upload-Offset", upload.bytes.size()).setHeader("Upload-Length", upload.length)
                    .setHeader("Tus-Resumable", "1.0.0");
            return upload.item != null ? response.setHeader("Upload-Confirmed", "true") : response;
        });
        server.route("GET", UPLOAD, call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            Upload upload;
            synchronized (profile) {
                upload = profile.uploads.get(call.group(2));
            }
            if (upload == null || upload.item == null) return status(404);
            return json(200, map("backend_response", map("json", itemJson(profileId(call), upload.item))));
        });
        server.route("PATCH", UPLOAD, call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            Upload upload;
            synchronized (profile) {
                upload = profile.uploads.get(call.group(2));
            }
            if (upload == null) return status(404);
            if (Long.parseLong(call.request.getHeader("Upload-Offset")) != upload.bytes.size()) return status(409);
            upload.bytes.write(call.body());
            return finishUpload(call, profile, upload);
        });

        // Files sent in parts: a storage object, an upload link per part, and a commit link
        server.route("POST", PHOTOS + "/storage/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            JsonObject request = call.json().getAsJsonObject();
            String checksum = request.has("checksum") && !request.get("checksum").isJsonNull() ? request.get("checksum").getAsString() : null;
            synchronized (profile) {
                for (Item item : profile.items.values()) {
                    if (item.checksum.equals(checksum)) {
                        return json(409, map("code", "AlreadyExists", "description", "The file is stored already", "detail", map("item", itemJson(call.group(1), item))));
                    }
                }
            }
            if (server.storageUsed(call.account) + request.get("size").getAsLong() > call.account.quota) return json(402, map("error", "QuotaExceeded"));
            StorageObject object = new StorageObject();
            object.id = String.valueOf(server.newId());
            object.params = request;
            synchronized (profile) {
                profile.storage.put(object.id, object);
            }
            String self = base(call.group(1)) + "storage/" + object.id + "/";
            return json(201, map("id", object.id, "multipart_upload", true, "file_name", request.get("file_name"), "client_data", request.get("client_data"),
                    "_links", map("self", map("href", self), "part", map("href", self + "{part}/", "templated", true), "commit", map("href", self))));
        });
        server.route("GET", PHOTOS + "/storage/([^/]+)/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            StorageObject object;
            synchronized (profile) {
                object = profile.storage.get(call.group(2));
            }
            if (object == null) return json(404, map("error", "NotFound"));
            String self = base(call.group(1)) + "storage/" + object.id + "/" + call.group(3) + "/";
            return json(200, map("id", call.group(3), "upload_link", map("url", self + "data?key=" + object.key, "method", "PUT",
                    "headers", map("Content-Type", "application/octet-stream"), "parameters", map()), "_links", map("self", map("href", self))));
        });
        server.openRoute("PUT", PHOTOS + "/storage/([^/]+)/([^/]+)/data", call -> {
            Profile profile = profiles.get(call.group(1));
            StorageObject object = null;
            if (profile != null) {
                synchronized (profile) {
                    object = profile.storage.get(call.group(2));
                }
            }
            if (object == null || !object.key.equals(call.query("key"))) return json(404, map("error", "NotFound"));
            synchronized (object) {
                object.parts.put(Integer.parseInt(call.group(3)), call.body());
            }
            return status(200);
        });

        // Photo operations (delete, copy between profiles, storage objects made items)
        server.route("POST", PHOTOS + "/operations/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            JsonObject request = call.json().getAsJsonObject();
            String action = request.get("action").getAsString();
            boolean storageObjects = request.has("type") && !request.get("type").isJsonNull() && request.get("type").getAsString().equals("storage_object");
            List<Map<String, Object>> output = new ArrayList<>();
            for (JsonElement element : request.getAsJsonArray("items")) {
                String url = element.getAsString();
                if (storageObjects) {
                    StorageObject object;
                    synchronized (profile) {
                        object = profile.storage.remove(itemIdOf(url));
                    }
                    if (object == null) {
                        output.add(map("code", "not_found", "status", 404));
                        continue;
                    }
                    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                    synchronized (object) {
                        for (byte[] part : object.parts.values()) bytes.write(part);
                    }
                    JsonObject params = object.params.deepCopy();
                    JsonObject meta = new JsonObject();
                    if (params.has("client_data")) meta.add("client_data", params.get("client_data"));
                    if (params.has("geo")) meta.add("geo", params.get("geo"));
                    params.add("meta_data", meta);
                    Item item = newItem(call, params, bytes.toByteArray());
                    synchronized (profile) {
                        profile.items.put(item.id, item);
                    }
                    output.add(map("code", "ok", "status", 200, "detail", map("item_id", item.id)));
                    continue;
                }
                Item source = findItem(url);
                if (source == null) {
                    output.add(map("code", "not_found", "status", 404));
                    continue;
                }
                synchronized (profile) {
                    if (action.equals("delete_items")) {
                        profile.items.remove(source.id);
                        for (Album album : profile.albums.values()) album.items.remove(source.id);
                    } else if (action.equals("add_items") && !profile.items.containsKey(source.id)) {
                        Item copy = copyOf(source, call.account.id);
                        profile.items.put(copy.id, copy);
                        source = copy;
                    }
                }
                output.add(map("code", "ok", "status", 200, "detail", map("item_id", source.id)));
            }
            Map<String, Object> operation = operation(action, output);
            synchronized (profile) {
                profile.operations.add(operation);
            }
            return json(201, operation);
        });
        server.route("GET", PHOTOS + "/operations/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            return json(200, map("_embedded", map("operations", page(operationsIn(profile.operations, profile, call), call, 100))));
        });
        server.route("GET", PHOTOS + "/operations/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            synchronized (profile) {
                for (Map<String, Object> operation : profile.operations) if (operation.get("id").equals(call.group(2))) return json(200, operation);
            }
            return json(404, map("error", "NotFound"));
        });

        // Albums
        server.route("GET", PHOTOS + "/albums/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            List<String> types = call.request.getRequestUrl().queryParameterValues("type");
            List<Map<String, Object>> albums = new ArrayList<>();
            synchronized (profile) {
                for (Album album : profile.albums.values()) if (types.isEmpty() || types.contains(album.type)) albums.add(albumJson(call.group(1), profile, album));
            }
            return json(200, map("_embedded", map("albums", page(albums, call, 100))));
        });
        server.route("POST", PHOTOS + "/albums/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            JsonObject request = call.json().getAsJsonObject();
            Album album = new Album();
            album.id = String.valueOf(server.newId());
            album.created = album.updated = System.currentTimeMillis();
            album.description = request.has("description") && !request.get("description").isJsonNull() ? request.get("description").getAsString() : null;
            album.type = request.has("type") && !request.get("type").isJsonNull() ? request.get("type").getAsString() : "simple";
            album.sharedEdit = request.has("shared_edit") && request.get("shared_edit").getAsBoolean();
            synchronized (profile) {
                profile.albums.put(album.id, album);
                return json(201, albumJson(call.group(1), profile, album));
            }
        });
        server.route("GET", PHOTOS + "/albums/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            synchronized (profile) {
                Album album = profile.albums.get(call.group(2));
                return album == null ? json(404, map("error", "NotFound")) : json(200, albumJson(call.group(1), profile, album));
            }
        });
        server.route("PUT", PHOTOS + "/albums/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            JsonObject request = call.json().getAsJsonObject();
            synchronized (profile) {
                Album album = profile.albums.get(call.group(2));
                if (album == null) return json(404, map("error", "NotFound"));
                if (request.has("description")) album.description = request.get("description").isJsonNull() ? null : request.get("description").getAsString();
                if (request.has("type") && !request.get("type").isJsonNull()) album.type = request.get("type").getAsString();
                if (request.has("shared_edit")) album.sharedEdit = request.get("shared_edit").getAsBoolean();
                album.updated = System.currentTimeMillis();
                return json(200, albumJson(call.group(1), profile, album));
            }
        });
        server.route("DELETE", PHOTOS + "/albums/([^/]+)/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            synchronized (profile) {
                return profile.albums.remove(call.group(2)) == null ? json(404, map("error", "NotFound")) : status(204);
            }
        });
        server.route("GET", PHOTOS + "/albums/([^/]+)/items/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            Long since = longQuery(call, "updated__gt");
            List<Map<String, Object>> items = new ArrayList<>();
            synchronized (profile) {
                Album album = profile.albums.get(call.group(2));
                if (album == null) return json(404, map("error", "NotFound"));
                for (Map.Entry<String, Long> entry : album.items.entrySet()) {
                    Item item = profile.items.get(entry.getKey());
                    if (item != null && (since == null || Math.max(item.updated, entry.getValue()) > since)) items.add(itemJson(call.group(1), item));
                }
            }
            return json(200, map("_embedded", map("items", page(items, call, 500))));
        });
        server.route("POST", PHOTOS + "/albums/([^/]+)/operations/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            JsonObject request = call.json().getAsJsonObject();
            String action = request.get("action").getAsString();
            JsonArray urls = request.getAsJsonArray("items");
            synchronized (profile) {
                Album album = profile.albums.get(call.group(2));
                if (album == null) return json(404, map("error", "NotFound"));
                List<Map<String, Object>> output = new ArrayList<>();
                long now = System.currentTimeMillis();
                for (JsonElement element : urls) {
                    String itemId = itemIdOf(element.getAsString());
                    if (!profile.items.containsKey(itemId)) {
                        output.add(map("code", "not_found", "status", 404));
                        continue;
                    }
                    if (action.equals("add_items")) album.items.put(itemId, now);
                    else if (action.equals("delete_items")) album.items.remove(itemId);
                    output.add(map("code", "ok", "status", 200, "detail", map("item_id", itemId)));
                }
                album.updated = now;
                Map<String, Object> operation = operation(action, output);
                profile.albumOperations.computeIfAbsent(album.id, k -> new ArrayList<>()).add(operation);
                return json(201, operation);
            }
        });
        server.route("GET", PHOTOS + "/albums/([^/]+)/operations/?", call -> {
            Profile profile = profile(call);
            if (profile == null) return status(403);
            List<Map<String, Object>> all;
            synchronized (profile) {
                all = new ArrayList<>(profile.albumOperations.getOrDefault(call.group(2), new ArrayList<>()));
            }
            return json(200, map("_embedded", map("operations", page(operationsIn(all, profile, call), call, 500))));
        });

        // Family
        server.route("GET", USER + "/families/?", call -> {
            if (!call.group(1).equals(String.valueOf(call.account.id))) return status(403);
            Family family = familyOf(call.account.id);
            List<Object> items = new ArrayList<>();
            if (family != null) items.add(familyJson(family));
            return json(200, map("data", map("items", items)));
        });
        server.route("POST", USER + "/families/?", call -> {
            if (!call.group(1).equals(String.valueOf(call.account.id))) return status(403);
            if (familyOf(call.account.id) != null) return json(409, map("error", "AlreadyInFamily"));
            JsonObject request = call.json().getAsJsonObject();
            Family family = new Family();
            family.id = String.valueOf(server.newId());
            family.name = request.get("name").getAsString();
            family.ownerId = call.account.id;
            family.inviteHash = java.util.UUID.randomUUID().toString().replace("-", "");
            family.created = family.updated = System.currentTimeMillis();
            family.members.put(call.account.id, "owner");
            families.put(family.id, family);
            return json(201, familyJson(family));
        });
        server.route("POST", USER + "/families/join/?", call -> {
            if (!call.group(1).equals(String.valueOf(call.account.id))) return status(403);
            if (familyOf(call.account.id) != null) return json(409, map("error", "AlreadyInFamily"));
            String hash = call.json().getAsJsonObject().get("invite_hash").getAsString();
            for (Family family : families.values()) {
                if (!hash.equals(family.inviteHash)) continue;
                synchronized (family) {
                    family.members.put(call.account.id, "member");
                    family.updated = System.currentTimeMillis();
                }
                tell(family, call.account.id, "family_user_joined");
                return json(200, familyJson(family));
            }
            return json(404, map("error", "NotFound"));
        });
        server.route("GET", USER + "/families/([^/]+)/members/?", call -> {
            Family family = families.get(call.group(2));
            if (family == null || !family.members.containsKey(call.account.id)) return json(404, map("error", "NotFound"));
            List<Object> items = new ArrayList<>();
            synchronized (family) {
                for (Map.Entry<Long, String> member : family.members.entrySet()) {
                    items.add(map("id", family.id + "-" + member.getKey(), "user_id", member.getKey(), "name", String.valueOf(member.getKey()), "role", member.getValue()));
                }
            }
            return json(200, map("data", map("items", items)));
        });
        server.route("DELETE", USER + "/families/([^/]+)/members/([^/]+)/?", call -> {
            Family family = families.get(call.group(2));
            if (family == null || !family.members.containsKey(call.account.id)) return json(404, map("error", "NotFound"));
            long userId = Long.parseLong(call.group(3).substring(call.group(3).lastIndexOf('-') + 1));
            if (family.ownerId != call.account.id && userId != call.account.id) return status(403);
            synchronized (family) {
                if (family.members.remove(userId) == null) return json(404, map("error", "NotFound"));
                family.updated = System.currentTimeMillis();
            }
            if (userId == family.ownerId) families.remove(family.id);
            tell(family, userId, userId == family.ownerId ? "family_deleted" : userId == call.account.id ? "family_member_left" : null);
            if (userId != call.account.id) EventsRoutes.publish(server, server.account(userId), "family", "family_member_revoked", "family_id", family.id, "resource", map("user_id", userId));
            return status(204);
        });
    }

    /** Sends a family event about userId (none when type is null) to the family's other members, as the events socket does. */
    private void tell(Family family, long userId, String type) {
        if (type == null) return;
        for (long member : new ArrayList<>(family.members.keySet())) {
            if (member != userId) EventsRoutes.publish(server, server.account(member), "family", type, "family_id", family.id, "resource", map("user_id", userId));
        }
    }

    private Map<String, Object> familyJson(Family family) {
        return map("id", family.id, "name", family.name, "owner_id", family.ownerId, "is_opened", true,
                "shared_user_id", Long.parseLong(family.id), "created", family.created, "updated", family.updated,
                "invite_hash", family.inviteHash, "invite_expires", null);
    }

    private MockResponse finishUpload(CloudServer.Call call, Profile profile, Upload upload) throws Exception {
        if (upload.bytes.size() < upload.length) return status(204).setHeader("Upload-Offset", upload.bytes.size());
        if (upload.item == null) {
            if (server.storageUsed(call.account) + upload.length > call.account.quota) return json(402, map("error", "QuotaExceeded"));
            upload.item = newItem(call, upload.params, upload.bytes.snapshot().toByteArray());
            synchronized (profile) {
                profile.items.put(upload.item.id, upload.item);
            }
        }
        return json(201, itemJson(profileId(call), upload.item));
    }

    private Item findItem(String url) {
        List<String> segments = HttpUrl.parse(url).pathSegments();
        int users = segments.indexOf("users");
        Profile owner = users >= 0 ? profiles.get(segments.get(users + 1)) : null;
        if (owner == null) return null;
        synchronized (owner) {
            return owner.items.get(itemIdOf(url));
        }
    }

    private Item copyOf(Item source, long userId) {
        Item copy = new Item();
        copy.id = String.valueOf(server.newId());
        copy.userId = userId;
        copy.created = copy.updated = System.currentTimeMillis();
        copy.createdOriginal = source.createdOriginal;
        copy.name = source.name;
        copy.mimeType = source.mimeType;
        copy.mediaType = source.mediaType;
        copy.width = source.width;
        copy.height = source.height;
        copy.content = source.content;
        copy.checksum = source.checksum;
        copy.clientData = source.clientData;
        copy.geo = source.geo;
        return copy;
    }

    private static List<Map<String, Object>> operationsIn(List<Map<String, Object>> all, Profile profile, CloudServer.Call call) {
        Long after = longQuery(call, "created__gt");
        Long from = longQuery(call, "created__gte");
        Long to = longQuery(call, "created__lte");
        List<Map<String, Object>> result = new ArrayList<>();
        synchronized (profile) {
            for (Map<String, Object> operation : all) {
                long created = (Long) operation.get("created");
                if ((after == null || created > after) && (from == null || created >= from) && (to == null || created <= to)) result.add(operation);
            }
        }
        return result;
    }
}
