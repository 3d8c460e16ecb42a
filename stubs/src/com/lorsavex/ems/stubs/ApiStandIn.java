package com.lorsavex.ems.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the EMS web API (https://api.service.example) that EmsApi calls: an HTTP server on
 * 127.0.0.1 serving the same paths from a data file (stubs/api-data.json). It checks the staff
 * credentials and the client fields, issues access and refresh tokens, answers 401 to a missing,
 * unknown or expired token, pages and searches students, and keeps what PUT and POST send
 * (configuration, user-conf zones, sessions, log, standard values) in memory.
 * Run it as the README says; arguments: [port (8080)] [data file (stubs/api-data.json)].
 */
public class ApiStandIn implements HttpHandler {

    private final JsonObject data;
    private final Map<String, JsonObject> accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, String> refreshOf = new HashMap<>();
    private HttpServer server;
    /** How long an access token lasts. */
    public long tokenLifetimeMs = 3600000;
    /** When set, every request is answered 502 with this page, as a failing gateway would. */
    public String gatewayPage;

    public ApiStandIn(String dataFile) throws IOException {
        try (FileReader reader = new FileReader(dataFile)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws IOException {
        ApiStandIn api = new ApiStandIn(args.length > 1 ? args[1] : "stubs/api-data.json")
                .start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("EMS API stand-in on " + api.url() + " (run the app with -Dems.api.url=" + api.url() + ")");
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public ApiStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Makes every access token issued so far expired. */
    public synchronized void expireTokens() {
        for (String token : expiry.keySet()) {
            expiry.put(token, 0L);
        }
    }

    /** A staff record as kept: mail, user, and the sessions, log and standard values it sent. */
    public synchronized JsonObject staff(String mail) {
        for (JsonElement staff : data.getAsJsonArray("staff")) {
            if (staff.getAsJsonObject().get("mail").getAsString().equalsIgnoreCase(mail)) {
                return staff.getAsJsonObject();
            }
        }
        return null;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (gatewayPage != null) {
                byte[] page = gatewayPage.getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(502, page.length);
                ex.getResponseBody().write(page);
                ex.close();
                return;
            }
            JsonElement body = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
            if (route.equals("POST /ems/1/login")) {
                login(ex, body.getAsJsonObject());
            } else if (route.equals("GET /ems/1/info")) {
                send(ex, 200, data.get("info"));
            } else if (route.equals("POST /ems/1/send-reset-password")) {
                JsonObject staff = staff(body.getAsJsonObject().get("email").getAsString());
                if (staff != null) {
                    staff.addProperty("reset_requested", true);
                }
                send(ex, staff != null ? 200 : 404, message(staff != null ? "Reset mail sent" : "Unknown mail"));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
                JsonObject staff = accessTokens.get(token);
                if (staff == null || expiry.get(token) < System.currentTimeMillis()) {
                    send(ex, 401, message("Invalid or expired token"));
                } else {
                    serve(ex, route, body, staff, token);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 400, message("Bad request: " + e.getMessage()));
        }
    }

    private void login(HttpExchange ex, JsonObject body) throws IOException {
        JsonObject client = data.getAsJsonObject("client");
        if (!client.get("client_id").equals(body.get("client_id")) || !client.get("client_secret").equals(body.get("client_secret"))) {
            send(ex, 401, message("Unknown client"));
            return;
        }
        JsonObject staff = null;
        if ("password".equals(body.get("grant_type").getAsString())) {
            String username = body.get("username").getAsString();
            JsonObject found = username.startsWith("staff:") ? staff(username.substring(6)) : null;
            if (found != null && found.get("password").equals(body.get("password"))) {
                staff = found;
            }
        } else if ("refresh_token".equals(body.get("grant_type").getAsString())) {
            staff = refreshTokens.remove(body.get("refresh_token").getAsString());
        }
        if (staff == null) {
            send(ex, 400, message("Wrong mail or password"));
            return;
        }
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, staff);
        expiry.put(access, System.currentTimeMillis() + tokenLifetimeMs);
        refreshTokens.put(refresh, staff);
        refreshOf.put(access, refresh);
        JsonObject user = staff.getAsJsonObject("user").deepCopy();
        user.addProperty("access_token", access);
        user.addProperty("refresh_token", refresh);
        send(ex, 200, user);
    }

    private void serve(HttpExchange ex, String route, JsonElement body, JsonObject staff, String token) throws IOException {
        JsonObject user = staff.getAsJsonObject("user");
        if (route.equals("GET /ems/2/training")) {
            send(ex, 200, data.get("trainings"));
        } else if (route.equals("GET /ems/1/me")) {
            send(ex, 200, user);
        } else if (route.equals("PUT /ems/1/config")) {
            user.add("configuration", body);
            send(ex, 200, user);
        } else if (route.equals("GET /ems/2/user")) {
            send(ex, 200, students(ex.getRequestURI().getRawQuery()));
        } else if (route.equals("POST /ems/1/machines")) {
            JsonArray found = new JsonArray();
            for (JsonElement id : body.getAsJsonArray()) {
                for (JsonElement machine : data.getAsJsonArray("machines")) {
                    if (machine.getAsJsonObject().get("id").equals(id)) {
                        found.add(machine);
                    }
                }
            }
            send(ex, 200, found);
        } else if (route.equals("POST /ems/1/session/new")) {
            body.getAsJsonObject().addProperty("id", UUID.randomUUID().toString());
            list(staff, "sessions").add(body);
            send(ex, 201, body);
        } else if (route.equals("POST /ems/1/log")) {
            list(staff, "log").addAll(body.getAsJsonObject().getAsJsonArray("log"));
            send(ex, 200, message(list(staff, "log").size() + " log entries kept"));
        } else if (route.equals("PUT /ems/1/standard-values")) {
            staff.add("standard_values", body);
            send(ex, 200, body);
        } else if (route.equals("POST /ems/1/logout")) {
            accessTokens.remove(token);
            refreshTokens.remove(refreshOf.remove(token));
            send(ex, 200, message("Logged out"));
        } else if (route.matches("PUT /ems/2/user/[^/]+/user-conf")) {
            JsonObject student = find(data.getAsJsonArray("students"), route.split("/")[4]);
            if (student == null) {
                send(ex, 404, message("Unknown user"));
                return;
            }
            JsonArray zones = new JsonArray();
            for (JsonElement sent : body.getAsJsonObject().getAsJsonArray("data")) {
                JsonObject zone = new JsonObject();
                for (Map.Entry<String, JsonElement> value : sent.getAsJsonObject().entrySet()) {
                    if (value.getKey().equals("id")) {
                        zone.add("id", value.getValue());
                    } else {
                        zone.addProperty(value.getKey(), Integer.parseInt(value.getValue().getAsString()));
                    }
                }
                zones.add(zone);
            }
            student.add("corporal_zones", zones);
            list(staff, "log").addAll(body.getAsJsonObject().getAsJsonArray("log"));
            send(ex, 200, student);
        } else {
            send(ex, 404, message("No such path"));
        }
    }

    /** One page (p from 1, l per page; all when l is absent) of the students whose name holds s. */
    private JsonObject students(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        String s = q.containsKey("s") ? q.get("s").toLowerCase() : "";
        JsonArray matching = new JsonArray();
        for (JsonElement student : data.getAsJsonArray("students")) {
            JsonObject o = student.getAsJsonObject();
            if ((o.get("name").getAsString() + " " + o.get("last_name").getAsString()).toLowerCase().contains(s)) {
                matching.add(o);
            }
        }
        int page = q.containsKey("p") ? Integer.parseInt(q.get("p")) : 1;
        int limit = q.containsKey("l") ? Integer.parseInt(q.get("l")) : matching.size();
        JsonArray users = new JsonArray();
        for (int i = (page - 1) * limit; i >= 0 && i < Math.min(page * limit, matching.size()); i++) {
            users.add(matching.get(i));
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        result.addProperty("page", page);
        result.addProperty("total_items", matching.size());
        return result;
    }

    private static JsonObject find(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray list(JsonObject owner, String key) {
        if (!owner.has(key)) {
            owner.add(key, new JsonArray());
        }
        return owner.getAsJsonArray(key);
    }

    private static JsonObject message(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("message", text);
        return error;
    }

    private static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
