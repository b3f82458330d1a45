/*
 * Stand-in for the cloud's file storage (part of the cloud server stand-in): one tree per account
 * with folders and files whose contents live under a temp folder, with versions, chunked-MD5
 * checksums, client_data and public links. Serves the metadata listing (also in the paged
 * content/is_last_page form the cleaner reads, asked without the trailing slash), search, download
 * links and ranged content, uploads in one request or in parts (pre-signed upload links that need
 * no token, then a confirm), the file operations (folders, deletes and multi-deletes, copies and
 * moves of folders answer 202 with a task to poll) and the task status and result. Picture entries
 * carry preview links (links.sizes) to the file's own bytes.
 */
package cloudstub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static cloudstub.CloudServer.json;
import static cloudstub.CloudServer.map;

public final class FilesRoutes {

    static final int PART_SIZE = 5 * 1024 * 1024;

    static final class Node {
        String path;
        boolean folder;
        long bytes;
        String checksum;
        long created;
        long modified;
        long version;
        String id;
        boolean deleted;
        String publicHash;
        Map<String, Object> clientData;
        File content;
        /**
         * The owner's data: "files.cutNextContent" set there breaks the next content read halfway,
         * as a lost connection would; "files.slow" makes transfers slow.
         */
        Map<String, Object> owner;
    }

    static final class Upload {
        long account;
        String path;
        long atime;
        long mtime;
        String deviceReference;
        Map<String, Object> owner;
        final TreeMap<Integer, byte[]> parts = new TreeMap<>();
    }

    static final class Task {
        volatile String state = "started";
        volatile Object result;
    }

    private final File root;
    /** Account id -> path -> node; paths start with "/", the root is "/". */
    private final Map<Long, TreeMap<String, Node>> trees = new ConcurrentHashMap<>();
    private final Map<String, Node> byId = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private final CloudServer server;
    private final ExecutorService taskRunner = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "files-tasks");
        t.setDaemon(true);
        return t;
    });

    private FilesRoutes(CloudServer server) throws IOException {
        this.server = server;
        root = Files.createTempDirectory("cloud-files").toFile();
        root.deleteOnExit();
    }

    public static void register(CloudServer server) {
        FilesRoutes r;
        try {
            r = new FilesRoutes(server);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.route("GET", "/api/2/metadata/(.*)", r::metadata);
        server.route("GET", "/api/2/files/search/", r::search);
        server.route("GET", "/api/2/files/get/(.*)", r::getLink);
        server.openRoute("GET", "/api/2/files/content/([^/]+)", r::content);
        server.route("POST", "/api/2/files/create/", r::create);
        server.route("POST", "/api/2/files/create_part/", r::createPart);
        server.openRoute("PUT", "/api/2/files/upload/([^/]+)", r::putContent);
        server.openRoute("POST", "/api/2/files/upload/([^/]+)", r::postContent);
        server.openRoute("PUT", "/api/2/files/upload/([^/]+)/part/(\\d+)", r::putPart);
        server.route("POST", "/api/2/files/confirm/([^/]+)/", r::confirm);
        server.route("POST", "/api/2/fileops/folder_create/", r::folderCreate);
        server.route("POST", "/api/2/fileops/rename/", r::rename);
        server.route("POST", "/api/2/fileops/move/", c -> copyOrMove(r, c, true));
        server.route("POST", "/api/2/fileops/copy/", c -> copyOrMove(r, c, false));
        server.route("POST", "/api/2/fileops/delete/", r::delete);
        server.route("POST", "/api/2/fileops/multi/delete/", r::multiDelete);
        server.route("POST", "/api/2/links/create/", c -> r.link(c, true));
        server.route("POST", "/api/2/links/delete/", c -> r.link(c, false));
        server.route("GET", "/api/2/task/([^/]+)/", r::taskStatus);
        server.route("GET", "/api/2/task/([^/]+)/result/", r::taskResult);
    }

    // ---- the tree ----

    private synchronized TreeMap<String, Node> tree(CloudServer.Account account) {
        return trees.computeIfAbsent(account.id, id -> {
            TreeMap<String, Node> t = new TreeMap<>();
            Node rootNode = newNode("/", true, 0);
            rootNode.owner = account.data;
            t.put("/", rootNode);
            return t;
        });
    }

    private Node newNode(String path, boolean folder, long time) {
        Node n = new Node();
        n.path = path;
        n.folder = folder;
        n.created = time;
        n.modified = time;
        n.id = UUID.randomUUID().toString().replace("-", "");
        byId.put(n.id, n);
        return n;
    }

    /** "%2Fa%2Fb", "a/b/" and "/a/b" all give "/a/b"; "" gives "/". */
    static String normalize(String raw) {
        String p = URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
        while (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        if (!p.startsWith("/")) p = "/" + p;
        return p;
    }

    static String parentOf(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String nameOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static String child(String dir, String name) {
        return ("/".equals(dir) ? "" : dir) + "/" + name;
    }

    private static List<Node> children(TreeMap<String, Node> tree, String dir) {
        List<Node> list = new ArrayList<>();
        for (Node n : tree.values()) {
            if (!n.deleted && !n.path.equals("/") && parentOf(n.path).equals(dir)) list.add(n);
        }
        return list;
    }

    /** The node and everything under it. */
    private static List<Node> subtree(TreeMap<String, Node> tree, String path) {
        List<Node> list = new ArrayList<>();
        String prefix = "/".equals(path) ? "/" : path + "/";
        for (Node n : tree.values()) {
            if (n.path.equals(path) || n.path.startsWith(prefix)) list.add(n);
        }
        return list;
    }

    private static Node live(TreeMap<String, Node> tree, String path) {
        Node n = tree.get(path);
        return n == null || n.deleted ? null : n;
    }

    Map<String, Object> entry(Node n) {
        Map<String, Object> m = map("path", n.path, "folder", n.folder, "bytes", n.bytes, "checksum", n.checksum,
                "created", n.created, "modified", n.modified, "version", n.version, "id", n.id, "deleted", n.deleted,
                "public_hash", n.publicHash);
        if (n.clientData != null) m.put("client_data", n.clientData);
        if (!n.folder && n.path.toLowerCase(Locale.ROOT).matches(".*\\.(jpe?g|png|gif|bmp|webp)")) {
            // a picture's previews in each size: the file's own bytes by its content link
            Map<String, Object> url = map("url", server.baseUrl() + "api/2/files/content/" + n.id);
            m.put("links", map("sizes", map("small", url, "medium", url, "large", url)));
        }
        return m;
    }

    /** MD5 of each 5 MiB chunk's digest in turn, in hex, then "-" and the chunk count. */
    static String checksum(byte[] data) throws Exception {
        MessageDigest all = MessageDigest.getInstance("MD5");
        int chunks = 0;
        for (int off = 0; off < data.length; off += PART_SIZE) {
            MessageDigest one = MessageDigest.getInstance("MD5");
            one.update(data, off, Math.min(PART_SIZE, data.length - off));
            all.update(one.digest());
            chunks++;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : all.digest()) hex.append(String.format("%02x", b));
        return hex + "-" + chunks;
    }

    private static JsonObject body(CloudServer.Call c) {
        return c.json().getAsJsonObject();
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static long num(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static int intQuery(CloudServer.Call c, String name, int def) {
        String v = c.query(name);
        return v == null ? def : Integer.parseInt(v);
    }

    private static MockResponse error(int code, String error, String path) {
        return json(code, map("error", error, "path", path));
    }

    // ---- reads ----

    MockResponse metadata(CloudServer.Call c) {
        String raw = c.path.group(1);
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(raw);
        int offset = intQuery(c, "offset", 0);
        synchronized (tree) {
            Node n = tree.get(path);
            if (n == null) return error(404, "NotFound", path);
            if (!raw.endsWith("/")) {
                // The paged form: the folder's content and whether this is the last page.
                int limit = intQuery(c, "limit", 2000);
                List<Node> all = n.deleted ? new ArrayList<>() : children(tree, path);
                List<Object> page = new ArrayList<>();
                for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(entry(all.get(i)));
                return json(200, map("content", page, "is_last_page", offset + limit >= all.size()));
            }
            Map<String, Object> e = entry(n);
            if ("true".equals(c.query("listing")) && n.folder && !n.deleted) {
                int limit = intQuery(c, "limit", 500);
                List<Node> all = children(tree, path);
                List<Object> page = new ArrayList<>();
                for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(entry(all.get(i)));
                e.put("children", page);
            }
            return json(200, e);
        }
    }

    MockResponse search(CloudServer.Call c) {
        TreeMap<String, Node> tree = tree(c.account);
        String query = c.query("query").toLowerCase(Locale.ROOT);
        String under = normalize(c.query("path") == null ? "/" : c.query("path"));
        int offset = intQuery(c, "offset", 0);
        int limit = intQuery(c, "limit", 500);
        List<Object> page = new ArrayList<>();
        int found = 0;
        synchronized (tree) {
            for (Node n : subtree(tree, under)) {
                if (n.deleted || n.path.equals(under) || !nameOf(n.path).toLowerCase(Locale.ROOT).contains(query)) continue;
                if (found >= offset && found < offset + limit) page.add(entry(n));
                found++;
            }
        }
        return json(200, map("content", page, "is_last_page", offset + limit >= found));
    }

    MockResponse getLink(CloudServer.Call c) {
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(c.path.group(1));
        synchronized (tree) {
            Node n = live(tree, path);
            if (n == null || n.folder) return error(404, "NotFound", path);
            return json(200, map("url", c.server.baseUrl() + "api/2/files/content/" + n.id, "bytes", n.bytes, "version", n.version));
        }
    }

    /** The content of a file by its link; a "Range: bytes=N-" header gives 206 from byte N. */
    MockResponse content(CloudServer.Call c) throws IOException {
        Node n = byId.get(c.path.group(1));
        if (n == null || n.deleted || n.content == null) return CloudServer.status(404);
        byte[] data = Files.readAllBytes(n.content.toPath());
        String range = c.request.getHeader("Range");
        if (range != null) n.owner.put("files.lastRange", range);
        Buffer buffer = new Buffer();
        if (n.owner.remove("files.cutNextContent") != null) {
            buffer.write(data);
            return new MockResponse().setResponseCode(200).setBody(buffer).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        }
        if (range != null && range.startsWith("bytes=")) {
            int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
            buffer.write(data, from, data.length - from);
            return slow(n.owner, new MockResponse().setResponseCode(206).setBody(buffer)
                    .setHeader("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length));
        }
        buffer.write(data);
        return slow(n.owner, new MockResponse().setResponseCode(200).setBody(buffer));
    }

    /** With "files.slow" in the owner's data, the answer comes as over a slow line (about 2 s). */
    private static MockResponse slow(Map<String, Object> owner, MockResponse response) {
        if (!owner.containsKey("files.slow")) return response;
        return response.setBodyDelay(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    // ---- uploads ----

    MockResponse create(CloudServer.Call c) {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(str(b, "path"));
        synchronized (tree) {
            Node parent = live(tree, parentOf(path));
            if (parent == null || !parent.folder) return error(404, "NotFound", parentOf(path));
            Node existing = live(tree, path);
            if (existing != null) {
                if (existing.folder || !bool(b, "overwrite")) return error(409, "AlreadyExists", path);
                // A version that is no longer the file's own means someone else wrote it meanwhile.
                if (b.has("version") && !b.get("version").isJsonNull() && num(b, "version") != existing.version) {
                    return error(403, "VersionConflict", path);
                }
            }
        }
        Upload u = new Upload();
        u.account = c.account.id;
        u.path = path;
        u.atime = num(b, "atime");
        u.mtime = num(b, "mtime");
        u.deviceReference = str(b, "device_reference");
        u.owner = c.account.data;
        String fileId = UUID.randomUUID().toString().replace("-", "");
        uploads.put(fileId, u);
        String url = c.server.baseUrl() + "api/2/files/upload/" + fileId;
        if (num(b, "size") > PART_SIZE) {
            return json(200, map("upload_id", fileId, "method", "PUT", "url", url, "file_id", fileId));
        }
        return json(200, map("upload_id", null, "method", "PUT", "url", url,
                "headers", map("Content-Type", "application/octet-stream"), "file_id", fileId));
    }

    MockResponse createPart(CloudServer.Call c) {
        JsonObject b = body(c);
        String id = str(b, "upload_id");
        if (id == null || !uploads.containsKey(id)) return error(404, "NotFound", id);
        int part = (int) num(b, "part_num");
        if (part < 1) return error(400, "BadPartNumber", String.valueOf(part));
        return json(200, map("url", c.server.baseUrl() + "api/2/files/upload/" + id + "/part/" + part, "method", "PUT",
                "headers", map("Content-Type", "application/octet-stream")));
    }

    MockResponse putContent(CloudServer.Call c) {
        Upload u = uploads.get(c.path.group(1));
        if (u == null) return CloudServer.status(404);
        synchronized (u) {
            u.parts.clear();
            u.parts.put(1, c.body());
        }
        return slow(u.owner, CloudServer.status(200));
    }

    /** The single request as a multipart form: the "file" part is the content. */
    MockResponse postContent(CloudServer.Call c) throws IOException {
        Upload u = uploads.get(c.path.group(1));
        if (u == null) return CloudServer.status(404);
        String type = c.request.getHeader("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        byte[] body = c.body();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        if (part < 0) return CloudServer.status(400);
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(body, start, end - start);
        synchronized (u) {
            u.parts.clear();
            u.parts.put(1, out.toByteArray());
        }
        return CloudServer.status(201);
    }

    MockResponse putPart(CloudServer.Call c) {
        Upload u = uploads.get(c.path.group(1));
        if (u == null) return CloudServer.status(404);
        synchronized (u) {
            u.parts.put(Integer.parseInt(c.path.group(2)), c.body());
        }
        return slow(u.owner, CloudServer.status(200));
    }

    MockResponse confirm(CloudServer.Call c) throws Exception {
        Upload u = uploads.get(c.path.group(1));
        if (u == null || u.account != c.account.id) return error(404, "NotFound", c.path.group(1));
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        synchronized (u) {
            for (byte[] part : u.parts.values()) all.write(part);
        }
        byte[] data = all.toByteArray();
        TreeMap<String, Node> tree = tree(c.account);
        synchronized (tree) {
            Node n = live(tree, u.path);
            if (n == null) {
                n = newNode(u.path, false, u.atime);
                n.owner = c.account.data;
                tree.put(u.path, n);
            }
            if (n.content == null) n.content = new File(root, n.id);
            Files.write(n.content.toPath(), data);
            n.bytes = data.length;
            n.checksum = checksum(data);
            n.modified = u.mtime;
            n.version++;
            n.clientData = map("device_reference", u.deviceReference, "modified", u.mtime);
            uploads.remove(c.path.group(1));
            return json(200, entry(n));
        }
    }

    // ---- operations ----

    MockResponse folderCreate(CloudServer.Call c) {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(str(b, "path"));
        synchronized (tree) {
            Node parent = live(tree, parentOf(path));
            if (parent == null || !parent.folder) return error(404, "NotFound", parentOf(path));
            if (live(tree, path) != null) return error(409, "AlreadyExists", path);
            Node n = newNode(path, true, num(b, "created"));
            n.owner = c.account.data;
            n.modified = num(b, "modified");
            tree.put(path, n);
            return json(200, entry(n));
        }
    }

    MockResponse rename(CloudServer.Call c) {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(str(b, "path"));
        synchronized (tree) {
            Node n = live(tree, path);
            if (n == null || "/".equals(path)) return error(404, "NotFound", path);
            String target = child(parentOf(path), str(b, "new_name"));
            if (live(tree, target) != null) return error(409, "AlreadyExists", target);
            return json(200, entry(relocate(tree, n, target)));
        }
    }

    /** Moves the node and everything under it to [target]. */
    private static Node relocate(TreeMap<String, Node> tree, Node n, String target) {
        String from = n.path;
        for (Node m : subtree(tree, from)) {
            tree.remove(m.path);
            m.path = target + m.path.substring(from.length());
            tree.put(m.path, m);
        }
        return n;
    }

    private Node copyTree(TreeMap<String, Node> tree, Node n, String target) throws IOException {
        Node top = null;
        for (Node m : subtree(tree, n.path)) {
            if (m.deleted) continue;
            Node k = newNode(target + m.path.substring(n.path.length()), m.folder, m.created);
            k.modified = m.modified;
            k.bytes = m.bytes;
            k.checksum = m.checksum;
            k.version = m.folder ? 0 : 1;
            k.clientData = m.clientData;
            k.owner = m.owner;
            if (m.content != null) {
                k.content = new File(root, k.id);
                Files.copy(m.content.toPath(), k.content.toPath());
            }
            tree.put(k.path, k);
            if (m == n) top = k;
        }
        return top;
    }

    static MockResponse copyOrMove(FilesRoutes r, CloudServer.Call c, boolean move) throws IOException {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = r.tree(c.account);
        String from = normalize(str(b, "from"));
        String to = normalize(str(b, "to"));
        boolean overwrite = bool(b, "overwrite");
        synchronized (tree) {
            Node n = live(tree, from);
            Node dest = live(tree, to);
            if (n == null || "/".equals(from)) return error(404, "NotFound", from);
            if (dest == null || !dest.folder) return error(404, "NotFound", to);
            String target = child(to, nameOf(from));
            if (target.equals(from) || target.startsWith(from + "/")) return error(400, "BadDestination", to);
            Node old = live(tree, target);
            if (old != null && !overwrite) return error(409, "AlreadyExists", target);
            if (n.folder) {
                // A folder is moved or copied by a task.
                return r.startTask(c, () -> {
                    synchronized (tree) {
                        if (old != null) for (Node m : subtree(tree, target)) tree.remove(m.path);
                        return r.entry(move ? relocate(tree, n, target) : r.copyTree(tree, n, target));
                    }
                });
            }
            if (old != null) tree.remove(target);
            return json(200, r.entry(move ? relocate(tree, n, target) : r.copyTree(tree, n, target)));
        }
    }

    /** Null when deleted, else the reason it was not. */
    private static String remove(TreeMap<String, Node> tree, String path, boolean onlyEmpty, boolean withoutTrash) {
        Node n = live(tree, path);
        if (n == null || "/".equals(path)) return "NotFound";
        if (onlyEmpty && n.folder && !children(tree, path).isEmpty()) return "NotEmpty";
        for (Node m : subtree(tree, path)) {
            if (withoutTrash) {
                tree.remove(m.path);
                if (m.content != null) m.content.delete();
            } else {
                m.deleted = true;
            }
        }
        return null;
    }

    MockResponse delete(CloudServer.Call c) {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(str(b, "path"));
        boolean onlyEmpty = bool(b, "only_empty");
        boolean withoutTrash = bool(b, "without_trash");
        synchronized (tree) {
            Node n = live(tree, path);
            if (n == null) return error(404, "NotFound", path);
            if (n.folder) {
                return startTask(c, () -> {
                    synchronized (tree) {
                        String failed = remove(tree, path, onlyEmpty, withoutTrash);
                        if (failed != null) throw new IllegalStateException(failed);
                        return entry(n);
                    }
                });
            }
            remove(tree, path, onlyEmpty, withoutTrash);
            return json(200, entry(n));
        }
    }

    MockResponse multiDelete(CloudServer.Call c) {
        JsonObject b = body(c);
        TreeMap<String, Node> tree = tree(c.account);
        List<String> paths = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("paths")) paths.add(normalize(e.getAsString()));
        boolean onlyEmpty = bool(b, "only_empty");
        boolean withoutTrash = bool(b, "without_trash");
        return startTask(c, () -> {
            int success = 0;
            int failed = 0;
            List<Object> nodes = new ArrayList<>();
            synchronized (tree) {
                for (String p : paths) {
                    Node n = live(tree, p);
                    if (remove(tree, p, onlyEmpty, withoutTrash) == null) {
                        success++;
                        nodes.add(entry(n));
                    } else {
                        failed++;
                    }
                }
            }
            return map("success", success, "failed", failed, "nodes", nodes);
        });
    }

    MockResponse link(CloudServer.Call c, boolean create) {
        TreeMap<String, Node> tree = tree(c.account);
        String path = normalize(str(body(c), "path"));
        synchronized (tree) {
            Node n = live(tree, path);
            if (n == null) return error(404, "NotFound", path);
            n.publicHash = create ? UUID.randomUUID().toString().replace("-", "").substring(0, 12) : null;
            return json(200, entry(n));
        }
    }

    // ---- tasks ----

    interface Work {
        Object run() throws Exception;
    }

    /** 202 with the task's location; the work runs apart and the task reads "started" until it ends. */
    private MockResponse startTask(CloudServer.Call c, Work work) {
        String id = UUID.randomUUID().toString();
        Task t = new Task();
        tasks.put(id, t);
        taskRunner.execute(() -> {
            try {
                t.result = work.run();
                t.state = "done";
            } catch (Exception e) {
                t.result = map("error", String.valueOf(e.getMessage()));
                t.state = "error";
            }
        });
        return json(202, map("location", "/api/2/task/" + id + "/"));
    }

    MockResponse taskStatus(CloudServer.Call c) {
        Task t = tasks.get(c.path.group(1));
        if (t == null) return error(404, "NotFound", c.path.group(1));
        return json(200, map("state", t.state, "result_url", c.server.baseUrl() + "api/2/task/" + c.path.group(1) + "/result/"));
    }

    MockResponse taskResult(CloudServer.Call c) {
        Task t = tasks.get(c.path.group(1));
        if (t == null || "started".equals(t.state)) return error(404, "NotFound", c.path.group(1));
        return json("done".equals(t.state) ? 200 : 400, t.result);
    }
}
