package info.done.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the master web service (accounts, signup; geocoding, mail and support uploads are
 * other methods under /master/). Accounts and their cloud databases are read from, and signups
 * written to, accounts.json in the server's data folder. Every answer is JSON; a failure is
 * {error:true, error_code}.
 */
final class MasterService {
    interface Method {
        JsonObject call(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException;
    }

    /** The methods, by name: /master/NAME. */
    static final Map<String, Method> METHODS = new HashMap<>();
    static {
        METHODS.put("user_login", MasterService::userLogin);
        METHODS.put("user_signup", MasterService::userSignup);
        METHODS.put("geocoding", MasterService::geocoding);
        METHODS.put("counters_increment", MasterService::countersIncrement);
        METHODS.put("counters_load", MasterService::countersLoad);
        METHODS.put("support_db_upload", MasterService::supportDbUpload);
        METHODS.put("email_send", MasterService::emailSend);
    }

    final StandInServer server;
    private final File accountsFile;

    private MasterService(StandInServer server) {
        this.server = server;
        this.accountsFile = new File(server.dataDir, "accounts.json");
    }

    static void register(StandInServer server) {
        MasterService service = new MasterService(server);
        server.http.createContext("/master/", exchange -> {
            try {
                String name = exchange.getRequestURI().getPath().substring("/master/".length());
                Method method = METHODS.get(name);
                if (method == null) {
                    StandInServer.reply(exchange, 404, "text/plain", ("no method " + name).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Map<String, String> params = StandInServer.query(exchange);
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] body = StandInServer.body(exchange);
                exchange.setAttribute("body", body);
                // an upload's raw body is no form, whatever its content type
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded") && !name.endsWith("_upload")) {
                    params.putAll(StandInServer.form(new String(body, StandardCharsets.UTF_8)));
                } else if (body.length > 0) {
                    params.put("body", new String(body, StandardCharsets.UTF_8));
                }
                JsonObject answer;
                synchronized (server) { // one lock for both services: they share the cloud databases
                    answer = method.call(service, params, exchange);
                }
                StandInServer.replyJSON(exchange, answer.toString());
            } catch (Exception e) {
                e.printStackTrace();
                StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static JsonObject error(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("error_code", code);
        return answer;
    }

    JsonObject accounts() throws IOException {
        return StandInServer.readJson(accountsFile).getAsJsonObject();
    }

    void save(JsonObject accounts) throws IOException {
        StandInServer.writeJson(accountsFile, accounts);
    }

    static JsonObject findAccount(JsonObject accounts, String key, String value) {
        for (JsonElement account : accounts.getAsJsonArray("accounts")) {
            JsonElement field = account.getAsJsonObject().get(key);
            if (field != null && field.getAsString().equalsIgnoreCase(value)) return account.getAsJsonObject();
        }
        return null;
    }

    /** The login answer: the user and its cloud databases. */
    static JsonObject loginAnswer(JsonObject accounts, JsonObject account) {
        JsonObject user = new JsonObject();
        user.add("token", account.get("token"));
        user.add("email", account.get("email"));
        JsonArray databases = new JsonArray();
        JsonObject all = accounts.getAsJsonObject("databases");
        for (JsonElement name : account.getAsJsonArray("db")) databases.add(all.get(name.getAsString()));
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("user", user);
        answer.add("db", databases);
        return answer;
    }

    // user_login: the (anonymous or stored) token alone, or email and password
    static JsonObject userLogin(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        JsonObject accounts = service.accounts();
        String email = params.get("email"), password = params.get("password"), token = params.get("token");
        JsonObject account;
        if (email == null && token != null) {
            account = findAccount(accounts, "token", token);
            if (account == null) return error("not_logged");
        } else {
            account = email == null ? null : findAccount(accounts, "email", email.trim());
            if (account == null || !account.has("password") || !account.get("password").getAsString().equals(password)) return error("not_logged");
        }
        if (!account.get("confirmed").getAsBoolean()) return error("not_logged_unconfirmed");
        return loginAnswer(accounts, account);
    }

    // user_signup: a new account (or an unconfirmed one signed up again), confirmed and logged in
    static JsonObject userSignup(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        JsonObject accounts = service.accounts();
        String email = params.getOrDefault("email", "").trim(), password = params.getOrDefault("password", "");
        if (!"1".equals(params.get("privacy"))) return error("signup_privacy");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password.length() < 6) return error("signup_invalid");
        JsonObject account = findAccount(accounts, "email", email);
        if (account != null && account.get("confirmed").getAsBoolean()) return error("signup_email_exists");
        if (account == null) {
            account = new JsonObject();
            account.addProperty("email", email);
            account.addProperty("token", UUID.randomUUID().toString());
            account.add("db", new JsonArray());
            accounts.getAsJsonArray("accounts").add(account);
        }
        account.addProperty("password", password);
        // Every signup is confirmed at once and answered as a login, so no confirmation step
        // happens here. not_logged_unconfirmed can come only from an account stored in
        // accounts.json with confirmed false.
        account.addProperty("confirmed", true);
        service.save(accounts);
        return loginAnswer(accounts, account);
    }

    // geocoding: {"address"} gives the entries of geocoding.json whose text holds every word of it;
    // {"latlng": "lat,lng"} gives the nearest entry
    static JsonObject geocoding(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(params.getOrDefault("body", "{}")).getAsJsonObject();
        JsonArray addresses = StandInServer.readJson(new File(service.server.dataDir, "geocoding.json")).getAsJsonArray();
        JsonArray found = new JsonArray();
        if (request.has("latlng")) {
            String[] latlng = request.get("latlng").getAsString().split(",");
            double lat = Double.parseDouble(latlng[0].trim()), lng = Double.parseDouble(latlng[1].trim()), best = Double.MAX_VALUE;
            for (JsonElement a : addresses) {
                JsonObject location = a.getAsJsonObject().getAsJsonObject("location");
                // Nearness is plain Euclidean distance on degrees, not distance over the earth. So
                // for points far from the equator, the entry picked may not be the one nearest on
                // the ground.
                double d = Math.hypot(location.get("lat").getAsDouble() - lat, location.get("lng").getAsDouble() - lng);
                if (d < best) {
                    best = d;
                    found = new JsonArray();
                    found.add(a);
                }
            }
        } else {
            String[] words = request.has("address") ? request.get("address").getAsString().toLowerCase().split("[\\s,]+") : new String[0];
            for (JsonElement a : addresses) {
                String text = a.getAsJsonObject().get("formatted").getAsString().toLowerCase();
                boolean all = words.length > 0;
                for (String w : words) all &= text.contains(w);
                if (all) found.add(a);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("geocoding", found);
        return answer;
    }

    /** The so_counters rows of a cloud database (sync/IDU/database.json), by name. */
    File cloudDatabase(Map<String, String> params) {
        String name = params.getOrDefault("idu", "");
        return name.matches("\\w+") ? new File(server.dataDir, "sync/" + name + "/database.json") : null;
    }

    static Map<String, JsonObject> counters(JsonObject db) {
        Map<String, JsonObject> counters = new HashMap<>();
        for (JsonElement e : db.getAsJsonArray("sync_box")) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.get("tablename").getAsString().equalsIgnoreCase("so_counters") && "insert".equals(entry.get("command").getAsString())) {
                counters.put(JsonParser.parseString(entry.get("cvalues").getAsString()).getAsJsonObject().get("countername").getAsString().toLowerCase(), entry);
            }
        }
        return counters;
    }

    // counters_increment: {"counters": {name: n}} takes the next n numbers of each counter; the
    // changed rows go to the clients with the next sync
    static JsonObject countersIncrement(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        File file = service.cloudDatabase(params);
        if (file == null || !file.isFile()) return error("db_not_found");
        JsonObject db = StandInServer.readJson(file).getAsJsonObject();
        Map<String, JsonObject> counters = counters(db);
        JsonObject request = JsonParser.parseString(params.getOrDefault("body", "{}")).getAsJsonObject().getAsJsonObject("counters");
        JsonObject numbers = new JsonObject(), formats = new JsonObject();
        // The counter timestamp comes from this machine's local clock, as yyyyMMddHHmmss digits
        // read as a long.
        long tid = Long.parseLong(new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()));
        for (String name : request.keySet()) {
            JsonObject entry = counters.get(name.toLowerCase());
            if (entry == null) continue;
            JsonObject row = JsonParser.parseString(entry.get("cvalues").getAsString()).getAsJsonObject();
            long value = row.get("countervalue").getAsLong();
            JsonArray assigned = new JsonArray();
            for (long i = 0; i < request.get(name).getAsLong(); i++) assigned.add(++value);
            numbers.add(name, assigned);
            formats.add(name, row.get("counterformat"));
            row.addProperty("countervalue", value);
            row.addProperty("tid", tid);
            entry.addProperty("tid", tid);
            entry.addProperty("cvalues", row.toString());
            entry.remove("syncno");
        }
        StandInServer.writeJson(file, db);
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("counters", numbers);
        answer.add("formats", formats);
        answer.addProperty("timestamp", tid);
        return answer;
    }

    // counters_load: the so_counters rows
    static JsonObject countersLoad(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        File file = service.cloudDatabase(params);
        if (file == null || !file.isFile()) return error("db_not_found");
        JsonArray rows = new JsonArray();
        for (JsonObject entry : counters(StandInServer.readJson(file).getAsJsonObject()).values()) {
            rows.add(JsonParser.parseString(entry.get("cvalues").getAsString()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        answer.add("counters", rows);
        return answer;
    }

    // support_db_upload: the database export (raw zip body) is stored in support/ of the data folder,
    // beside a JSON file with the query (name, label, seed, local, tid_sync, dos, dmodel)
    static JsonObject supportDbUpload(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        byte[] zip = (byte[]) exchange.getAttribute("body");
        params.remove("body");
        String name = params.getOrDefault("name", "");
        if (!name.matches("[\\w.-]+") || zip.length == 0) return error("support_db_upload_invalid");
        File dir = new File(service.server.dataDir, "support");
        dir.mkdirs();
        String base = System.currentTimeMillis() + "-" + name;
        Files.write(new File(dir, base + ".zip").toPath(), zip);
        Files.write(new File(dir, base + ".json").toPath(), new Gson().toJson(params).getBytes(StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        return answer;
    }

    // email_send: the message (JSON body) of the database named by db is not sent but stored as a
    // file in mail/ of the data folder
    static JsonObject emailSend(MasterService service, Map<String, String> params, HttpExchange exchange) throws IOException {
        JsonObject mail = params.containsKey("body") ? JsonParser.parseString(params.get("body")).getAsJsonObject() : new JsonObject();
        if (params.get("db") == null || !mail.has("to") || !mail.get("to").getAsString().contains("@")) return error("email_invalid");
        mail.addProperty("db", params.get("db"));
        File dir = new File(service.server.dataDir, "mail");
        dir.mkdirs();
        Files.write(new File(dir, System.currentTimeMillis() + "-" + UUID.randomUUID() + ".json").toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        answer.addProperty("error", false);
        return answer;
    }
}
