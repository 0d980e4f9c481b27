package info.done.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the database sync web service (not the real one) under /sync/. Each cloud database
 * is kept in sync/NAME/database.json in the layout that export/ExportSynconeDatabase writes (data,
 * tables, fields, sync_box, file), its files in sync/NAME/files/ by file gguid. Every stored record
 * carries "syncno", the server's change counter; a client sends its changes and the last syncno it
 * got, and receives what changed since. A newer tid wins over an older one. A request is allowed
 * when accounts.json holds an account with its token that lists the database; one with no folder
 * yet starts empty.
 *
 *   POST sync?db&token            {syncno, sync_box:[...]} -> {result:"OK", syncno, data, sync_box}
 *   POST file_upload?db&token&gguid     raw file           -> {result:"OK"}
 *   GET  file_download?db&token&gguid                      -> the file, or 404
 *   POST file_upload_temp?db&token&filename  raw file      -> {result:"OK", url}  (GET temp/...)
 */
final class SyncService {
    private static final String SYSTEM_ROWS[] = {"so_tables", "tables", "so_fields", "fields"};

    private final StandInServer server;

    private SyncService(StandInServer server) {
        this.server = server;
    }

    static void register(StandInServer server) {
        SyncService service = new SyncService(server);
        server.http.createContext("/sync/", exchange -> {
            try {
                synchronized (server) {
                    service.handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String command = exchange.getRequestURI().getPath().substring("/sync/".length());
        Map<String, String> params = StandInServer.query(exchange);
        File temp = new File(server.dataDir, "sync/temp");
        if (command.startsWith("temp/")) {
            File file = new File(temp, command.substring(5));
            if (file.isFile() && file.getCanonicalPath().startsWith(temp.getCanonicalPath())) {
                StandInServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String name = params.getOrDefault("db", "");
        File folder = new File(server.dataDir, "sync/" + name);
        if (!name.matches("\\w+") || !allowed(params.get("token"), name)) {
            if (command.equals("file_download")) StandInServer.reply(exchange, 403, "text/plain", new byte[0]);
            else StandInServer.replyJSON(exchange, "{\"result\":\"KO\",\"error\":403}");
            return;
        }
        // A database that the accounts list and the sample has no data for starts empty.
        if (folder.mkdirs()) StandInServer.writeJson(new File(folder, "database.json"), JsonParser.parseString("{\"data\":{},\"tables\":[],\"fields\":[],\"sync_box\":[],\"file\":[]}"));
        File files = new File(folder, "files");
        switch (command) {
            case "sync":
                JsonObject request = JsonParser.parseString(new String(StandInServer.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
                StandInServer.replyJSON(exchange, sync(new File(folder, "database.json"), request).toString());
                return;
            case "file_upload":
                String gguid = params.getOrDefault("gguid", "");
                if (!gguid.matches("[\\w-]+")) break;
                files.mkdirs();
                Files.write(new File(files, gguid).toPath(), StandInServer.body(exchange));
                StandInServer.replyJSON(exchange, "{\"result\":\"OK\"}");
                return;
            case "file_download":
                File file = new File(files, params.getOrDefault("gguid", ""));
                if (file.isFile() && file.getParentFile().equals(files)) {
                    StandInServer.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                } else {
                    StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
                }
                return;
            case "file_upload_temp":
                String filename = new File(params.getOrDefault("filename", "file")).getName();
                String id = UUID.randomUUID().toString();
                File target = new File(temp, id + "/" + filename);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), StandInServer.body(exchange));
                String host = exchange.getRequestHeaders().getFirst("Host");
                JsonObject answer = new JsonObject();
                answer.addProperty("result", "OK");
                // The link points back to this server's own /sync/temp/ route, built from the
                // request's Host header. The file lives only until the work folder is wiped at the
                // next start.
                answer.addProperty("url", "http://" + host + "/sync/temp/" + id + "/" + URLEncoder.encode(filename, "UTF-8").replace("+", "%20"));
                StandInServer.replyJSON(exchange, answer.toString());
                return;
            default:
        }
        StandInServer.replyJSON(exchange, "{\"result\":\"KO\",\"error\":400}");
    }

    /** An account of accounts.json with this token lists the database. */
    private boolean allowed(String token, String name) throws IOException {
        File accounts = new File(server.dataDir, "accounts.json");
        if (token == null || !accounts.isFile()) return false;
        JsonObject all = StandInServer.readJson(accounts).getAsJsonObject();
        for (JsonElement a : all.getAsJsonArray("accounts")) {
            JsonObject account = a.getAsJsonObject();
            if (account.has("token") && token.equals(account.get("token").getAsString())
                    && account.getAsJsonArray("db").contains(new JsonPrimitive(name))) return true;
        }
        return false;
    }

    /** Stores the client's changes, answers with the changes since its syncno. */
    private JsonObject sync(File file, JsonObject request) throws IOException {
        JsonObject db = StandInServer.readJson(file).getAsJsonObject();
        Map<String, JsonObject> records = new LinkedHashMap<>();
        long syncno = 0;
        for (int i = 0; i < SYSTEM_ROWS.length; i += 2) {
            for (JsonElement e : db.getAsJsonArray(SYSTEM_ROWS[i + 1])) {
                JsonObject row = e.getAsJsonObject();
                JsonObject entry = new JsonObject();
                entry.addProperty("gguid", row.get("gguid").getAsString());
                entry.add("tid", row.get("tid"));
                entry.addProperty("tablename", SYSTEM_ROWS[i]);
                entry.addProperty("command", "insert");
                entry.add("syncno", row.remove("syncno"));
                entry.addProperty("cvalues", row.toString());
                records.put(key(entry), entry);
            }
        }
        for (JsonElement e : db.getAsJsonArray("sync_box")) records.put(key(e.getAsJsonObject()), e.getAsJsonObject());
        // No change counter is stored on its own. It is rebuilt on every sync as the largest
        // syncno among the file's records.
        for (JsonObject entry : records.values()) {
            if (entry.get("syncno") == null || entry.get("syncno").isJsonNull()) entry.remove("syncno");
            else syncno = Math.max(syncno, entry.get("syncno").getAsLong());
        }
        // Records written into the file by hand have no syncno yet: they are the newest change.
        long handWritten = syncno + 1;
        for (JsonObject entry : records.values()) {
            if (!entry.has("syncno")) entry.addProperty("syncno", syncno = handWritten);
        }

        List<String> received = new ArrayList<>();
        boolean changed = false;
        for (JsonElement e : request.getAsJsonArray("sync_box")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject old = records.get(key(entry));
            received.add(key(entry));
            if (old != null && (old.get("tid").getAsLong() > entry.get("tid").getAsLong() || old.get("tid").getAsLong() == entry.get("tid").getAsLong()
                    && old.get("command").equals(entry.get("command")) && cvalues(old).equals(cvalues(entry)))) continue;
            entry.addProperty("syncno", ++syncno);
            records.remove(key(entry));
            records.put(key(entry), entry);
            changed = true;
        }

        long since = request.has("syncno") ? request.get("syncno").getAsLong() : 0;
        JsonArray out = new JsonArray();
        for (JsonObject entry : records.values()) {
            if (entry.get("syncno").getAsLong() > since && !received.contains(key(entry))) out.add(entry);
        }
        // The file is rewritten only when a received entry was taken. Until then, the syncno given
        // to hand-written records is worked out afresh on each sync and never stored.
        if (changed) save(file, db, records);
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        answer.addProperty("syncno", syncno);
        answer.add("data", db.get("data"));
        answer.add("sync_box", out);
        return answer;
    }

    private static String key(JsonObject entry) {
        return entry.get("tablename").getAsString().toLowerCase() + "|" + entry.get("gguid").getAsString();
    }

    private static JsonElement cvalues(JsonObject entry) {
        JsonElement c = entry.get("cvalues");
        return c == null || c.isJsonNull() ? c : JsonParser.parseString(c.getAsString());
    }

    /** Writes the database back in the export layout, with the list of files its records name. */
    private static void save(File file, JsonObject db, Map<String, JsonObject> records) throws IOException {
        JsonArray tables = new JsonArray(), fields = new JsonArray(), box = new JsonArray(), files = new JsonArray();
        for (JsonObject entry : records.values()) {
            String table = entry.get("tablename").getAsString();
            boolean insert = "insert".equals(entry.get("command").getAsString());
            if (insert && (table.equals("so_tables") || table.equals("so_fields"))) {
                JsonObject row = cvalues(entry).getAsJsonObject();
                row.add("syncno", entry.get("syncno"));
                (table.equals("so_tables") ? tables : fields).add(row);
            } else {
                box.add(entry);
            }
        }
        for (JsonElement f : fields) {
            JsonObject field = f.getAsJsonObject();
            int type = field.get("fieldtype").getAsInt();
            if (type != 2 && type != 30) continue;
            String table = field.get("tablename").getAsString(), name = field.get("fieldname").getAsString();
            for (JsonObject entry : records.values()) {
                if (!table.equalsIgnoreCase(entry.get("tablename").getAsString()) || !"insert".equals(entry.get("command").getAsString())) continue;
                JsonElement value = cvalues(entry).getAsJsonObject().get(name);
                if (value == null || !value.isJsonPrimitive() || !value.getAsString().trim().startsWith("{")) continue;
                JsonObject ref = JsonParser.parseString(value.getAsString()).getAsJsonObject();
                JsonObject f2 = new JsonObject();
                f2.add("gguidrif", ref.get("gguidfile"));
                f2.add("filename", ref.get("nomefile"));
                f2.addProperty("tablename", table);
                f2.addProperty("fieldname", name);
                f2.add("gguidrec", entry.get("gguid"));
                f2.addProperty("type", type == 30 ? 1 : 2);
                files.add(f2);
            }
        }
        db.add("tables", tables);
        db.add("fields", fields);
        db.add("sync_box", box);
        db.add("file", files);
        StandInServer.writeJson(file, db);
    }
}
