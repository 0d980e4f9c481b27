package info.done.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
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
                if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                } else if (body.length > 0) {
                    params.put("body", new String(body, StandardCharsets.UTF_8));
                }
                JsonObject answer;
                synchronized (service) {
                    answer = method.call(service, params, exchange);
                }
                StandInServer.replyJSON(exchange, answer.toString());
            } catch (Exception e) {
                e.printStackTrace();
                StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String key = i < 0 ? pair : pair.substring(0, i), value = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    static JsonObject error(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", true);
        answer.addProperty("error_code", code);
        return answer;
    }

    JsonObject accounts() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(accountsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    void save(JsonObject accounts) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Files.write(accountsFile.toPath(), gson.toJson(accounts).getBytes(StandardCharsets.UTF_8));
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
        account.addProperty("confirmed", true);
        service.save(accounts);
        return loginAnswer(accounts, account);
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
