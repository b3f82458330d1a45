/*
 * Stand-in for the cloud server's account calls (part of CloudServer): sign-in by phone and one-time
 * code (the code is printed on the console in place of the SMS), the profile, the user info, the
 * push-token registration, the version info, and the subscriptions setting with its page, which
 * tells that nothing is paid.
 */
package cloudstub;

import static cloudstub.CloudServer.json;
import static cloudstub.CloudServer.map;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

final class AccountRoutes {

    /** Codes a phone may request within CODE_WINDOW. */
    static final int CODE_REQUESTS = 5;
    static final long CODE_WINDOW = 10 * 60_000L;
    static final long CODE_LIFETIME = 5 * 60_000L;
    /** Wrong codes after which the code is locked until a new one is requested. */
    static final int CODE_ATTEMPTS = 3;
    static final long DAY = 24 * 3600_000L;
    static final Pattern PHONE = Pattern.compile("\\+?\\d{8,15}");
    static final String[] PLATFORMS = {"android:fcm", "android:hpk"};

    private static final class Pending {
        final String code;
        final long expires;
        int failures;

        Pending(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private final CloudServer server;
    private final Map<String, Pending> codes = new HashMap<>();
    private final Map<String, Deque<Long>> requests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AccountRoutes(CloudServer server) {
        this.server = server;
    }

    static void register(CloudServer server) {
        AccountRoutes routes = new AccountRoutes(server);
        server.openRoute("POST", "/api/2/accounts/cloudmax_request_code/?", routes::requestCode)
                .openRoute("POST", "/api/2/accounts/cloudmax_confirm/?", routes::confirm)
                .route("GET", "/api/2/accounts/get/?", routes::profile)
                .route("GET", "/api/2/users/(\\d+)/?", routes::user)
                .route("PUT", "/api/2/users/(\\d+)/auth_tokens/([^/]+)/push/?", routes::registerPush)
                .route("GET", "/api/2/settings/subscriptions/?", routes::subscriptionsSetting)
                .openRoute("GET", "/api/2/client/version/android/?", routes::versionInfo)
                .openRoute("GET", "/subscriptions/?", routes::subscriptionsPage);
    }

    /** "+" and the digits of a well-formed phone number, or null. */
    static String phone(String raw) {
        if (raw == null) return null;
        String phone = raw.trim();
        if (!PHONE.matcher(phone).matches()) return null;
        return phone.startsWith("+") ? phone : "+" + phone;
    }

    private static MockResponse error(int code, String name) {
        return json(code, map("code", name));
    }

    private synchronized MockResponse requestCode(CloudServer.Call call) {
        String phone = phone(call.form("phone"));
        if (phone == null) return error(404, "InvalidPhone");
        long now = server.now();
        Deque<Long> times = requests.computeIfAbsent(phone, p -> new ArrayDeque<>());
        while (!times.isEmpty() && times.peekFirst() <= now - CODE_WINDOW) times.removeFirst();
        if (times.size() >= CODE_REQUESTS) return error(401, "TooManyRequests");
        times.addLast(now);
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, new Pending(code, now + CODE_LIFETIME));
        System.out.println("SMS to " + phone + ": your sign-in code is " + code);
        return json(200, map("phone", phone, "expires", now + CODE_LIFETIME));
    }

    private synchronized MockResponse confirm(CloudServer.Call call) {
        String phone = phone(call.form("phone"));
        Pending pending = phone == null ? null : codes.get(phone);
        if (pending == null) return error(401, "Unauthorized");
        long now = server.now();
        if (pending.failures >= CODE_ATTEMPTS) return error(401, "IncorrectAttemptsLocked");
        if (now > pending.expires) return error(401, "CodeHasExpired");
        if (!pending.code.equals(call.form("code"))) {
            pending.failures++;
            return error(401, pending.failures >= CODE_ATTEMPTS ? "IncorrectAttemptsLocked" : "Unauthorized");
        }
        codes.remove(phone);
        CloudServer.Account account = server.account(phone);
        account.lastLogin = now;
        long expires = now + ("true".equals(call.form("permanent_auth")) ? 365 * DAY : DAY);
        String token = server.issueToken(account, expires);
        String device = call.form("device_description");
        return json(200, map("token", token, "device_description", device == null ? "" : device,
                "created", now, "expires", expires, "id", String.valueOf(server.newId()),
                "userid", account.id, "user_eid", account.id, "login", account.phone, "name", account.phone,
                "offer_url", server.baseUrl() + "subscriptions/"));
    }

    private MockResponse profile(CloudServer.Call call) {
        CloudServer.Account account = call.account;
        Map<String, Long> sizes = new LinkedHashMap<>();
        Map<String, Long> counts = new LinkedHashMap<>();
        long used = 0;
        for (Map.Entry<String, long[]> type : server.storage(account).entrySet()) {
            sizes.put(type.getKey(), type.getValue()[0]);
            counts.put(type.getKey(), type.getValue()[1]);
            used += type.getValue()[0];
        }
        return json(200, map("userid", account.id, "login", account.phone, "name", account.phone,
                "quota_size", account.quota, "storage_size", used, "balance", 0,
                "family_user_id", server.familyUserId.apply(account),
                "features", map("billing", false),
                "storage_stat", map("file_types_size", sizes, "file_types_count", counts)));
    }

    private MockResponse user(CloudServer.Call call) {
        CloudServer.Account account = call.account;
        if (Long.parseLong(call.group(1)) != account.id) return error(403, "PermissionDenied");
        return json(200, map("id", account.id, "name", account.phone, "role", "user",
                "created", account.created, "updated", account.created,
                "lang", account.data.getOrDefault("lang", "en"), "timezone", "UTC", "region", "",
                "is_active", true, "last_login", account.lastLogin, "last_activity", account.lastActivity,
                "deleted", 0, "content_deleted", 0, "tenant_id", 1,
                "quota_size", account.quota, "storage_size", server.storageUsed(account)));
    }

    @SuppressWarnings("unchecked")
    private MockResponse registerPush(CloudServer.Call call) {
        CloudServer.Account account = call.account;
        String authToken = call.group(2);
        if (Long.parseLong(call.group(1)) != account.id) return error(403, "PermissionDenied");
        CloudServer.Account owner = server.accountOf(authToken);
        if (owner == null) return error(404, "NotFound");
        if (owner != account) return error(403, "PermissionDenied");
        String platform = call.form("platform");
        String pushToken = call.form("push_token");
        if (!Arrays.asList(PLATFORMS).contains(platform)) return error(400, "InvalidPlatform");
        if (pushToken == null || pushToken.isEmpty()) return error(400, "InvalidPushToken");
        String localization = call.form("localization");
        if (localization != null) account.data.put("lang", localization);
        Map<String, Object> registration = map("auth_token", authToken, "platform", platform, "push_token", pushToken,
                "localization", localization, "device_description", call.form("device_description"),
                "link_with", call.form("link_with"), "updated", server.now());
        ((Map<String, Object>) account.data.computeIfAbsent("push_tokens", k -> new java.util.concurrent.ConcurrentHashMap<>()))
                .put(authToken, registration);
        return json(200, registration);
    }

    private MockResponse subscriptionsSetting(CloudServer.Call call) {
        return json(200, map("key", "subscriptions", "value", map("isEnabled", true,
                "url", server.baseUrl() + "subscriptions/", "anchor", new String[0],
                "GET", new String[]{"token", "lang", "timestamp"}, "blacklist", new String[0])));
    }

    /** The lowest app version the server serves, set by -Dcloud.min_version. */
    private MockResponse versionInfo(CloudServer.Call call) {
        return json(200, map("version", map("platform", "android", "version", System.getProperty("cloud.min_version", "0.0.0"))));
    }

    /** The subscriptions page the app shows in a web view: the account's plan, which is never a paid one here. */
    private MockResponse subscriptionsPage(CloudServer.Call call) {
        CloudServer.Account account = server.accountOf(call.query("token"));
        if (account == null) return page(401, "<p>Sign in to see your subscriptions.</p>");
        long used = server.storageUsed(account);
        return page(200, "<p>Account " + account.phone + "</p>"
                + "<p>Plan: free. No paid subscription is active, and none can be bought here.</p>"
                + "<p>Storage: " + gib(used) + " of " + gib(account.quota) + " used.</p>");
    }

    private static String gib(long bytes) {
        return String.format("%.2f GB", bytes / (double) (1L << 30));
    }

    private static MockResponse page(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><title>Subscriptions</title></head><body><h1>Subscriptions</h1>"
                        + body + "</body></html>");
    }
}
