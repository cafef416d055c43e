/*
 * Reads every unsynced row of fifteen tables into one JSON request, posts it with a token header,
 * and then writes the server's answer back in one transaction. The whole request is built before
 * any network call, and the database changes only after a 200 response has been parsed, so a
 * failed post leaves every status as it was. Items are matched to the answer by position: the
 * local ids kept while building the request line up with the id arrays the server returns.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.database.models.BaseDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkLocal;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulkRemote;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulkRemote;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One bulk sync with the sync server. The request holds, per set, every row changed here (status
 * 1), and under "deleted" the server ids of the rows deleted here (status 2). The server answers,
 * per set, the server ids of the items in the order they were sent; they are stored and the rows
 * marked synced, and the deleted rows go.
 */
public class BulkApiAdapter {

    /**
     * Makes the bulk item of a stored row.
     */
    public interface BulkItemCreator<B, M> {
        /**
         * The rule and snippet creators turn a row's model into the shape Gson serializes for a
         * row the server already has.
         */
        B createItem(M dbModel);
    }

    /**
     * Appended directly to the base URL, so a base of X gives X/sync/bulk/.
     */
    public static final String BULK_PATH = "/sync/bulk/";

    /** Set names and their tables. */
    private static final String[][] SETS = {
            {"host_set", "hosts"}, {"group_set", "groups"}, {"sshconfig_set", "ssh_config"},
            {"telnetconfig_set", "telnet_config"}, {"identity_set", "identity"}, {"sshkey_set", "ssh_key"},
            {"proxy_set", "proxy"}, {"snippet_set", "snippet"}, {"snippethost_set", "snippet_host"},
            {"tag_set", "tags"}, {"taghost_set", "tag_host"}, {"pf_rule_set", "port_forwarding"},
            {"port_knocking_set", "port_knockings"}, {"chainhost_set", "chain_hosts"},
            {"history_set", "last_connections"},
    };

    private final Gson mGson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final SQLiteDatabase mDatabase;
    private final String mBaseUrl;
    private final String mToken;

    public BulkApiAdapter(SQLiteDatabase database, String baseUrl, String token) {
        mDatabase = database;
        mBaseUrl = baseUrl;
        mToken = token;
    }

    /**
     * @param settings the changed terminal settings to send, or null
     */
    public void sync(JsonElement settings) throws IOException {
        JsonObject request = new JsonObject();
        JsonObject deleted = new JsonObject();
        // One list per set in SETS order, holding the local _id of each item sent in the order it
        // was added; index i matches SETS[i], and index j matches the j-th server id in the
        // response.
        List<List<Long>> sentIds = new ArrayList<>();
        for (String[] set : SETS) {
            JsonArray items = new JsonArray();
            JsonArray deletedIds = new JsonArray();
            List<Long> ids = new ArrayList<>();
            // Selects rows that are to sync or deleted, in ascending _id, and try-with-resources
            // closes the cursor even when createItem throws.
            try (Cursor cursor = mDatabase.query(set[1], null, "status!=?",
                    new String[]{String.valueOf(BaseDBModel.STATUS_SYNCED)}, null, null, "_id")) {
                while (cursor.moveToNext()) {
                    long serverId = cursor.getLong(cursor.getColumnIndexOrThrow("id_on_server"));
                    // A deleted row sends only its server id and gets no entry in ids, so no id
                    // comes back for it.
                    if (cursor.getInt(cursor.getColumnIndexOrThrow("status")) == BaseDBModel.STATUS_DELETED) {
                        deletedIds.add(serverId);
                        continue;
                    }
                    JsonObject item = createItem(set[1], cursor).getAsJsonObject();
                    // A bulk model or a column that already supplies "id" keeps it; otherwise a
                    // row with a server id other than -1 gets one, and a new row goes without.
                    if (!item.has("id") && serverId != -1) {
                        item.addProperty("id", serverId);
                    }
                    items.add(item);
                    ids.add(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
                }
            }
            // Every set appears even when empty, as an empty array here and under "deleted".
            request.add(set[0], items);
            deleted.add(set[0], deletedIds);
            sentIds.add(ids);
        }
        request.add("deleted", deleted);
        if (settings != null) {
            request.add("settings", settings);
        }

        // An I/O error, a non-200 status or a body that is not a JSON object throws here, before
        // the database is touched.
        JsonObject response = post(request);
        // If anything in the loop throws, for example a set missing from the response or fewer ids
        // than were sent, endTransaction runs without setTransactionSuccessful and every write is
        // rolled back.
        mDatabase.beginTransaction();
        try {
            for (int i = 0; i < SETS.length; i++) {
                JsonArray serverIds = response.getAsJsonArray(SETS[i][0]);
                List<Long> ids = sentIds.get(i);
                for (int j = 0; j < ids.size(); j++) {
                    ContentValues values = new ContentValues();
                    // If host rows 4 and 9 were sent and the response has "host_set":[101,102],
                    // row 4 gets 101 and row 9 gets 102, both marked synced.
                    values.put("id_on_server", serverIds.get(j).getAsLong());
                    values.put("status", BaseDBModel.STATUS_SYNCED);
                    mDatabase.update(SETS[i][1], values, "_id=?", new String[]{String.valueOf(ids.get(j))});
                }
                // Rows marked deleted were sent under "deleted" and go here, after the server has
                // answered 200.
                mDatabase.delete(SETS[i][1], "status=?", new String[]{String.valueOf(BaseDBModel.STATUS_DELETED)});
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Rules, port knockings and snippets go as their bulk models; other rows as their columns,
     * the local id as "local_id" and the server id as "id".
     */
    private JsonElement createItem(String table, Cursor cursor) {
        switch (table) {
            case "port_forwarding":
                RuleDBModel rule = new RuleDBModel(cursor);
                // A rule with server id -1 takes the local bulk shape; any other rule takes the
                // remote one.
                return mGson.toJsonTree((rule.getIdOnServer() == -1 ? RuleBulkLocal.BULK_CREATOR
                        : RuleBulkRemote.BULK_CREATOR).createItem(rule));
            case "port_knockings":
                // A column index, not a value; a null host is passed as null, and this Gson does
                // not serialize nulls, so the key is left out.
                int hostId = cursor.getColumnIndexOrThrow("host_id");
                return mGson.toJsonTree(new PortKnockingBulk(cursor.getString(cursor.getColumnIndexOrThrow("expression")),
                        cursor.getString(cursor.getColumnIndexOrThrow("title")),
                        cursor.isNull(hostId) ? null : cursor.getLong(hostId),
                        cursor.getString(cursor.getColumnIndexOrThrow("updated_at"))));
            case "snippet":
                SnippetDBModel snippet = new SnippetDBModel(cursor);
                // Like rules: a snippet with server id -1 is sent as a new SnippetBulk, any other
                // snippet in the remote shape.
                return mGson.toJsonTree(snippet.getIdOnServer() == -1
                        ? new SnippetBulk(snippet.getTitle(), snippet.getExpression(),
                        snippet.getCloseAfterRunDefault(), snippet.getUpdatedAtTime())
                        : SnippetBulkRemote.BULK_CREATOR.createItem(snippet));
            default:
                JsonObject item = new JsonObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String name = cursor.getColumnName(i);
                    // status and id_on_server stay local, and the server id is added later as
                    // "id"; a null column gives no key at all.
                    if (name.equals("status") || name.equals("id_on_server") || cursor.isNull(i)) {
                        continue;
                    }
                    // A row with _id 7, a title "web" and status 1 becomes
                    // {"local_id":7,"title":"web"}.
                    String key = name.equals("_id") ? "local_id" : name;
                    // Integer columns go out as JSON numbers, and every other type, floats
                    // included, goes out as its string.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                        item.addProperty(key, cursor.getLong(i));
                    } else {
                        item.addProperty(key, cursor.getString(i));
                    }
                }
                return item;
        }
    }

    private JsonObject post(JsonObject request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBaseUrl + BULK_PATH).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The sync token travels in the Token authorization scheme.
            connection.setRequestProperty("Authorization", "Token " + mToken);
            try (OutputStream out = connection.getOutputStream()) {
                // The body is the request's JSON encoded as UTF-8, and closing the stream ends the
                // upload.
                out.write(mGson.toJson(request).getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200, even another 2xx, is refused.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sync refused: HTTP " + connection.getResponseCode());
            }
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } finally {
            // Runs on every path, success or failure, and frees the connection.
            connection.disconnect();
        }
    }
}
