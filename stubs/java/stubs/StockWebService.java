/*
 * A stand-in for the Stock Manager app's web service, for tests and local runs.
 *
 * It answers every path the app calls (POST <endpoint>/<path>.php, a JSON object body, ?user_id=…&token=…
 * where the user is required) from an in-memory JSON store loaded from a seed file, and serves placeholder
 * images under GET /res/item/<file> and /res/shop/<file> from the "images" folder next to the seed file.
 * Answers are {"state":"success","return_data":…}; a missing user or a wrong token gets HTTP 403 with
 * {"state":"fail","message":"INVALID_TOKEN"}, a shop that is not the user's HTTP 403 "SHOP_NOT_ALLOWED",
 * an unknown purchase order or stock request HTTP 404, a malformed body HTTP 400.
 *
 * Uses only the JDK (com.sun.net.httpserver) and org.json.
 *   java -cp <classes>:<android-all jar> stubs.StockWebService [port=8080] [seed=stubs/seed.json]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Each request is dispatched by path: a GET under /res/item/ or /res/shop/ reads a file from the
 * images folder, a POST to a registered name plus ".php" goes through api, and anything else gets
 * a 404 "UNKNOWN_PATH" answer. In api, a lock on the store is held while the signed-in user is
 * resolved from user_id and token (for every route except main/login) and the handler runs.
 * Handlers read and change the store's JSON objects in place, so changes are seen by later calls
 * until stop. Nothing here writes the store back to the seed file. List routes are cut into pages
 * by page, with a default count of 20. Items and orders are shaped by itemOut and orderOut on
 * copies, which fill in default values.
 */
public class StockWebService {

    private static final List<String> OUTSTANDING = Arrays.asList("PLACED", "UNPAID", "PAID");
    private static final List<String> PO_STATUSES =
            Arrays.asList("ACTIVE", "SENT", "PARTIALLY_RECEIVED", "COMPLETED", "CANCELED");

    private static boolean verbose;

    private final JSONObject data;
    private final Path imageDir;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Handler> routes = new HashMap<>();

    /** One API call: its JSON body and its signed-in user (null for main/login). */
    private static final class Call {
        JSONObject body;
        JSONObject user;
        String host;
    }

    private interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** A refused call, answered with this HTTP code and {"state":"fail","message":…}. */
    private static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Life cycle
    // ---------------------------------------------------------------------------------------------

    private StockWebService(int port, Path seed) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        Path parent = seed.toAbsolutePath().getParent();
        imageDir = parent.resolve("images");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stock-web-service");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        routes();
    }

    /** Starts the service on 127.0.0.1 (port 0: any free port) with the seed file's data. */
    public static StockWebService start(int port, String seedPath) {
        try {
            StockWebService s = new StockWebService(port, Paths.get(seedPath));
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException("bad seed file " + seedPath, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The live store; synchronize on it when changing it while the app runs. */
    public JSONObject data() {
        return data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/seed.json";
        verbose = true;
        StockWebService s = start(port, seed);
        System.out.println("Stock web service stand-in on http://127.0.0.1:" + s.port() + " (seed " + seed + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        new CountDownLatch(1).await();
    }

    private void routes() {
        routes.put("main/login", this::login);
        routes.put("main/load_init_data_2", this::loadInitData);
        routes.put("change_password/update_password", this::updatePassword);
        routes.put("user/load", c -> new JSONObject().put("timezones", copy(table("timezones"))));
        routes.put("user/update_timezone", this::updateTimezone);
        routes.put("change_shop/get_shops", this::getShops);
        routes.put("shop/update_default_shop", c -> {
            c.user.put("default_shop_id", shop(c).getString("shop_id"));
            return "SUCCESS";
        });
        routes.put("search_item/load", this::loadCategories);
        routes.put("search_item/search_items", this::searchItems);
        routes.put("scan_item/search_items_by_sku", this::searchItemsBySku);
        routes.put("item/get_item", this::getItem);
        routes.put("purchase_order_details_item/get_item", this::getItem);
        routes.put("stock/update_stock", c -> updateItem(c, false, "stock"));
        routes.put("stock/bulk_update_stock", c -> updateItem(c, true, "stock"));
        routes.put("sku/update_sku", c -> updateItem(c, false, "sku"));
        routes.put("sku/bulk_update_sku", c -> updateItem(c, true, "sku"));
        routes.put("stock_log/get_stock_log", this::getStockLog);
        routes.put("order/get_outstanding_orders", this::getOutstandingOrders);
        routes.put("note/get_notes", this::getNotes);
        routes.put("create_note/create_note", this::createNote);
        routes.put("edit_note/update_note", this::updateNote);
        routes.put("edit_note/delete_note", this::deleteNote);
        routes.put("purchase_order/get_purchase_orders", this::getPurchaseOrders);
        routes.put("purchase_order_details/get_purchase_order", this::getPurchaseOrder);
        routes.put("purchase_order_details/update_status", this::updatePurchaseOrderStatus);
        routes.put("purchase_order_details_received_items/get_received_items", this::getReceivedItems);
        routes.put("purchase_order_details_receive_items/receive_items", this::receiveItems);
        routes.put("stock_request/get_stock_requests", this::getStockRequests);
        routes.put("stock_request_details/get_request", this::getStockRequest);
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP
    // ---------------------------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        int code;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && (path.startsWith("/res/item/") || path.startsWith("/res/shop/"))) {
                code = image(ex, path.substring(path.indexOf('/', 5) + 1));
            } else if ("POST".equals(method) && path.endsWith(".php") && routes.containsKey(path.substring(1, path.length() - 4))) {
                code = api(ex, path.substring(1, path.length() - 4));
            } else {
                code = 404;
                send(ex, 404, "application/json; charset=utf-8", fail("UNKNOWN_PATH"));
            }
            if (verbose) System.out.println(method + " " + path + " -> " + code);
        } finally {
            ex.close();
        }
    }

    private int api(HttpExchange ex, String name) throws IOException {
        int code = 200;
        String answer;
        try {
            Call c = new Call();
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            c.body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            c.host = ex.getRequestHeaders().getFirst("Host");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (data) {
                if (!name.equals("main/login")) c.user = signedInUser(query.get("user_id"), query.get("token"));
                Object result = routes.get(name).handle(c);
                answer = new JSONObject().put("state", "success").put("return_data", result).toString();
            }
        } catch (Refused r) {
            code = r.code;
            answer = fail(r.getMessage());
        } catch (Exception e) {
            code = 400;
            answer = fail("BAD_REQUEST: " + e.getMessage());
        }
        send(ex, code, "application/json; charset=utf-8", answer);
        return code;
    }

    private int image(HttpExchange ex, String encodedName) throws IOException {
        String name = URLDecoder.decode(encodedName, "UTF-8");
        Path file = imageDir.resolve(name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found");
            return 404;
        }
        String lower = name.toLowerCase();
        String type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".gif") ? "image/gif"
                : lower.endsWith(".webp") ? "image/webp" : "image/jpeg";
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
        return 200;
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static String fail(String message) {
        try {
            return new JSONObject().put("state", "fail").put("message", message).toString();
        } catch (Exception e) {
            return "{\"state\":\"fail\"}";
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    // ---------------------------------------------------------------------------------------------
    // Users, shops, start-up data
    // ---------------------------------------------------------------------------------------------

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's token: md5(user_id + md5(password)), lowercase hex. */
    static String token(JSONObject user) {
        return md5(user.optString("user_id") + md5(user.optString("password")));
    }

    private JSONObject signedInUser(String userId, String token) throws Refused {
        JSONObject user = first("users", u -> u.optString("user_id").equals(userId));
        if (user == null || token == null || !token.equals(token(user))) throw new Refused(403, "INVALID_TOKEN");
        return user;
    }

    private static JSONObject userOut(JSONObject user) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : new String[]{"user_id", "username", "email", "timezone", "default_shop_id", "password_expiry_date"}) {
            out.put(k, user.opt(k) == null ? "" : user.get(k));
        }
        return out;
    }

    private List<JSONObject> shopsOf(JSONObject user) {
        return rows("shops", s -> s.optString("user_id").equals(user.optString("user_id")));
    }

    /** The request's shop_id, which must be one of the user's shops. */
    private JSONObject shop(Call c) throws Refused {
        String id = str(c.body, "shop_id");
        JSONObject shop = first("shops", s -> s.optString("shop_id").equals(id));
        if (shop == null || !shop.optString("user_id").equals(c.user.optString("user_id"))) throw new Refused(403, "SHOP_NOT_ALLOWED");
        return shop;
    }

    private static JSONObject shopOut(JSONObject shop, JSONObject user) throws Exception {
        JSONObject out = copy(shop);
        out.remove("configuration");
        out.remove("subscription");
        out.put("default_shop", shop.optString("shop_id").equals(user.optString("default_shop_id")) ? "1" : "0");
        return out;
    }

    private static JSONObject configuration(JSONObject shop) throws Exception {
        JSONObject conf = shop == null ? null : shop.optJSONObject("configuration");
        return new JSONObject()
                .put("decimal_point", conf == null ? "." : conf.optString("decimal_point", "."))
                .put("currency_symbol_before_amount", conf == null ? "1" : conf.optString("currency_symbol_before_amount", "1"));
    }

    private Object login(Call c) throws Exception {
        String username = str(c.body, "username").trim();
        String password = str(c.body, "password");
        JSONObject user = first("users", u -> u.optString("username").equalsIgnoreCase(username) && u.optString("password").equals(password));
        if (user == null || username.isEmpty()) return new JSONObject().put("login_state", "INCORR_LOGIN_INFO");
        return userOut(user).put("login_state", "SUCCESS");
    }

    private Object loadInitData(Call c) throws Exception {
        List<JSONObject> shops = shopsOf(c.user);
        JSONObject shop = null;
        for (JSONObject s : shops) if (s.optString("shop_id").equals(c.user.optString("default_shop_id"))) shop = s;
        if (shop == null && !shops.isEmpty()) shop = shops.get(0);
        String base = "http://" + (c.host != null ? c.host : "127.0.0.1:" + port());
        JSONObject out = new JSONObject()
                .put("user", userOut(c.user))
                .put("shop", shop == null ? new JSONObject().put("shop_id", "-1") : shopOut(shop, c.user))
                .put("shop_configuration", configuration(shop))
                .put("currencies", copy(table("currencies")))
                .put("item_res_url", base + "/res/item/")
                .put("shop_res_url", base + "/res/shop/");
        // Offer the newest version of this platform above the app's own; forced if any newer one is forced.
        String platform = str(c.body, "platform").isEmpty() ? "android" : str(c.body, "platform");
        double appVersion = dbl(c.body, "app_version", 0);
        JSONObject newest = null;
        boolean forced = false;
        for (JSONObject v : rows("app_versions", v -> v.optString("platform").equalsIgnoreCase(platform))) {
            double value = dbl(v, "version_value", 0);
            if (value <= appVersion) continue;
            forced |= v.optString("force_update").equals("1");
            if (newest == null || value > dbl(newest, "version_value", 0)) newest = v;
        }
        if (newest != null) out.put("app_version_update", copy(newest).put("force_update", forced ? "1" : "0"));
        return out;
    }

    private Object updatePassword(Call c) throws Exception {
        String oldPassword = str(c.body, "old_password");
        String newPassword = str(c.body, "new_password");
        if (!oldPassword.equals(c.user.optString("password"))) return "INCORR_PASSWORD";
        if (newPassword.equals(oldPassword)) return "PASSWORDS_SAME";
        if (newPassword.length() <= 3) return "INVALID_PASSWORD";
        c.user.put("password", newPassword);
        c.user.put("password_expiry_date", time(new Date(System.currentTimeMillis() + 180L * 24 * 3600 * 1000)));
        return "SUCCESS";
    }

    private Object updateTimezone(Call c) throws Exception {
        String tz = str(c.body, "timezone");
        if (first("timezones", t -> t.optString("time_zone").equals(tz)) == null) return "FAIL";
        c.user.put("timezone", tz);
        return "SUCCESS";
    }

    private Object getShops(Call c) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject s : shopsOf(c.user)) {
            JSONObject sub = s.optJSONObject("subscription");
            if (sub == null) sub = new JSONObject().put("shop_subscription_id", "-1").put("shop_id", s.optString("shop_id"));
            JSONObject conf = configuration(s);
            out.put(shopOut(s, c.user).put("subscription", copy(sub))
                    .put("decimal_point", conf.get("decimal_point"))
                    .put("currency_symbol_before_amount", conf.get("currency_symbol_before_amount")));
        }
        return out;
    }

    // ---------------------------------------------------------------------------------------------
    // Items, stock, SKU, stock log
    // ---------------------------------------------------------------------------------------------

    private Object loadCategories(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        List<JSONObject> cats = rows("categories", k -> k.optString("shop_id").equals(sid));
        cats.sort(Comparator.comparingInt((JSONObject k) -> intOf(k.opt("position"), 0)).thenComparingInt(k -> intOf(k.opt("category_id"), 0)));
        JSONArray out = new JSONArray();
        for (JSONObject k : cats) {
            out.put(new JSONObject().put("category_id", k.optString("category_id")).put("category_name", k.optString("category_name"))
                    .put("parent_category_id", k.optString("parent_category_id", "0")).put("position", k.optString("position", "0")));
        }
        // Items without a category are offered as category "0".
        out.put(new JSONObject().put("category_id", "0").put("category_name", "Uncategorized").put("parent_category_id", "0").put("position", "0"));
        return new JSONObject().put("categories", out);
    }

    private List<JSONObject> itemsOf(JSONObject shop) {
        String sid = shop.optString("shop_id");
        List<JSONObject> items = rows("items", i -> i.optString("shop_id").equals(sid));
        items.sort(Comparator.comparingInt(i -> intOf(i.opt("item_id"), 0)));
        return items;
    }

    private static List<String> skus(JSONObject item) {
        List<String> skus = new ArrayList<>();
        skus.add(item.optString("sku"));
        for (JSONObject v : objects(item.optJSONArray("item_variations"))) skus.add(v.optString("sku"));
        return skus;
    }

    /** Every keyword word must be in the name or a SKU; category "-1" is all, "0" uncategorized, else exact. */
    private Object searchItems(Call c) throws Exception {
        String[] words = str(c.body, "keywords").trim().toLowerCase().split("\\s+");
        String category = str(c.body, "category_id").isEmpty() ? "-1" : str(c.body, "category_id");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : itemsOf(shop(c))) {
            String cat = item.optString("category_id", "0");
            if (!category.equals("-1") && !category.equals(cat.isEmpty() ? "0" : cat)) continue;
            String text = (item.optString("item_name") + "\n" + String.join("\n", skus(item))).toLowerCase();
            boolean all = true;
            for (String w : words) all &= w.isEmpty() || text.contains(w);
            if (all) found.add(item);
        }
        return page(found, c, "item_count", "items", StockWebService::itemOut);
    }

    private Object searchItemsBySku(Call c) throws Exception {
        String sku = str(c.body, "sku").trim();
        JSONArray out = new JSONArray();
        for (JSONObject item : itemsOf(shop(c))) {
            for (String s : skus(item)) {
                if (!sku.isEmpty() && s.trim().equalsIgnoreCase(sku)) {
                    out.put(itemOut(item));
                    break;
                }
            }
        }
        return new JSONObject().put("items", out);
    }

    private JSONObject findItem(JSONObject shop, String itemId) {
        return first("items", i -> i.optString("item_id").equals(itemId) && i.optString("shop_id").equals(shop.optString("shop_id")));
    }

    private static JSONObject findVariation(JSONObject item, String value) {
        for (JSONObject v : objects(item.optJSONArray("item_variations"))) if (v.optString("variation_value").equals(value)) return v;
        return null;
    }

    private Object getItem(Call c) throws Exception {
        JSONObject item = findItem(shop(c), str(c.body, "item_id"));
        return item == null ? new JSONObject().put("item_id", "-1") : itemOut(item);
    }

    /** stock/… and sku/… updates: one item or variation ("item_variation"), or every variation (bulk). */
    private Object updateItem(Call c, boolean bulk, String field) throws Exception {
        JSONObject shop = shop(c);
        JSONObject item = findItem(shop, str(c.body, "item_id"));
        if (item == null) return "FAIL";
        List<JSONObject> targets = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<JSONObject> variations = objects(item.optJSONArray("item_variations"));
        if (bulk && !variations.isEmpty()) {
            targets.addAll(variations);
            for (JSONObject v : variations) names.add(v.optString("variation_value"));
        } else {
            String name = bulk ? "" : str(c.body, "item_variation");
            JSONObject target = name.isEmpty() ? item : findVariation(item, name);
            if (target == null) return "FAIL";
            targets.add(target);
            names.add(name);
        }
        if (field.equals("sku")) {
            for (JSONObject t : targets) t.put("sku", str(c.body, "sku").trim());
            return "SUCCESS";
        }
        double stock = dbl(c.body, "stock", Double.NaN);
        boolean byWeight = item.optString("sell_by_weight").equals("1");
        if (Double.isNaN(stock) || Double.isInfinite(stock) || (!byWeight && stock != Math.rint(stock))) return "FAIL";
        for (int i = 0; i < targets.size(); i++) setStock(shop, item, names.get(i), targets.get(i), stock, "MANUAL_UPDATE", null, null);
        return "SUCCESS";
    }

    /** Sets an item's or variation's stock and logs the change with the resulting stock. */
    private void setStock(JSONObject shop, JSONObject item, String variation, JSONObject target, double stock,
                          String type, String refKey, String refValue) throws Exception {
        double newStock = round3(stock);
        double change = round3(newStock - target.optDouble("stock", 0));
        target.put("stock", newStock);
        if (change == 0) return;
        JSONObject log = new JSONObject()
                .put("stock_log_id", nextId("stock_logs", "stock_log_id")).put("shop_id", shop.optString("shop_id"))
                .put("item_id", item.optString("item_id")).put("item_variation", variation)
                .put("stock_change", change).put("stock", newStock).put("type", type)
                .put("order_id", "0").put("purchase_order_id", "0").put("stock_request_id", "0").put("sale_number", "0")
                .put("log_time", time(new Date()));
        if (refKey != null) log.put(refKey, refValue);
        table("stock_logs").put(log);
    }

    private Object getStockLog(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        String itemId = str(c.body, "item_id");
        List<JSONObject> logs = rows("stock_logs", l -> l.optString("shop_id").equals(sid) && l.optString("item_id").equals(itemId));
        logs.sort(newestFirst("log_time", "stock_log_id"));
        return page(logs, c, "stock_log_count", "stock_log", StockWebService::copy);
    }

    // ---------------------------------------------------------------------------------------------
    // Orders, notes
    // ---------------------------------------------------------------------------------------------

    private Object getOutstandingOrders(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        List<JSONObject> orders = rows("orders", o -> o.optString("shop_id").equals(sid) && OUTSTANDING.contains(o.optString("status")));
        orders.sort(newestFirst("order_time", "order_id"));
        return page(orders, c, "outstanding_order_count", "outstanding_orders", StockWebService::orderOut);
    }

    private Object getNotes(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        List<JSONObject> notes = rows("notes", n -> n.optString("shop_id").equals(sid));
        notes.sort(newestFirst("note_date", "note_id"));
        return page(notes, c, "note_count", "notes", StockWebService::copy);
    }

    private JSONObject findNote(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        String id = str(c.body, "note_id");
        return first("notes", n -> n.optString("note_id").equals(id) && n.optString("shop_id").equals(sid));
    }

    private Object createNote(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        String content = str(c.body, "note");
        if (content.trim().isEmpty()) return new JSONObject().put("note_id", "-1").put("content", "").put("note_date", "");
        JSONObject note = new JSONObject().put("note_id", nextId("notes", "note_id")).put("shop_id", sid)
                .put("content", content).put("note_date", time(new Date()));
        table("notes").put(note);
        return copy(note);
    }

    private Object updateNote(Call c) throws Exception {
        JSONObject note = findNote(c);
        String content = str(c.body, "note");
        if (note == null || content.trim().isEmpty()) return "FAIL";
        note.put("content", content);
        return "SUCCESS";
    }

    private Object deleteNote(Call c) throws Exception {
        JSONObject note = findNote(c);
        JSONArray notes = table("notes");
        for (int i = 0; i < notes.length(); i++) {
            if (notes.opt(i) == note && note != null) {
                notes.remove(i);
                return "SUCCESS";
            }
        }
        return "FAIL";
    }

    // ---------------------------------------------------------------------------------------------
    // Purchase orders, stock requests
    // ---------------------------------------------------------------------------------------------

    private Object getPurchaseOrders(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        List<JSONObject> pos = rows("purchase_orders", p -> p.optString("shop_id").equals(sid));
        pos.sort(newestFirst("create_time", "purchase_order_id"));
        return page(pos, c, "purchase_order_count", "purchase_orders", p -> {
            JSONObject out = copy(p);
            out.remove("items");
            return out;
        });
    }

    private JSONObject purchaseOrder(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        String id = str(c.body, "purchase_order_id");
        JSONObject po = first("purchase_orders", p -> p.optString("purchase_order_id").equals(id) && p.optString("shop_id").equals(sid));
        if (po == null) throw new Refused(404, "PURCHASE_ORDER_NOT_FOUND");
        return po;
    }

    private List<JSONObject> receivedOf(JSONObject po) {
        List<JSONObject> received = rows("purchase_order_received_items", r -> r.optString("purchase_order_id").equals(po.optString("purchase_order_id")));
        received.sort(newestFirst("received_time", "purchase_order_received_item_id"));
        return received;
    }

    private Object getPurchaseOrder(Call c) throws Exception {
        JSONObject po = purchaseOrder(c);
        return new JSONObject().put("items", copy(po.optJSONArray("items"))).put("received_item_count", receivedOf(po).size());
    }

    private Object updatePurchaseOrderStatus(Call c) throws Exception {
        JSONObject po = purchaseOrder(c);
        String status = str(c.body, "status");
        if (!PO_STATUSES.contains(status)) return "FAIL";
        po.put("status", status);
        return "SUCCESS";
    }

    private Object getReceivedItems(Call c) throws Exception {
        JSONObject po = purchaseOrder(c);
        return page(receivedOf(po), c, "received_item_count", "received_items", StockWebService::copy)
                .put("items", copy(po.optJSONArray("items")));
    }

    /** Records each (purchase_order_item_ids[i], purchase_order_item_qtys[i]) and adds it to stock. */
    private Object receiveItems(Call c) throws Exception {
        JSONObject shop = shop(c);
        JSONObject po = purchaseOrder(c);
        JSONArray ids = c.body.optJSONArray("purchase_order_item_ids");
        JSONArray qtys = c.body.optJSONArray("purchase_order_item_qtys");
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String poItemId = ids.optString(i);
            double qty = qtys == null ? Double.NaN : dbl(qtys.opt(i), Double.NaN);
            JSONObject poItem = null;
            for (JSONObject p : objects(po.optJSONArray("items"))) if (p.optString("purchase_order_item_id").equals(poItemId)) poItem = p;
            JSONObject item = poItem == null ? null : findItem(shop, poItem.optString("item_id"));
            String variation = poItem == null ? "" : poItem.optString("item_variation");
            JSONObject target = item == null ? null : variation.isEmpty() ? item : findVariation(item, variation);
            JSONObject record = new JSONObject().put("purchase_order_received_item_id", "-1")
                    .put("purchase_order_id", po.optString("purchase_order_id")).put("purchase_order_item_id", poItemId)
                    .put("received_quantity", Double.isNaN(qty) ? "0" : num(qty)).put("received_time", "");
            if (target != null && !Double.isNaN(qty) && !Double.isInfinite(qty) && qty > 0) {
                setStock(shop, item, variation, target, target.optDouble("stock", 0) + qty,
                        "PURCHASE_ORDER", "purchase_order_id", po.optString("purchase_order_id"));
                record.put("purchase_order_received_item_id", nextId("purchase_order_received_items", "purchase_order_received_item_id"))
                        .put("received_time", time(new Date()));
                table("purchase_order_received_items").put(copy(record));
            }
            out.put(record);
        }
        return out;
    }

    private String shopName(String id) {
        JSONObject s = first("shops", x -> x.optString("shop_id").equals(id));
        return s == null ? "" : s.optString("shop_name");
    }

    private String itemName(String id) {
        JSONObject i = first("items", x -> x.optString("item_id").equals(id));
        return i == null ? "" : i.optString("item_name");
    }

    private Object getStockRequests(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        List<JSONObject> reqs = rows("stock_requests", r -> r.optString("from_shop_id").equals(sid) || r.optString("to_shop_id").equals(sid));
        reqs.sort(newestFirst("create_time", "stock_request_id"));
        return page(reqs, c, "request_count", "requests", r -> {
            JSONObject out = copy(r);
            out.remove("items");
            return out.put("from_shop_name", shopName(r.optString("from_shop_id"))).put("to_shop_name", shopName(r.optString("to_shop_id")));
        });
    }

    private Object getStockRequest(Call c) throws Exception {
        String sid = shop(c).getString("shop_id");
        String id = str(c.body, "request_id");
        JSONObject req = first("stock_requests", r -> r.optString("stock_request_id").equals(id)
                && (r.optString("from_shop_id").equals(sid) || r.optString("to_shop_id").equals(sid)));
        if (req == null) throw new Refused(404, "STOCK_REQUEST_NOT_FOUND");
        JSONArray items = new JSONArray();
        for (JSONObject i : objects(req.optJSONArray("items"))) {
            items.put(copy(i).put("from_item_name", itemName(i.optString("from_item_id"))).put("to_item_name", itemName(i.optString("to_item_id"))));
        }
        return new JSONObject().put("items", items);
    }

    // ---------------------------------------------------------------------------------------------
    // Records as the app reads them
    // ---------------------------------------------------------------------------------------------

    private static final Object[] ITEM_DEFAULTS = {"category_id", "0", "item_name", "", "price", "0.00", "on_sale_price", "",
            "on_sale_expiry_date", "", "postage_template_id", "0", "weight", "0", "thumbnail", "", "stock", 0, "sku", "",
            "purchase_price", "", "tax_rate", JSONObject.NULL, "low_stock_threshold", "0", "featured", "0", "sell_by_weight", "0",
            "supplier_id", "0", "popular", "0", "suspended", "0"};
    private static final Object[] VARIATION_DEFAULTS = {"variation_value", "", "price", JSONObject.NULL, "on_sale_price", JSONObject.NULL,
            "on_sale_expiry_date", JSONObject.NULL, "postage_template_id", JSONObject.NULL, "weight", JSONObject.NULL, "stock", 0,
            "low_stock_threshold", JSONObject.NULL, "sku", "", "purchase_price", JSONObject.NULL};
    private static final Object[] DETAIL_DEFAULTS = {"order_detail_id", "0", "item_id", "0", "item_name", "", "item_thumbnail", "",
            "quantity", 0, "item_variation", "", "item_sku", "", "price", "0.00", "tax_rate", "0"};

    private static JSONObject withDefaults(JSONObject o, Object[] defaults) {
        try {
            for (int i = 0; i < defaults.length; i += 2) {
                String k = (String) defaults[i];
                boolean nullable = defaults[i + 1] == JSONObject.NULL;
                if (!o.has(k) || (!nullable && o.isNull(k))) o.put(k, defaults[i + 1]);
            }
            return o;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An item with every key ItemItem and ItemVariationItem read. */
    static JSONObject itemOut(JSONObject item) {
        try {
            JSONObject out = withDefaults(copy(item), ITEM_DEFAULTS);
            JSONArray images = out.optJSONArray("item_images");
            if (images == null) out.put("item_images", images = new JSONArray());
            if (out.optString("thumbnail").isEmpty() && images.length() > 0) out.put("thumbnail", images.getJSONObject(0).optString("image_name"));
            JSONArray variations = out.optJSONArray("item_variations");
            if (variations == null) out.put("item_variations", variations = new JSONArray());
            for (JSONObject v : objects(variations)) {
                withDefaults(v, VARIATION_DEFAULTS);
                if (!v.has("item_variation_id")) v.put("item_variation_id", "0");
                v.put("item_id", out.optString("item_id"));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An order with every key OrderDetailItem reads in each of its details. */
    static JSONObject orderOut(JSONObject order) {
        try {
            JSONObject out = copy(order);
            JSONArray details = out.optJSONArray("details");
            if (details == null) out.put("details", details = new JSONArray());
            for (JSONObject d : objects(details)) {
                withDefaults(d, DETAIL_DEFAULTS).put("order_id", out.optString("order_id"))
                        .put("order_time", out.optString("order_time")).put("shop_id", out.optString("shop_id"));
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Store helpers
    // ---------------------------------------------------------------------------------------------

    private interface Out {
        JSONObject apply(JSONObject o) throws Exception;
    }

    private JSONArray table(String name) {
        JSONArray t = data.optJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            try {
                data.put(name, t);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return t;
    }

    private static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        return list;
    }

    private List<JSONObject> rows(String table, Predicate<JSONObject> p) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : objects(table(table))) if (p.test(o)) list.add(o);
        return list;
    }

    private JSONObject first(String table, Predicate<JSONObject> p) {
        List<JSONObject> list = rows(table, p);
        return list.isEmpty() ? null : list.get(0);
    }

    private String nextId(String table, String key) {
        int max = 0;
        for (JSONObject o : objects(table(table))) max = Math.max(max, intOf(o.opt(key), 0));
        return String.valueOf(max + 1);
    }

    /** Slices by the request's "offset" and "count" and reports the total under countKey. */
    private static JSONObject page(List<JSONObject> all, Call c, String countKey, String listKey, Out out) throws Exception {
        int offset = Math.max(0, intOf(c.body.opt("offset"), 0));
        int count = intOf(c.body.opt("count"), 20);
        if (count <= 0) count = 20;
        JSONArray list = new JSONArray();
        for (int i = offset; i < all.size() && i < (long) offset + count; i++) list.put(out.apply(all.get(i)));
        return new JSONObject().put(countKey, all.size()).put(listKey, list);
    }

    private static Comparator<JSONObject> newestFirst(String timeKey, String idKey) {
        return Comparator.comparing((JSONObject o) -> o.optString(timeKey)).thenComparingInt(o -> intOf(o.opt(idKey), 0)).reversed();
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONArray copy(JSONArray a) {
        try {
            return a == null ? new JSONArray() : new JSONArray(a.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    private static int intOf(Object v, int def) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? def : (int) Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dbl(Object v, double def) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return v == null || v == JSONObject.NULL ? def : Double.parseDouble(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double dbl(JSONObject o, String key, double def) {
        return dbl(o.opt(key), def);
    }

    private static double round3(double d) {
        return Math.round(d * 1000) / 1000.0;
    }

    private static String num(double d) {
        return BigDecimal.valueOf(round3(d)).stripTrailingZeros().toPlainString();
    }

    private static String time(Date d) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
    }
}
