/*
 * Stand-in for the cloud's contact books (part of the cloud server stand-in): books per account,
 * their cards with version/created/updated/deleted, the updates that merge a device's export into
 * its book ("intersect": the book becomes the sent cards, the rest are marked deleted; "union":
 * the sent cards plus the live cards of the named books), the update polling and the book's data
 * link (a pre-signed link that needs no token) serving the cards file.
 */
package cloudstub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.mockwebserver.MockResponse;

/**
 * Registers six routes on the server, five of which check that the user id in the path is the
 * caller's and answer 403 otherwise, while the data route needs no token and is matched only
 * through the random key kept in dataLinks. An account's books live in its data map under
 * "contacts.books", and the handlers lock on the account while they read or change them. Cards are
 * keyed by a SHA-1 of their JSON without the "id" field, so identical content sent twice maps to
 * one card. postUpdate changes the book before it answers: it stores the update record as done and
 * returns a copy marked pending, so later polls through getUpdate read the stored record. Book
 * creation and update bodies are unpacked from gzip when the Content-Encoding header says so.
 */
public final class ContactsRoutes {

    private static final String BOOKS = "/api/3/users/([^/]+)/contacts/books";
    private static final Pattern BOOK_HREF = Pattern.compile("/api/3/users/([^/]+)/contacts/books/([^/?]+)");

    static final class Card {
        int version = 1;
        String created;
        String updated;
        String deleted;
        JsonObject card;
    }

    static final class Book {
        String id;
        String name;
        String created;
        String updated;
        String cardsUpdated;
        final String dataKey = UUID.randomUUID().toString().replace("-", "");
        final Map<String, Card> cards = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> updates = new LinkedHashMap<>();
    }

    /** Data link key -> the book and the account that owns it. */
    private final Map<String, Object[]> dataLinks = new java.util.concurrent.ConcurrentHashMap<>();

    private ContactsRoutes() {
    }

    public static void register(CloudServer server) {
        ContactsRoutes routes = new ContactsRoutes();
        server.route("GET", BOOKS, routes::listBooks);
        server.route("POST", BOOKS + "/", routes::createBook);
        server.route("GET", BOOKS + "/([^/]+)", routes::getBook);
        server.route("POST", BOOKS + "/([^/]+)/updates/", routes::postUpdate);
        server.route("GET", BOOKS + "/([^/]+)/updates/([^/]+)/", routes::getUpdate);
        server.openRoute("GET", BOOKS + "/([^/]+)/data", routes::getData);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Book> books(CloudServer.Account account) {
        return (Map<String, Book>) account.data.computeIfAbsent("contacts.books", k -> new LinkedHashMap<String, Book>());
    }

    private static boolean ownPath(CloudServer.Call call) {
        return call.group(1).equals(String.valueOf(call.account.id));
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    private MockResponse listBooks(CloudServer.Call call) {
        if (!ownPath(call)) return CloudServer.status(403);
        int offset = call.query("offset") == null ? 0 : Integer.parseInt(call.query("offset"));
        int limit = call.query("limit") == null ? 100 : Integer.parseInt(call.query("limit"));
        synchronized (call.account) {
            List<Book> all = new ArrayList<>(books(call.account).values());
            List<Object> page = new ArrayList<>();
            for (int i = offset; i < Math.min(all.size(), offset + limit); i++) page.add(bookJson(call, all.get(i)));
            Map<String, Object> links = CloudServer.map("self", CloudServer.map("href", call.request.getPath()));
            if (offset + limit < all.size()) {
                links.put("next", CloudServer.map("href", BOOKS.replace("([^/]+)", call.group(1)) + "?offset=" + (offset + limit) + "&limit=" + limit));
            }
            return CloudServer.json(200, CloudServer.map("_embedded", CloudServer.map("books", page), "_links", links));
        }
    }

    private MockResponse createBook(CloudServer.Call call) throws IOException {
        if (!ownPath(call)) return CloudServer.status(403);
        JsonObject body = JsonParser.parseString(text(call)).getAsJsonObject();
        String id = body.get("book_id").getAsString();
        synchronized (call.account) {
            Map<String, Book> books = books(call.account);
            if (books.containsKey(id)) return CloudServer.json(409, CloudServer.map("error", "BookExists"));
            Book book = new Book();
            book.id = id;
            book.name = body.has("name") ? body.get("name").getAsString() : id;
            book.created = now();
            book.updated = book.created;
            books.put(id, book);
            dataLinks.put(book.dataKey, new Object[]{book, call.account});
            return CloudServer.json(201, bookJson(call, book));
        }
    }

    private MockResponse getBook(CloudServer.Call call) {
        if (!ownPath(call)) return CloudServer.status(403);
        synchronized (call.account) {
            Book book = books(call.account).get(call.group(2));
            return book == null ? CloudServer.json(404, CloudServer.map("error", "BookNotFound")) : CloudServer.json(200, bookJson(call, book));
        }
    }

    /** Applies the sent export to the book at once; the update reads as done from its first poll. */
    private MockResponse postUpdate(CloudServer.Call call) throws Exception {
        if (!ownPath(call)) return CloudServer.status(403);
        JsonObject body = JsonParser.parseString(text(call)).getAsJsonObject();
        String mode = body.get("mode").getAsString();
        synchronized (call.account) {
            Book book = books(call.account).get(call.group(2));
            if (book == null) return CloudServer.json(404, CloudServer.map("error", "BookNotFound"));
            String time = now();
            Map<String, JsonObject> sent = new LinkedHashMap<>();
            for (JsonElement card : body.getAsJsonArray("cards")) sent.put(hash(card.getAsJsonObject()), card.getAsJsonObject());
            int status = 200;
            String code = "ok";
            if ("intersect".equals(mode)) {
                for (Map.Entry<String, Card> e : book.cards.entrySet()) {
                    Card card = e.getValue();
                    if (card.deleted == null && !sent.containsKey(e.getKey())) touch(card, time).deleted = time;
                }
                for (Map.Entry<String, JsonObject> e : sent.entrySet()) put(book, e.getKey(), e.getValue(), time, time);
            } else if ("union".equals(mode)) {
                // The device's own cards are stamped with this update's time: they are on the device already.
                for (Map.Entry<String, JsonObject> e : sent.entrySet()) put(book, e.getKey(), e.getValue(), time, time).created = time;
                for (JsonElement href : body.getAsJsonArray("books")) {
                    Matcher m = BOOK_HREF.matcher(href.getAsString());
                    Book source = m.find() && m.group(1).equals(String.valueOf(call.account.id)) ? books(call.account).get(m.group(2)) : null;
                    if (source == null) {
                        status = 404;
                        code = "BookNotFound";
                        continue;
                    }
                    for (Map.Entry<String, Card> e : new ArrayList<>(source.cards.entrySet())) {
                        if (e.getValue().deleted == null) put(book, e.getKey(), e.getValue().card, e.getValue().created, time);
                    }
                }
            } else {
                status = 400;
                code = "UnknownMode";
            }
            if (status == 200) {
                book.updated = time;
                book.cardsUpdated = time;
            }
            String updateId = String.valueOf(call.server.newId());
            Map<String, Object> update = CloudServer.map("state", "done", "created", time, "updated", time,
                    "result", CloudServer.map("status", status, "code", code),
                    "_links", CloudServer.map("self", CloudServer.map("href", bookPath(call, book) + "/updates/" + updateId + "/")));
            book.updates.put(updateId, update);
            Map<String, Object> answer = new LinkedHashMap<>(update);
            answer.put("state", "pending");
            return CloudServer.json(201, answer);
        }
    }

    private MockResponse getUpdate(CloudServer.Call call) {
        if (!ownPath(call)) return CloudServer.status(403);
        synchronized (call.account) {
            Book book = books(call.account).get(call.group(2));
            Map<String, Object> update = book == null ? null : book.updates.get(call.group(3));
            return update == null ? CloudServer.json(404, CloudServer.map("error", "UpdateNotFound")) : CloudServer.json(200, update);
        }
    }

    /** The cards file: [[hash, {version, created, updated, deleted, card}], ...]. Open, checked by its key. */
    private MockResponse getData(CloudServer.Call call) {
        Object[] link = call.query("key") == null ? null : dataLinks.get(call.query("key"));
        if (link == null || !((Book) link[0]).id.equals(call.group(2))) return CloudServer.status(404);
        synchronized (link[1]) {
            Book book = (Book) link[0];
            JsonArray file = new JsonArray();
            for (Map.Entry<String, Card> e : book.cards.entrySet()) {
                Card card = e.getValue();
                JsonObject entry = new JsonObject();
                entry.addProperty("version", card.version);
                entry.addProperty("created", card.created);
                entry.addProperty("updated", card.updated);
                entry.add("deleted", card.deleted == null ? null : new com.google.gson.JsonPrimitive(card.deleted));
                entry.add("card", card.card);
                JsonArray pair = new JsonArray();
                pair.add(e.getKey());
                pair.add(entry);
                file.add(pair);
            }
            return new MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json")
                    .setBody(CloudServer.GSON.toJson(file));
        }
    }

    /** Adds the card, or brings a deleted one back; a live card stays as it is. */
    private static Card put(Book book, String hash, JsonObject json, String created, String time) {
        Card card = book.cards.get(hash);
        if (card == null) {
            card = new Card();
            card.created = created;
            card.updated = time;
            card.card = json;
            book.cards.put(hash, card);
        } else if (card.deleted != null) {
            touch(card, time).deleted = null;
        }
        return card;
    }

    private static Card touch(Card card, String time) {
        card.version++;
        card.updated = time;
        return card;
    }

    /** A card's identity: its content, less the device's own row id. */
    static String hash(JsonObject card) throws Exception {
        JsonObject content = card.deepCopy();
        content.remove("id");
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(CloudServer.GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static String bookPath(CloudServer.Call call, Book book) {
        return BOOKS.replace("([^/]+)", String.valueOf(call.account.id)) + "/" + book.id;
    }

    private Map<String, Object> bookJson(CloudServer.Call call, Book book) {
        int live = 0;
        for (Card card : book.cards.values()) if (card.deleted == null) live++;
        String self = bookPath(call, book);
        Map<String, Object> links = CloudServer.map(
                "self", CloudServer.map("href", self),
                "data", CloudServer.map("href", call.server.baseUrl() + self.substring(1) + "/data?key=" + book.dataKey),
                "updates", CloudServer.map("href", self + "/updates/"),
                "uncompleted_updates", CloudServer.map("href", self + "/updates/?state=pending"));
        return CloudServer.map("book_id", book.id, "name", book.name, "created", book.created, "updated", book.updated,
                "cards_updated", book.cardsUpdated, "cards_count", live, "cards_deleted_count", book.cards.size() - live,
                "_links", links);
    }

    /** The body as text, unpacked when the app sent it gzipped. */
    private static String text(CloudServer.Call call) throws IOException {
        if (!"gzip".equalsIgnoreCase(call.request.getHeader("Content-Encoding"))) return call.text();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(call.body()))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
