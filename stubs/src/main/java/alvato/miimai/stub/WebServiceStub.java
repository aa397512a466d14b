package alvato.miimai.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Small working replacement of the app's web service (service3.php), which can't be had here.
 * It answers the form POSTs the app sends, on /miimai/service3.php, from a catalogue seeded from
 * stubs/data/catalogue.json plus everything users add while it runs (kept in memory), and serves
 * /img/c/NAME and /img/user/NAME as small generated PNGs. Run: see README.md.
 */
public class WebServiceStub {
    private static final String SERVICE_PATH = "/miimai/service3.php";
    private final SimpleDateFormat sqlTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final JsonObject data;
    private final Map<Integer, JsonObject> books = new TreeMap<>();
    private final Map<String, User> usersByEmail = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();  // book -> user -> stars
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private HttpServer server;

    static class User {
        int id;
        String email, password, cookie = "", username = "", bio = "", img = "";
        JsonArray purchases = new JsonArray();
        JsonArray backup, wishlist;
        String backupTime, backupDevice;
    }

    public WebServiceStub(String dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("books")) {
            books.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = addUser(u.get("email").getAsString(), md5(u.get("password").getAsString()));
            user.username = u.get("username").getAsString();
            user.bio = u.get("bio").getAsString();
            user.img = u.get("img").getAsString();
            user.purchases = u.getAsJsonArray("purchases");
            if (u.has("backup")) {
                user.backup = u.getAsJsonArray("backup");
                user.wishlist = new JsonArray();
                user.backupTime = u.get("backup_time").getAsString();
                user.backupDevice = "";
            }
        }
    }

    /** Starts on 127.0.0.1 at the given port (0 picks a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/data/catalogue.json";
        int bound = new WebServiceStub(file).start(port);
        System.out.println("web service stand-in on http://127.0.0.1:" + bound + SERVICE_PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/img/c/") || path.startsWith("/img/user/")) {
                send(ex, 200, "image/png", png(path.substring(path.lastIndexOf('/') + 1)));
            } else if (path.equals(SERVICE_PATH) && ex.getRequestMethod().equals("POST")) {
                Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JsonObject answer;
                synchronized (this) {
                    answer = answer(form);
                }
                send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    // ------------------------------------------------------------------ services

    public JsonObject answer(Map<String, String> f) {
        String service = f.getOrDefault("service", "");
        switch (service) {
            case "has_update": return hasUpdate(f);
            case "get_update_manga": return updateManga(f);
            case "get_update_barcode": return updateBarcode(f);
            case "get_new_mangas": return newMangas();
            case "get_move_records": return moveRecords(f);
            case "get_update_buy": return updateBuy(f);
            case "feature": return feature();
            case "signup_miimai": return signup(f);
            case "login_miimai": return login(f);
            case "forget_password": return forgetPassword(f);
            case "get_item_detail": return itemDetail(f);
            case "get_all_comments": return allComments(f);
            case "report_review": return reportReview(f);
            case "send_incorrect_book_report": return bookReport(f);
            case "get_review_rating_item": return reviewRating(f, session(f));
            case "get_all_reviews": return allReviews(f, session(f));
            default: break;
        }
        User user = session(f);
        if (user == null) return error("error_code", 1, "not logged in");
        switch (service) {
            case "change_password": return changePassword(user, f);
            case "get_user_information": return userInformation(user);
            case "edit_user_information": return editUserInformation(user, f);
            case "push_data": return pushData(user, f);
            case "pull_data": return pullData(user);
            case "get_backup_info": return backupInfo(user, f);
            case "rate_item": return rate(user, f);
            case "review_item": return review(user, f);
            case "vote_review": return vote(user, f, true);
            case "unvote_review": return vote(user, f, false);
            case "comment_item": return comment(user, f);
            case "get_user_barcode": return userBarcode(user);
            default: return error("error_code", 99, "unknown service " + service);
        }
    }

    private JsonObject hasUpdate(Map<String, String> f) {
        String last = f.getOrDefault("lastupdate", "");
        JsonObject r = success();
        r.addProperty("book_num", newBooks(last).size());
        r.addProperty("barcode_num", newBarcodes(last).size());
        r.addProperty("update_recent", data.get("recents_update").getAsString().compareTo(f.getOrDefault("recent_lastupdate", "")) > 0);
        return r;
    }

    private List<JsonObject> newBooks(String last) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : books.values()) {
            if (b.get("update").getAsString().compareTo(last) > 0) list.add(b);
        }
        return list;
    }

    private JsonArray newBarcodes(String last) {
        JsonArray list = new JsonArray();
        for (JsonObject b : books.values()) {
            for (JsonElement e : b.getAsJsonArray("volumes")) {
                JsonObject v = e.getAsJsonObject();
                if (v.get("update").getAsString().compareTo(last) <= 0) continue;
                JsonObject row = new JsonObject();
                row.addProperty("id", b.get("id").getAsInt() * 1000 + v.get("vol").getAsInt());
                row.addProperty("bookid", b.get("id").getAsInt());
                row.addProperty("volumeid", v.get("vol").getAsInt());
                row.addProperty("barcode", v.get("barcode").getAsString());
                list.add(row);
            }
        }
        return list;
    }

    private String catalogueTime() {
        String max = "";
        for (JsonObject b : books.values()) {
            if (b.get("update").getAsString().compareTo(max) > 0) max = b.get("update").getAsString();
        }
        return max;
    }

    private JsonObject updateManga(Map<String, String> f) {
        JsonArray list = new JsonArray();
        for (JsonObject b : newBooks(f.getOrDefault("lastupdate", ""))) {
            JsonObject row = new JsonObject();
            for (String k : new String[] {"id", "thname", "enname", "author", "press", "type", "genre", "complete"}) {
                row.add(k, b.get(k));
            }
            row.addProperty("volume", b.getAsJsonArray("volumes").size());
            list.add(row);
        }
        JsonObject r = success();
        r.add("books", list);
        r.addProperty("lastupdate", catalogueTime());
        return r;
    }

    private JsonObject updateBarcode(Map<String, String> f) {
        JsonObject r = success();
        r.add("barcodes", newBarcodes(f.getOrDefault("lastupdate", "")));
        r.addProperty("lastupdate", catalogueTime());
        return r;
    }

    private JsonObject newMangas() {
        JsonArray dates = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("recents")) {
            JsonObject day = e.getAsJsonObject();
            JsonArray mangas = new JsonArray();
            for (JsonElement i : day.getAsJsonArray("items")) {
                JsonObject item = i.getAsJsonObject();
                int bid = item.get("bid").getAsInt();
                JsonObject b = books.get(bid);
                int vol = item.get("vo").getAsInt();
                JsonObject m = new JsonObject();
                m.addProperty("bid", bid);
                m.add("th", b.get("thname"));
                m.add("en", b.get("enname"));
                m.add("ty", b.get("type"));
                m.addProperty("co", b.get("complete").getAsInt() == 1 && vol == b.getAsJsonArray("volumes").size() ? 1 : 0);
                m.addProperty("vo", vol);
                m.addProperty("pr", String.valueOf(b.get("press").getAsInt()));
                m.addProperty("img", volume(b, vol).get("img").getAsString());
                m.addProperty("rrt", String.valueOf(average(bid)));
                m.addProperty("ren", reviewsOf(bid).size());
                m.addProperty("pre", item.has("pre") ? item.get("pre").getAsInt() : 0);
                m.addProperty("prn", item.has("prn") ? item.get("prn").getAsString() : "");
                mangas.add(m);
            }
            JsonObject d = new JsonObject();
            d.add("date", day.get("date"));
            d.add("mangas", mangas);
            dates.add(d);
        }
        JsonObject r = success();
        r.add("new_mangas", dates);
        r.add("lastupdate", data.get("recents_update"));
        return r;
    }

    /**
     * A success answer holding under listName the records newer than last, with only the given
     * keys, and the newest of their times as lastupdate (last itself when none is newer).
     */
    private static JsonObject newerRecords(JsonArray records, String last, String listName, String... keys) {
        JsonArray rows = new JsonArray();
        String newest = last;
        for (JsonElement e : records) {
            JsonObject record = e.getAsJsonObject();
            String time = record.get("time").getAsString();
            if (time.compareTo(last) <= 0) continue;
            JsonObject row = new JsonObject();
            for (String k : keys) row.add(k, record.get(k));
            rows.add(row);
            if (time.compareTo(newest) > 0) newest = time;
        }
        JsonObject r = success();
        r.add(listName, rows);
        r.addProperty("lastupdate", newest);
        return r;
    }

    private JsonObject moveRecords(Map<String, String> f) {
        JsonObject r = newerRecords(data.getAsJsonArray("moves"), f.getOrDefault("lastupdate", ""), "titles", "f", "t");
        r.add("barcodes", new JsonArray());
        return r;
    }

    private JsonObject updateBuy(Map<String, String> f) {
        User user = usersById.get(toInt(f.get("user_id")));
        return newerRecords(user == null ? new JsonArray() : user.purchases, f.getOrDefault("lastupdate", ""), "buys", "bid", "vol");
    }

    private JsonObject feature() {
        // top books: the newest released volume of each book, best rated first
        List<JsonObject> top = new ArrayList<>(books.values());
        top.sort((a, b) -> Double.compare(average(b.get("id").getAsInt()), average(a.get("id").getAsInt())));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonArray topData = new JsonArray();
        for (JsonObject b : top) {
            JsonObject v = null;
            for (JsonElement e : b.getAsJsonArray("volumes")) {
                if (e.getAsJsonObject().get("release").getAsString().compareTo(today) <= 0) v = e.getAsJsonObject();
            }
            if (v == null) continue;
            JsonObject row = new JsonObject();
            row.add("book_id", b.get("id"));
            row.add("book_title", b.get("thname"));
            row.add("volume", v.get("vol"));
            row.add("press", b.get("press"));
            row.add("img", v.get("img"));
            topData.add(row);
        }
        JsonArray newsData = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("news")) {
            JsonObject n = e.getAsJsonObject().deepCopy();
            n.addProperty("url", host() + n.get("url").getAsString());
            n.addProperty("src_url", host() + n.get("src_url").getAsString());
            newsData.add(n);
        }
        JsonArray reviewData = new JsonArray();
        for (int i = reviews.size() - 1; i >= 0; i--) {
            JsonObject rv = reviews.get(i);
            JsonObject b = books.get(rv.get("book_id").getAsInt());
            JsonObject row = new JsonObject();
            row.add("book_id", b.get("id"));
            row.add("book_title", b.get("thname"));
            row.add("review_title", rv.get("review_title"));
            row.add("press", b.get("press"));
            row.add("user_id", rv.get("user_id"));
            row.addProperty("user_name", usersById.get(rv.get("user_id").getAsInt()).username);
            row.add("short_review", rv.get("review"));
            row.add("img", b.getAsJsonArray("volumes").get(0).getAsJsonObject().get("img"));
            reviewData.add(row);
        }
        JsonArray features = new JsonArray();
        for (JsonArray part : new JsonArray[] {topData, newsData, reviewData}) {
            JsonObject o = new JsonObject();
            o.add("data", part);
            features.add(o);
        }
        JsonObject r = success();
        r.add("features", features);
        return r;
    }

    private String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ------------------------------------------------------------------ accounts

    private User addUser(String email, String password) {
        User u = new User();
        u.id = usersById.size() + 1;
        u.email = email;
        u.password = password;
        usersByEmail.put(email.toLowerCase(), u);
        usersById.put(u.id, u);
        return u;
    }

    private User session(Map<String, String> f) {
        User u = usersById.get(toInt(f.get("user_id")));
        return u != null && !u.cookie.isEmpty() && u.cookie.equals(f.get("cookie")) ? u : null;
    }

    private JsonObject signup(Map<String, String> f) {
        String email = f.getOrDefault("email", "").trim();
        if (usersByEmail.containsKey(email.toLowerCase())) return error("signup_error_code", 1, "email taken");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return error("signup_error_code", 2, "malformed email");
        addUser(email, f.getOrDefault("encrypted_password", ""));
        return success();
    }

    private JsonObject login(Map<String, String> f) {
        User u = usersByEmail.get(f.getOrDefault("email", "").trim().toLowerCase());
        if (u == null || !u.password.equals(f.get("encrypted_password"))) return error("login_error_code", 1, "wrong email or password");
        u.cookie = UUID.randomUUID().toString();
        JsonObject r = success();
        r.addProperty("user_id", String.valueOf(u.id));
        r.addProperty("cookie", u.cookie);
        r.addProperty("username", u.username);
        r.addProperty("bio", u.bio);
        r.addProperty("img", u.img);
        return r;
    }

    private JsonObject forgetPassword(Map<String, String> f) {
        if (!usersByEmail.containsKey(f.getOrDefault("email", "").trim().toLowerCase())) return error("error_code", 1, "unknown email");
        return success();
    }

    private JsonObject changePassword(User u, Map<String, String> f) {
        if (!u.password.equals(f.get("old_encrypted_password"))) return error("error_code", 2, "wrong old password");
        u.password = f.getOrDefault("new_encrypted_password", u.password);
        return success();
    }

    private JsonObject userInformation(User u) {
        JsonObject r = success();
        r.addProperty("username", u.username);
        r.addProperty("bio", u.bio);
        for (String k : new String[] {"public_profile", "public_collection", "public_wishlist", "public_summary"}) {
            r.addProperty(k, 0);
        }
        return r;
    }

    private JsonObject editUserInformation(User u, Map<String, String> f) {
        String name = f.getOrDefault("username", "").trim();
        if (name.isEmpty()) return error("error_code", 2, "username is empty");
        for (User other : usersById.values()) {
            if (other != u && other.username.equals(name)) return error("error_code", 3, "username is taken");
        }
        u.username = name;
        return success();
    }

    private JsonObject userBarcode(User u) {
        String digits = String.format("29%010d", u.id);
        int sum = 0;
        for (int i = 0; i < 12; i++) sum += (digits.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        JsonObject r = success();
        r.addProperty("barcode", digits + (10 - sum % 10) % 10);
        return r;
    }

    // ------------------------------------------------------------------ backup

    /** Reads the app's export, [{12:[1,2,3]},{40:[5]}], into [{bid:12, vol:[1,2,3]}, ...]. */
    private static JsonArray readExport(String text) {
        JsonArray out = new JsonArray();
        if (text == null || text.isEmpty()) return out;
        JsonReader reader = new JsonReader(new StringReader(text));
        reader.setLenient(true);
        for (JsonElement e : new JsonParser().parse(reader).getAsJsonArray()) {
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("bid", Integer.parseInt(entry.getKey()));
                row.add("vol", entry.getValue());
                out.add(row);
            }
        }
        return out;
    }

    /** {manga titles, manga volumes, light-novel titles, light-novel volumes} of a backup. */
    private int[] counts(JsonArray backup) {
        int[] c = new int[4];
        for (JsonElement e : backup) {
            JsonObject b = books.get(e.getAsJsonObject().get("bid").getAsInt());
            int at = b != null && b.get("type").getAsInt() == 2 ? 2 : 0;
            int vols = 0;
            for (JsonElement v : e.getAsJsonObject().getAsJsonArray("vol")) {
                if (v.getAsInt() > 0) vols++;
            }
            if (vols == 0) continue;
            c[at]++;
            c[at + 1] += vols;
        }
        return c;
    }

    private void addCounts(JsonObject r, User u) {
        int[] c = counts(u.backup);
        r.addProperty("lastupdate", u.backupTime);
        r.addProperty("push_manga_title", c[0]);
        r.addProperty("push_manga_volume", c[1]);
        r.addProperty("push_light_novel_title", c[2]);
        r.addProperty("push_light_novel_volume", c[3]);
    }

    private JsonObject pushData(User u, Map<String, String> f) {
        try {
            u.backup = readExport(f.get("user_data"));
            u.wishlist = readExport(f.get("wishlist_data"));
        } catch (RuntimeException e) {
            return error("error_code", 2, "unreadable backup");
        }
        u.backupTime = sqlTime.format(new Date());
        u.backupDevice = f.getOrDefault("device_id", "");
        JsonObject r = success();
        addCounts(r, u);
        r.add("user_data", u.backup);
        r.add("wishlist_data", u.wishlist);
        return r;
    }

    private JsonObject pullData(User u) {
        if (u.backup == null) return error("error_code", 1, "no backup");
        JsonObject r = success();
        r.addProperty("lastupdate", u.backupTime);
        r.add("user_data", u.backup);
        r.add("wishlist_data", u.wishlist);
        return r;
    }

    private JsonObject backupInfo(User u, Map<String, String> f) {
        if (u.backup == null) return error("error_code", 1, "no backup");
        JsonObject r = success();
        addCounts(r, u);
        r.addProperty("same_device", u.backupDevice.equals(f.getOrDefault("device_id", "")) ? 1 : 0);
        return r;
    }

    // ------------------------------------------------------------------ detail, ratings, reviews

    private static JsonObject volume(JsonObject book, int vol) {
        return book.getAsJsonArray("volumes").get(vol - 1).getAsJsonObject();
    }

    private JsonObject itemDetail(Map<String, String> f) {
        JsonObject b = books.get(toInt(f.get("id")));
        if (b == null) return error("error_code", 1, "unknown book");
        JsonArray info = new JsonArray();
        for (JsonElement e : b.getAsJsonArray("volumes")) {
            JsonObject v = e.getAsJsonObject();
            JsonObject row = new JsonObject();
            for (String k : new String[] {"vol", "img", "update", "release"}) row.add(k, v.get(k));
            info.add(row);
        }
        JsonObject r = success();
        r.add("summary", b.get("summary"));
        r.add("volumes_info", info);
        return r;
    }

    private double average(int bid) {
        Map<Integer, Integer> given = ratings.getOrDefault(bid, new HashMap<>());
        if (given.isEmpty()) return 0;
        double sum = 0;
        for (int stars : given.values()) sum += stars;
        return Math.round(sum / given.size() * 100) / 100.0;
    }

    private List<JsonObject> reviewsOf(int bid) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : reviews) {
            if (r.get("book_id").getAsInt() == bid) list.add(r);
        }
        return list;
    }

    private JsonObject reviewRow(JsonObject rv, User viewer) {
        JsonObject row = rv.deepCopy();
        int uid = rv.get("user_id").getAsInt();
        row.addProperty("user", usersById.get(uid).username);
        row.addProperty("review_rating", ratings.getOrDefault(rv.get("book_id").getAsInt(), new HashMap<>()).getOrDefault(uid, 0));
        JsonArray voters = rv.getAsJsonArray("voters");
        row.addProperty("review_vote", voters.size());
        row.addProperty("voted", viewer != null && voters.contains(new com.google.gson.JsonPrimitive(viewer.id)) ? 1 : 0);
        row.remove("voters");
        return row;
    }

    private JsonArray commentsOf(int bid) {
        JsonArray list = new JsonArray();
        for (JsonObject c : comments) {
            if (c.get("book_id").getAsInt() != bid) continue;
            JsonObject row = c.deepCopy();
            row.addProperty("user", usersById.get(c.get("user_id").getAsInt()).username);
            list.add(row);
        }
        return list;
    }

    private JsonObject reviewRating(Map<String, String> f, User viewer) {
        int bid = toInt(f.get("id"));
        Map<Integer, Integer> given = ratings.getOrDefault(bid, new HashMap<>());
        JsonObject r = success();
        r.addProperty("rating", average(bid));
        r.addProperty("user_rating", viewer == null ? 0 : given.getOrDefault(viewer.id, 0));
        r.addProperty("rating_vote_num", given.size());
        for (int star = 1; star <= 5; star++) {
            int n = 0;
            for (int s : given.values()) if (s == star) n++;
            r.addProperty("rate_" + star + "_start_num", n);
        }
        List<JsonObject> list = reviewsOf(bid);
        if (!list.isEmpty()) r.add("random_review", reviewRow(list.get(list.size() - 1), viewer));
        for (JsonObject rv : list) {
            if (viewer != null && rv.get("user_id").getAsInt() == viewer.id) r.add("user_review", reviewRow(rv, viewer));
        }
        JsonArray all = commentsOf(bid), last = new JsonArray();
        for (int i = Math.max(0, all.size() - 3); i < all.size(); i++) last.add(all.get(i));
        r.add("last_comments", last);
        return r;
    }

    private JsonObject rate(User u, Map<String, String> f) {
        int bid = toInt(f.get("id"));
        int stars = (int) Math.round(Double.parseDouble(f.getOrDefault("rating", "0")));
        if (!books.containsKey(bid) || stars < 1 || stars > 5) return error("error_code", 2, "bad rating");
        ratings.computeIfAbsent(bid, k -> new HashMap<>()).put(u.id, stars);
        return reviewRating(f, u);
    }

    private JsonObject review(User u, Map<String, String> f) {
        int bid = toInt(f.get("id"));
        if (!books.containsKey(bid)) return error("error_code", 2, "unknown book");
        JsonObject rv = null;
        for (JsonObject r : reviewsOf(bid)) {
            if (r.get("user_id").getAsInt() == u.id) rv = r;
        }
        if (rv == null) {
            rv = new JsonObject();
            rv.addProperty("review_id", reviews.size() + 1);
            rv.addProperty("book_id", bid);
            rv.addProperty("user_id", u.id);
            rv.add("voters", new JsonArray());
            reviews.add(rv);
        }
        rv.addProperty("review_title", f.getOrDefault("review_title", ""));
        rv.addProperty("review", f.getOrDefault("review", ""));
        rv.addProperty("review_url", f.getOrDefault("review_url", ""));
        rv.addProperty("review_time", sqlTime.format(new Date()));
        return success();
    }

    private JsonObject allReviews(Map<String, String> f, User viewer) {
        JsonArray list = new JsonArray();
        for (JsonObject rv : reviewsOf(toInt(f.get("id")))) list.add(reviewRow(rv, viewer));
        JsonObject r = success();
        r.add("reviews", list);
        return r;
    }

    private JsonObject vote(User u, Map<String, String> f, boolean up) {
        int id = toInt(f.get("review_id"));
        if (id < 1 || id > reviews.size()) return error("error_code", 2, "unknown review");
        JsonArray voters = reviews.get(id - 1).getAsJsonArray("voters");
        com.google.gson.JsonPrimitive me = new com.google.gson.JsonPrimitive(u.id);
        if (up && !voters.contains(me)) voters.add(me);
        if (!up) voters.remove(me);
        return success();
    }

    private JsonObject reportReview(Map<String, String> f) {
        int id = toInt(f.get("review_id"));
        if (id < 1 || id > reviews.size() || f.getOrDefault("report_reason", "").trim().isEmpty()) return error("error_code", 2, "bad report");
        reports.add(new Gson().toJsonTree(f).getAsJsonObject());
        return success();
    }

    private JsonObject comment(User u, Map<String, String> f) {
        int bid = toInt(f.get("id"));
        String text = f.getOrDefault("comment", "").trim();
        if (!books.containsKey(bid) || text.isEmpty()) return error("error_code", 2, "bad comment");
        JsonObject c = new JsonObject();
        c.addProperty("book_id", bid);
        c.addProperty("user_id", u.id);
        c.addProperty("comment", text);
        c.addProperty("comment_time", sqlTime.format(new Date()));
        comments.add(c);
        return success();
    }

    private JsonObject allComments(Map<String, String> f) {
        JsonObject r = success();
        r.add("comments", commentsOf(toInt(f.get("id"))));
        return r;
    }

    private JsonObject bookReport(Map<String, String> f) {
        if (!books.containsKey(toInt(f.get("id")))) return error("error_code", 2, "unknown book");
        reports.add(new Gson().toJsonTree(f).getAsJsonObject());
        return success();
    }

    /** Reports received so far, newest last. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject success() {
        JsonObject r = new JsonObject();
        r.addProperty("result", "success");
        return r;
    }

    private static JsonObject error(String codeName, int code, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("result", "fail");
        r.addProperty(codeName, code);
        r.addProperty("error_message", message);
        return r;
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 40x60 PNG of one colour taken from the name, so each cover looks different. */
    static byte[] png(String name) throws IOException {
        int w = 40, h = 60, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        byte[] raw = new byte[h * (w * 3 + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int at = y * (w * 3 + 1) + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        int len = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, len));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (body.length >>> 24), (byte) (body.length >>> 16), (byte) (body.length >>> 8), (byte) body.length});
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
    }
}
