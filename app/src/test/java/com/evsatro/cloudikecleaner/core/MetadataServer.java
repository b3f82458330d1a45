package com.evsatro.cloudikecleaner.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Test side of the cleaner's server: answers GET api/2/metadata/{path}?offset=N&limit=M with pages
 * of the backed-up files put in it (pageSize a page at most) to the token it was given, 401 to any
 * other. When deferred, a page comes as 202 + Location (with a JSON body, as the service's replies
 * all have) and is served on that poll URL (so is the failure, when set). Until
 * release counts down, every request waits (arrived tells it came).
 */
class MetadataServer extends Dispatcher {
    final MockWebServer web = new MockWebServer();
    private final String token;
    private final List<String> entries = new ArrayList<>();
    int pageSize = 2000;
    boolean deferred;
    MockResponse failure;
    final CountDownLatch arrived = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(0);

    MetadataServer(String token) throws IOException {
        this.token = token;
        web.setDispatcher(this);
        web.start();
    }

    String baseUrl() {
        return web.url("/").toString();
    }

    /** Lists the file as backed up from this device with this checksum, size and time. */
    void add(File file, String checksum, long bytes, long modified) {
        entries.add(String.format(Locale.ROOT, "{\"bytes\":%d,\"checksum\":\"%s\",\"client_data\":"
                + "{\"device_reference\":\"%s\",\"modified\":%d}}", bytes, checksum, file.getPath(), modified));
    }

    void add(File file, String checksum) {
        add(file, checksum, file.length(), file.lastModified());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        arrived.countDown();
        release.await();
        HttpUrl url = request.getRequestUrl();
        if (url.pathSegments().get(0).equals("poll")) {
            return failure != null ? failure : page(Integer.parseInt(url.pathSegments().get(1)), Integer.parseInt(url.pathSegments().get(2)));
        }
        if (!token.equals(request.getHeader("Mountbit-Auth"))) {
            return new MockResponse().setResponseCode(401).setBody("{\"error\":\"unauthorized\"}");
        }
        if (failure != null && !deferred) {
            return failure;
        }
        int offset = Integer.parseInt(url.queryParameter("offset"));
        int limit = Integer.parseInt(url.queryParameter("limit"));
        return deferred ? new MockResponse().setResponseCode(202).setHeader("Location", "/poll/" + offset + "/" + limit)
                .setHeader("Content-Type", "application/json").setBody("{}") : page(offset, limit);
    }

    private MockResponse page(int offset, int limit) {
        int end = Math.min(entries.size(), offset + Math.min(limit, pageSize));
        return new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"content\":["
                + String.join(",", entries.subList(offset, end)) + "],\"is_last_page\":" + (end == entries.size()) + "}");
    }
}
