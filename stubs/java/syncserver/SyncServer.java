package syncserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the maker's sync cloud, which is not part of this project: a small HTTP server on
 * a loopback port that takes the app's bulk sync request (BulkApiAdapter) and keeps the items in
 * memory. Per set, an item with an "id" replaces the stored one; one without gets a new id. It
 * answers, per set, the ids of the items in the order they came, and removes the ids listed under
 * "deleted". Sign-in is not checked beyond a token being sent.
 * Run: java -cp ... syncserver.SyncServer [port]; then set the app's sync_server_url to
 * http://127.0.0.1:port and sync_token to any text.
 */
public class SyncServer {
    private final HttpServer mServer;
    private final AtomicLong mNextId = new AtomicLong(1000);
    private final Map<String, Map<Long, JsonObject>> mSets = new HashMap<>();
    private JsonObject mLastRequest;

    public SyncServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/sync/bulk/", this::handleBulk);
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Sync server at " + server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized JsonObject getLastRequest() {
        return mLastRequest;
    }

    /**
     * The items stored in a set, by id.
     */
    public synchronized Map<Long, JsonObject> getSet(String name) {
        return mSets.computeIfAbsent(name, k -> new HashMap<>());
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handleBulk(HttpExchange exchange) throws IOException {
        int code = HttpURLConnection.HTTP_OK;
        JsonObject response = new JsonObject();
        if (!"POST".equals(exchange.getRequestMethod()) || exchange.getRequestHeaders().getFirst("Authorization") == null) {
            code = HttpURLConnection.HTTP_UNAUTHORIZED;
        } else {
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                response = store(JsonParser.parseReader(in).getAsJsonObject());
            } catch (RuntimeException e) {
                code = HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject store(JsonObject request) {
        mLastRequest = request;
        JsonObject response = new JsonObject();
        JsonObject deleted = request.has("deleted") ? request.getAsJsonObject("deleted") : new JsonObject();
        for (Map.Entry<String, JsonElement> set : deleted.entrySet()) {
            for (JsonElement id : set.getValue().getAsJsonArray()) {
                getSet(set.getKey()).remove(id.getAsLong());
            }
        }
        for (Map.Entry<String, JsonElement> set : request.entrySet()) {
            if (!set.getValue().isJsonArray()) {
                continue;
            }
            JsonArray ids = new JsonArray();
            for (JsonElement element : set.getValue().getAsJsonArray()) {
                JsonObject item = element.getAsJsonObject();
                long id = item.has("id") && !item.get("id").isJsonNull() && item.get("id").getAsLong() > 0
                        ? item.get("id").getAsLong() : mNextId.getAndIncrement();
                getSet(set.getKey()).put(id, item);
                ids.add(id);
            }
            response.add(set.getKey(), ids);
        }
        return response;
    }
}
