package dailymile;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Working replacement of the dailymile API, which is gone: a small HTTP server on a loopback port
 * that keeps users, friendships, routes and entries in memory, seeded from seed.json beside it,
 * and computes every answer from that state. It also serves user photos, uploaded media, the
 * self-update descriptor and the update's bytes, and the mobile site's stats and month pages.
 * Run it alone with {@code mvn -B compile exec:java -Dexec.mainClass=dailymile.ApiServer}.
 */
public class ApiServer implements HttpHandler {

    private static final Pattern PERSON = Pattern.compile("/people/([^/]+)(/entries|/friends)?\\.json");
    private static final Pattern NEARBY = Pattern.compile("/entries/nearby/(-?[0-9.]+),(-?[0-9.]+)\\.json");
    private static final Pattern ON_ENTRY = Pattern.compile("/entries/([0-9]+)/(comments|likes)\\.json");
    private static final Pattern PAGE = Pattern.compile("/people/([^/]+)/(stats|training/month)\\.mobile");
    private static final Pattern PHOTO = Pattern.compile("/images/users/([^_/]+)(_avatar|_profile)?\\.jpg");

    private final HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
    private final JsonObject routes;
    private final List<JsonObject> entries = new ArrayList<JsonObject>();
    private final JsonObject update;
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    private int nextId;

    private ApiServer(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement element : seed.getAsJsonArray("entries")) {
            JsonObject entry = element.getAsJsonObject();
            entries.add(entry);
            nextId = Math.max(nextId, entry.get("id").getAsInt());
            if (entry.has("photo")) {
                media.put(entry.get("photo").getAsString(), resource("photos/" + entry.get("photo").getAsString()));
            }
        }
        routes = seed.getAsJsonObject("routes");
        update = seed.getAsJsonObject("update");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("dailymile API at " + api.url() + " (settings: -Ddailymile.api=" + api.url()
                + " -Ddailymile.update=" + api.url() + "/update.json -Ddailymile.mobile=" + api.url() + ")");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange);
            }
        } catch (RuntimeException e) {
            error(exchange, 400, "bad request: " + e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = exchange.getRequestMethod().equals("POST");
        Matcher m;
        if (post && path.equals("/oauth/token")) {
            signIn(exchange, body(exchange));
        } else if (path.equals("/update.json")) {
            JsonObject descriptor = update.deepCopy();
            descriptor.addProperty("url", url() + "/AndroidMiles.apk");
            send(exchange, 200, descriptor);
        } else if (path.equals("/AndroidMiles.apk")) {
            // The package is built from the descriptor's size alone: byte i holds i modulo 256
            // (byte 300 is 44). A client gets the expected length, but unlike a real update
            // download it is not an installable package.
            byte[] apk = new byte[update.get("size").getAsInt()];
            for (int i = 0; i < apk.length; i++) {
                apk[i] = (byte) i;
            }
            send(exchange, 200, "application/vnd.android.package-archive", apk);
        } else if ((m = PHOTO.matcher(path)).matches() && users.containsKey(m.group(1))) {
            send(exchange, 200, "image/png", resource("photos/" + m.group(1) + ".png"));
        } else if (path.startsWith("/media/") && media.containsKey(path.substring(7))) {
            send(exchange, 200, "image/jpeg", media.get(path.substring(7)));
        } else if (path.equals("/entries.json") && post) {
            createEntry(exchange, signedIn(exchange), body(exchange));
        } else if ((m = ON_ENTRY.matcher(path)).matches() && post) {
            onEntry(exchange, signedIn(exchange), Integer.parseInt(m.group(1)), m.group(2), body(exchange));
        } else if (path.equals("/entries.json")) {
            send(exchange, 200, feed(entries));
        } else if (path.equals("/entries/friends.json")) {
            String me = signedIn(exchange);
            if (me != null) {
                List<JsonObject> mine = new ArrayList<JsonObject>();
                for (JsonObject entry : entries) {
                    String author = entry.get("user").getAsString();
                    if (author.equals(me) || friendsOf(me).contains(author)) {
                        mine.add(entry);
                    }
                }
                send(exchange, 200, feed(mine));
            }
        } else if (path.equals("/entries/popular.json")) {
            List<JsonObject> popular = new ArrayList<JsonObject>(entries);
            popular.sort(Comparator.comparingInt((JsonObject e) -> -e.getAsJsonArray("likes").size()));
            send(exchange, 200, feed(popular));
        } else if ((m = NEARBY.matcher(path)).matches()) {
            final double lat = Double.parseDouble(m.group(1));
            final double lon = Double.parseDouble(m.group(2));
            List<JsonObject> nearby = new ArrayList<JsonObject>();
            for (JsonObject entry : entries) {
                if (entry.has("latitude")) {
                    nearby.add(entry);
                }
            }
            nearby.sort(Comparator.comparingDouble((JsonObject e) -> Math.hypot(
                    e.get("latitude").getAsDouble() - lat, e.get("longitude").getAsDouble() - lon)));
            send(exchange, 200, feed(nearby));
        } else if (path.equals("/people/me.json") || path.equals("/people/me/routes.json")) {
            String me = signedIn(exchange);
            if (me != null && path.endsWith("routes.json")) {
                JsonObject reply = new JsonObject();
                reply.add("routes", routes.has(me) ? routes.get(me) : new JsonArray());
                send(exchange, 200, reply);
            } else if (me != null) {
                send(exchange, 200, user(me));
            }
        } else if ((m = PERSON.matcher(path)).matches() && users.containsKey(m.group(1))) {
            person(exchange, m.group(1), m.group(2));
        } else if ((m = PAGE.matcher(path)).matches() && users.containsKey(m.group(1))) {
            page(exchange, m.group(1), m.group(2).equals("stats"));
        } else {
            error(exchange, 404, "not found: " + path);
        }
    }

    private void signIn(HttpExchange exchange, JsonObject request) throws IOException {
        JsonObject user = request.has("username") ? users.get(request.get("username").getAsString()) : null;
        if (!"password".equals(string(request, "grant_type")) || user == null
                || !user.get("password").getAsString().equals(string(request, "password"))) {
            error(exchange, 401, "invalid_grant");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("username").getAsString());
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "Bearer");
        send(exchange, 200, reply);
    }

    private void person(HttpExchange exchange, String username, String part) throws IOException {
        if (part == null) {
            send(exchange, 200, user(username));
        } else if (part.equals("/entries")) {
            send(exchange, 200, feed(entriesOf(username)));
        } else {
            JsonArray friends = new JsonArray();
            for (String friend : friendsOf(username)) {
                friends.add(user(friend));
            }
            JsonObject reply = new JsonObject();
            reply.add("friends", friends);
            send(exchange, 200, reply);
        }
    }

    /**
     * The mobile stats page (per workout type: count, miles, time) or month page (this month's
     * miles week by week), computed from the user's workouts, with the elements that the app's
     * trimming scripts look up.
     */
    private void page(HttpExchange exchange, String username, boolean stats) throws IOException {
        Map<String, double[]> totals = new TreeMap<String, double[]>();
        YearMonth month = YearMonth.now(ZoneOffset.UTC);
        double[] weeks = new double[5];
        for (JsonObject entry : entriesOf(username)) {
            if (!entry.has("workout")) {
                continue;
            }
            JsonObject workout = entry.getAsJsonObject("workout");
            double miles = miles(workout);
            double[] total = totals.computeIfAbsent(String.valueOf(string(workout, "activity_type")), type -> new double[3]);
            total[0]++;
            total[1] += miles;
            total[2] += workout.has("duration") ? workout.get("duration").getAsInt() : 0;
            String done = workout.has("completed_at") ? string(workout, "completed_at") : string(entry, "at");
            LocalDate day = LocalDate.parse(done.substring(0, 10));
            if (YearMonth.from(day).equals(month)) {
                weeks[(day.getDayOfMonth() - 1) / 7] += miles;
            }
        }
        StringBuilder html = new StringBuilder("<html><body><div id=\"profile\">"
                + "<div id=\"profile_tabs\">entries stats mileage friends</div>"
                + "<div id=\"profile_info\">" + users.get(username).get("display_name").getAsString() + "</div>");
        if (stats) {
            html.append("<div id=\"profile_training\"><ul>");
            for (Map.Entry<String, double[]> total : totals.entrySet()) {
                int seconds = (int) total.getValue()[2];
                html.append(String.format("<li>%s: %d workouts, %.2f miles, %d:%02d:%02d</li>", total.getKey(),
                        (int) total.getValue()[0], total.getValue()[1], seconds / 3600, seconds / 60 % 60, seconds % 60));
            }
            html.append("</ul>");
        } else {
            html.append("<div id=\"profile_graph\"><h3>" + month + "</h3><ul>");
            double sum = 0;
            for (int week = 0; week * 7 < month.lengthOfMonth(); week++) {
                html.append(String.format("<li>Week %d (days %d-%d): %.2f miles</li>", week + 1, week * 7 + 1,
                        Math.min(week * 7 + 7, month.lengthOfMonth()), weeks[week]));
                sum += weeks[week];
            }
            html.append(String.format("</ul><p>Total: %.2f miles</p>", sum));
        }
        html.append("</div></div></body></html>");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static double miles(JsonObject workout) {
        if (!workout.has("distance")) {
            return 0;
        }
        double value = workout.getAsJsonObject("distance").get("value").getAsDouble();
        switch (String.valueOf(string(workout.getAsJsonObject("distance"), "units"))) {
            case "kilometers":
                return value / 1.609344;
            case "meters":
                return value / 1609.344;
            case "yards":
                return value / 1760;
            default:
                return value;
        }
    }

    private void createEntry(HttpExchange exchange, String me, JsonObject request) throws IOException {
        if (me == null) {
            return;
        }
        String message = string(request, "message");
        JsonObject upload = request.has("media") ? request.getAsJsonObject("media") : null;
        if ((message == null || message.trim().isEmpty()) && !request.has("workout") && upload == null) {
            error(exchange, 400, "message can't be blank");
            return;
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("id", ++nextId);
        entry.addProperty("user", me);
        entry.addProperty("message", message == null ? "" : message);
        entry.addProperty("at", now());
        entry.add("comments", new JsonArray());
        entry.add("likes", new JsonArray());
        if (request.has("share_on_services")) {
            entry.add("share_on_services", request.get("share_on_services"));
        }
        if (request.has("workout")) {
            JsonObject workout = new JsonObject();
            for (String field : new String[] {"activity_type", "distance", "duration", "felt", "title", "completed_at", "route_id"}) {
                if (request.getAsJsonObject("workout").has(field)) {
                    workout.add(field, request.getAsJsonObject("workout").get(field));
                }
            }
            entry.add("workout", workout);
        }
        if (upload != null) {
            String name = "upload-" + nextId + ".jpg";
            media.put(name, Base64.getDecoder().decode(upload.get("data").getAsString()));
            entry.add("media", mediaList("/media/" + name));
        }
        entries.add(0, entry);
        JsonObject reply = render(entry);
        reply.addProperty("created_at", entry.get("at").getAsString());
        reply.addProperty("permalink", url() + "/entries/" + nextId);
        send(exchange, 201, reply);
    }

    private void onEntry(HttpExchange exchange, String me, int id, String kind, JsonObject request) throws IOException {
        if (me == null) {
            return;
        }
        JsonObject entry = null;
        for (JsonObject candidate : entries) {
            if (candidate.get("id").getAsInt() == id) {
                entry = candidate;
            }
        }
        String body = string(request, "body");
        if (entry == null) {
            error(exchange, 404, "no entry " + id);
        } else if (kind.equals("comments") && (body == null || body.trim().isEmpty())) {
            error(exchange, 400, "comment can't be blank");
        } else {
            JsonObject item = new JsonObject();
            item.addProperty("user", me);
            item.addProperty("created_at", now());
            if (kind.equals("comments")) {
                item.addProperty("body", body);
            }
            entry.getAsJsonArray(kind).add(item);
            send(exchange, 201, expandUser(item.deepCopy()));
        }
    }

    // rendering: stored entries name their users; replies carry the whole user

    private JsonObject feed(List<JsonObject> list) {
        JsonArray rendered = new JsonArray();
        for (JsonObject entry : list) {
            rendered.add(render(entry));
        }
        JsonObject reply = new JsonObject();
        reply.add("entries", rendered);
        return reply;
    }

    private JsonObject render(JsonObject stored) {
        JsonObject entry = expandUser(stored.deepCopy());
        for (String kind : new String[] {"comments", "likes"}) {
            for (JsonElement item : entry.getAsJsonArray(kind)) {
                expandUser(item.getAsJsonObject());
            }
        }
        if (entry.has("photo")) {
            entry.add("media", mediaList("/media/" + entry.remove("photo").getAsString()));
        }
        return entry;
    }

    private JsonObject expandUser(JsonObject item) {
        item.add("user", user(item.get("user").getAsString()));
        return item;
    }

    private JsonObject user(String username) {
        JsonObject user = users.get(username).deepCopy();
        user.remove("password");
        user.remove("friends");
        user.addProperty("url", url() + "/people/" + username);
        user.addProperty("photo_url", url() + "/images/users/" + username + "_avatar.jpg");
        return user;
    }

    private JsonArray mediaList(String path) {
        JsonObject content = new JsonObject();
        content.addProperty("type", "image");
        content.addProperty("url", url() + path);
        JsonObject item = new JsonObject();
        item.add("content", content);
        item.add("preview", content);
        JsonArray list = new JsonArray();
        list.add(item);
        return list;
    }

    private List<JsonObject> entriesOf(String username) {
        List<JsonObject> theirs = new ArrayList<JsonObject>();
        for (JsonObject entry : entries) {
            if (entry.get("user").getAsString().equals(username)) {
                theirs.add(entry);
            }
        }
        return theirs;
    }

    private List<String> friendsOf(String username) {
        List<String> friends = new ArrayList<String>();
        for (JsonElement friend : users.get(username).getAsJsonArray("friends")) {
            friends.add(friend.getAsString());
        }
        return friends;
    }

    // HTTP

    /** The signed-in user's name, or null after answering 401. */
    private String signedIn(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String user = (auth != null && auth.startsWith("Bearer ")) ? tokens.get(auth.substring(7)) : null;
        if (user == null) {
            error(exchange, 401, "invalid_token");
        }
        return user;
    }

    private static JsonObject body(HttpExchange exchange) {
        JsonElement body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        return (object.has(key) && !object.get(key).isJsonNull()) ? object.get(key).getAsString() : null;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private byte[] resource(String name) throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        in.close();
        return bytes.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        send(exchange, status, reply);
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        send(exchange, status, "application/json", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes == null ? -1 : bytes.length);
        if (bytes != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }
}
