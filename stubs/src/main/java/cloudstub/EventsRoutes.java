/*
 * Stand-in for the cloud server's live events socket (part of CloudServer): GET /subscribe/ with the
 * token, the event groups and the time of the last disconnect upgrades to a web socket. The socket
 * first sends the events of the asked groups published since that time, then a storage_info event
 * with the account's quota and use, then each event as it is published. Routes publish with
 * EventsRoutes.publish.
 */
package cloudstub;

import static cloudstub.CloudServer.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

public final class EventsRoutes {

    private static final class Subscriber {
        final WebSocket socket;
        final List<String> groups;

        Subscriber(WebSocket socket, List<String> groups) {
            this.socket = socket;
            this.groups = groups;
        }
    }

    /** Per server and account: published events and open sockets. */
    private static final Map<CloudServer.Account, List<Map<String, Object>>> events = new ConcurrentHashMap<>();
    private static final Map<CloudServer.Account, List<Subscriber>> subscribers = new ConcurrentHashMap<>();

    private EventsRoutes() {
    }

    static void register(CloudServer server) {
        server.openRoute("GET", "/subscribe/", call -> {
            CloudServer.Account account = server.accountOf(call.query("token"));
            if (account == null) return CloudServer.status(401);
            List<String> groups = call.request.getRequestUrl().queryParameterValues("event_groups");
            String since = call.query("timestamp");
            long from = since == null ? server.now() : Long.parseLong(since);
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket socket, Response response) {
                    List<Map<String, Object>> backlog = new ArrayList<>();
                    for (Map<String, Object> event : events.getOrDefault(account, Collections.emptyList())) {
                        if ((long) event.get("timestamp") > from && groups.contains(event.get("group"))) backlog.add(event);
                    }
                    if (groups.contains("fs")) {
                        backlog.add(map("group", "fs", "type", "storage_info", "timestamp", server.now(),
                                "quota_size", account.quota, "home_storage_size", server.storageUsed(account)));
                    }
                    socket.send(CloudServer.GSON.toJson(backlog));
                    subscribers.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(new Subscriber(socket, groups));
                }

                @Override
                public void onClosing(WebSocket socket, int code, String reason) {
                    socket.close(code, reason);
                    drop(account, socket);
                }

                @Override
                public void onFailure(WebSocket socket, Throwable t, Response response) {
                    drop(account, socket);
                }
            });
        });
    }

    private static void drop(CloudServer.Account account, WebSocket socket) {
        List<Subscriber> open = subscribers.get(account);
        if (open != null) open.removeIf(s -> s.socket == socket);
    }

    /**
     * Records an event of the account (e.g. group "family", type "family_user_joined", with its
     * fields) and sends it, as a one-event array, to the account's sockets that asked for its group.
     */
    public static void publish(CloudServer server, CloudServer.Account account, String group, String type, Object... fields) {
        Map<String, Object> event = map(fields);
        event.put("group", group);
        event.put("type", type);
        event.put("timestamp", server.now());
        events.computeIfAbsent(account, a -> new CopyOnWriteArrayList<>()).add(event);
        String frame = CloudServer.GSON.toJson(Collections.singletonList(event));
        for (Subscriber s : subscribers.getOrDefault(account, Collections.emptyList())) {
            if (s.groups.contains(group)) s.socket.send(frame);
        }
    }
}
