/*
 * Stand-in for the cloud server, which can't be had here: one small program listening on loopback
 * that keeps its state in memory (file contents under a temp folder) and does the real work of each
 * call. OkHttp's MockWebServer is only its HTTP engine; every answer is computed by the routes below.
 * Start: see README ("Start"). Each area registers its routes in the constructor.
 */
package cloudstub;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class CloudServer {

    public static final int DEFAULT_PORT = 8380;
    /** The storage allowance of an unpaid account: 5 GiB. */
    public static final long FREE_QUOTA = 5L << 30;
    public static final Gson GSON = new Gson();

    /** One route's work: answers the call, or null to pass it on. */
    public interface Handler {
        MockResponse handle(Call call) throws Exception;
    }

    /** A signed-in user of the stand-in. */
    public static class Account {
        public final long id;
        public final String phone;
        public final Map<String, Object> data = new ConcurrentHashMap<>();
        public volatile long quota = FREE_QUOTA;
        public volatile long created, lastLogin, lastActivity;

        Account(long id, String phone) {
            this.id = id;
            this.phone = phone;
        }
    }

    /** Counts what an area stores for an account: adds {bytes, files} per file type to byType. */
    public interface Meter {
        void measure(Account account, Map<String, long[]> byType);
    }

    /** A request as the routes see it. */
    public static class Call {
        public final RecordedRequest request;
        public final Matcher path;
        public final Account account;
        public final CloudServer server;
        private byte[] body;

        Call(CloudServer server, RecordedRequest request, Matcher path, Account account) {
            this.server = server;
            this.request = request;
            this.path = path;
            this.account = account;
        }

        public byte[] body() {
            if (body == null) body = request.getBody().readByteArray();
            return body;
        }

        public String text() {
            return new String(body(), StandardCharsets.UTF_8);
        }

        public JsonElement json() {
            return JsonParser.parseString(text());
        }

        /** A field of a form-encoded body. */
        public String form(String name) {
            HttpUrl parsed = HttpUrl.parse("http://form/?" + text());
            return parsed == null ? null : parsed.queryParameter(name);
        }

        public String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }

        public String group(int i) {
            return HttpUrl.parse("http://p/").newBuilder().addEncodedPathSegment(path.group(i)).build().pathSegments().get(0);
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean open;
        final Handler handler;

        Route(String method, String path, boolean open, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path);
            this.open = open;
            this.handler = handler;
        }
    }

    private final MockWebServer http = new MockWebServer();
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Account> accountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Account> accountsByPhone = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final List<Meter> meters = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile long clockOffset;
    /** The shared user id of the family an account belongs to, or null; the photos routes, which keep the families, set it. */
    java.util.function.Function<Account, Long> familyUserId = account -> null;
    private final AtomicLong ids = new AtomicLong(1000);

    public CloudServer() {
        http.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }

            /** Like a web server, answers "Expect: 100-continue" with 100 Continue before the body. */
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.EXPECT_CONTINUE);
            }
        });
        AccountRoutes.register(this);
        ContactsRoutes.register(this);
        PhotosRoutes.register(this);
        // The cleaner's photos folder before the files tree's metadata.
        CleanerRoutes.register(this);
        FilesRoutes.register(this);
        EventsRoutes.register(this);
    }

    /** Adds a route; the path is a regular expression on the request's path (no query), from the first slash. */
    public CloudServer route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
        return this;
    }

    /** A route that needs no token. */
    public CloudServer openRoute(String method, String path, Handler handler) {
        routes.add(new Route(method, path, true, handler));
        return this;
    }

    public CloudServer start(int port) throws IOException {
        http.start(InetAddress.getLoopbackAddress(), port);
        return this;
    }

    private static CloudServer shared;

    /** The one server of a test process: the app's cores keep the base URL they were first prepared with. */
    public static synchronized CloudServer shared() throws IOException {
        if (shared == null) shared = new CloudServer().start(0);
        return shared;
    }

    public void shutdown() throws IOException {
        http.shutdown();
    }

    /** The base URL the app is pointed at, ending in a slash. */
    public String baseUrl() {
        return http.url("/").toString();
    }

    public long newId() {
        return ids.incrementAndGet();
    }

    /** The server's time in ms: the system clock moved by advanceClock. */
    public long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Moves the server's clock forward, e.g. past a code's or a link's expiry. */
    public void advanceClock(long millis) {
        clockOffset += millis;
    }

    /** The account of a phone number, made on first sight. */
    public synchronized Account account(String phone) {
        return accountsByPhone.computeIfAbsent(phone, p -> {
            Account account = new Account(newId(), p);
            account.created = now();
            return account;
        });
    }

    /** The account of an id, or null. */
    public Account account(long id) {
        for (Account account : accountsByPhone.values()) if (account.id == id) return account;
        return null;
    }

    /** A new token for the account. */
    public String issueToken(Account account) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        accountsByToken.put(token, account);
        return token;
    }

    /** A new token for the account that is refused after the given time (ms). */
    public String issueToken(Account account, long expires) {
        String token = issueToken(account);
        tokenExpiry.put(token, expires);
        return token;
    }

    public Account accountOf(String token) {
        if (token == null || now() > tokenExpiry.getOrDefault(token, Long.MAX_VALUE)) return null;
        return accountsByToken.get(token);
    }

    /** Adds an area's count of stored bytes and files to the accounts' storage use. */
    public CloudServer meter(Meter meter) {
        meters.add(meter);
        return this;
    }

    /** The account's stored {bytes, files} per file type, as the areas count them. */
    public Map<String, long[]> storage(Account account) {
        Map<String, long[]> byType = new LinkedHashMap<>();
        for (Meter meter : meters) meter.measure(account, byType);
        return byType;
    }

    /** The account's stored bytes in all areas, measured against its quota. */
    public long storageUsed(Account account) {
        long used = 0;
        for (long[] sizeAndCount : storage(account).values()) used += sizeAndCount[0];
        return used;
    }

    public static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json")
                .setBody(body instanceof String ? (String) body : GSON.toJson(body));
    }

    public static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        Account account = accountOf(request.getHeader("Mountbit-Auth"));
        if (account != null) account.lastActivity = now();
        try {
            for (Route route : routes) {
                Matcher m = route.path.matcher(path);
                if (!route.method.equals(request.getMethod()) || !m.matches()) continue;
                if (!route.open && account == null) return json(401, map("error", "Unauthorized"));
                MockResponse response = route.handler.handle(new Call(this, request, m, account));
                if (response != null) return response;
            }
            return json(404, map("error", "NotFound", "path", path));
        } catch (Exception e) {
            e.printStackTrace();
            return json(500, map("error", String.valueOf(e)));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("cloud.port", String.valueOf(DEFAULT_PORT)));
        CloudServer server = new CloudServer().start(port);
        System.out.println("Cloud server stand-in listening on " + server.baseUrl());
        Thread.currentThread().join();
    }
}
