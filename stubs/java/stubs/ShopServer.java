/*
 * STAND-IN, not part of the app: a small working replacement for the shop's servers (api, log,
 * content, file, web page and SDK hosts), for tests and the start command. Plain JDK 17, no other
 * library. It speaks HTTP/1.1 over plain sockets (one request per connection) rather than through
 * com.sun.net.httpserver, which refuses the raw '|' the app puts in getVideo's device_id.
 *
 * It reads all its data (packages, blend-shape version, brands, categories, items, ads, banners,
 * videos, takes, data zips) from one JSON file and computes each answer from the request; files and
 * images are served from the folder "files" beside that data file (Range and Content-Length
 * honoured; "X.zip" is built on the fly from the folder "X" when no such file exists, with the
 * blend-shape version as its comment, as the app reads a cloth pack's). Every host shares one
 * handler, so the routes do not depend on the host name; the app's host names are pointed here by
 * stubs/hosts (-Djdk.net.hosts.file=stubs/hosts).
 * The package allow-list (/SDK/allowed) and sdk_permission are licence checks: always refused.
 *
 * Start by hand:  java stubs/java/stubs/ShopServer.java stubs/shop-data.json
 *   (data file: args[0], else -Dstubs.data, else stubs/shop-data.json;
 *    ports: -Dstubs.ports=80,4080,8088,9999, bound on 127.0.0.1)
 * From a test:    ShopServer s = ShopServer.start(Paths.get("stubs/shop-data.json")); ... s.stop();
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ShopServer {
    public static final String DEFAULT_PORTS = "80,4080,8088,9999";

    private final Map<String, Object> data;
    private final Path filesDir;
    private final String filesUrl;
    private final List<ServerSocket> sockets = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ShopServer");
        t.setDaemon(true);
        return t;
    });
    private final AtomicInteger sidCounter = new AtomicInteger();
    /** sid issued by log/setDeviceData -> the device data sent with it. */
    private final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    /** Entries accepted by log/setLogData: {sid, key, value, unixtime}. */
    private final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD host/path?query". */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile boolean verbose;

    private ShopServer(Path dataFile) throws IOException {
        Path abs = dataFile.toAbsolutePath().normalize();
        data = obj(Json.parse(Files.readString(abs, StandardCharsets.UTF_8)));
        filesDir = abs.getParent().resolve("files").normalize();
        filesUrl = str(data.get("files_url"));
    }

    /** Starts on the ports of -Dstubs.ports (default 80,4080,8088,9999). */
    public static ShopServer start(Path dataFile) throws IOException {
        int[] ports = Arrays.stream(System.getProperty("stubs.ports", DEFAULT_PORTS).split(","))
                .mapToInt(p -> Integer.parseInt(p.trim())).toArray();
        return start(dataFile, ports);
    }

    /** Starts with the data file of -Dstubs.data (default stubs/shop-data.json). */
    public static ShopServer start() throws IOException {
        return start(Paths.get(System.getProperty("stubs.data", "stubs/shop-data.json")));
    }

    public static ShopServer start(Path dataFile, int... ports) throws IOException {
        ShopServer s = new ShopServer(dataFile);
        try {
            for (int port : ports) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
                s.sockets.add(ss);
                s.pool.execute(() -> s.accept(ss));
            }
        } catch (IOException e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        for (ServerSocket ss : sockets) {
            try {
                ss.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        sockets.clear();
        pool.shutdownNow();
    }

    public Map<String, Map<String, Object>> sessions() { return sessions; }
    public List<Map<String, Object>> logs() { return logs; }
    public List<String> requests() { return requests; }

    public static void main(String[] args) throws Exception {
        Path dataFile = Paths.get(args.length > 0 ? args[0] : System.getProperty("stubs.data", "stubs/shop-data.json"));
        ShopServer s = start(dataFile);
        s.verbose = true;
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("ShopServer (stand-in) serving " + dataFile + " on 127.0.0.1 ports "
                + System.getProperty("stubs.ports", DEFAULT_PORTS));
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private static final class Reply {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 206, "Partial Content", 400, "Bad Request",
            401, "Unauthorized", 404, "Not Found", 410, "Gone", 416, "Range Not Satisfiable", 500, "Internal Server Error");

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                pool.execute(() -> serve(socket));
            } catch (IOException e) {
                if (!ss.isClosed()) e.printStackTrace();
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
            if (c != '\r') b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** One request: request line, headers, a Content-Length body; the answer closes the connection. */
    private void serve(Socket socket) {
        try (socket) {
            socket.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] start = String.valueOf(readLine(in)).split(" ");
            if (start.length < 2) return;
            Map<String, String> headers = new LinkedHashMap<>();
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
            }
            // Only a Content-Length body is read. A request sent with Transfer-Encoding: chunked,
            // which HTTP/1.1 servers accept, gets an empty body here, so handle adds none of its
            // POST form fields to the parameters.
            byte[] body = in.readNBytes(headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0);
            Reply r = handle(start[0], start[1], headers, body);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + r.status + " " + REASONS.getOrDefault(r.status, "Status") + "\r\n");
            r.headers.put("Content-Type", r.type);
            r.headers.put("Content-Length", String.valueOf(r.body.length));
            r.headers.put("Connection", "close");
            r.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(start[0])) out.write(r.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            if (verbose) e.printStackTrace();
        }
    }

    private static Reply json(int status, Object value) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + "<h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String code) {
        return json(status, obj("result", 0, "code", code));
    }

    private Reply handle(String method, String target, Map<String, String> headers, byte[] body) throws IOException {
        int qm = target.indexOf('?');
        // repeated slashes count as one, as web servers merge them (the app's cloth-pack URL has one doubled)
        String path = URLDecoder.decode((qm < 0 ? target : target.substring(0, qm)).replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/{2,}", "/");
        String rawQuery = qm < 0 ? null : target.substring(qm + 1);
        String line = method + " " + headers.get("host") + target;
        requests.add(line);
        if (verbose) System.out.println(line);
        Map<String, String> q = form(rawQuery);
        if ("POST".equals(method)) q.putAll(form(new String(body, StandardCharsets.UTF_8)));
        Reply r;
        try {
            r = route(path, q);
            if (r == null) r = file(path, headers.get("range"));
        } catch (RuntimeException e) {
            e.printStackTrace();
            r = error(500, "ER_SERVER: " + e);
        }
        return r;
    }

    private Reply route(String path, Map<String, String> q) {
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        switch (path) {
            case "/v2/package/chkInfo": return checkInfo(q);
            case "/package/checkBlendVersion": return json(200, obj("results", List.of(obj("blendshape_version", num(data.get("blendshape_version"))))));
            case "/SDK/allowed": return json(200, obj("pkg_nm", q.getOrDefault("pkg_nm", ""), "allowed", false,
                    "status", List.of("NOT_REGISTERED"), "expire", "1970-01-01"));
            case "/log/setDeviceData": return deviceData(q);
            case "/log/setLogData": return logData(q);
            case "/AD/all": return ads(q);
            case "/Brand/all": return brandPages(q);
            case "/brand/list": return brandList(q);
            case "/category/list": return categoryList(q);
            case "/item/list": return itemList(q);
            case "/item/chkAvailability": return availability(q);
            case "/mobile/adv_list": return banners();
            case "/fitting/defaultVideos": return defaultVideos(q);
            case "/fitting/getVideo": return videoBySerial(q);
            case "/Video/Take": return take(q);
            case "/file/getDataZipInfo": return dataZipInfo(q);
            default: break;
        }
        if (path.startsWith("/item/")) return item(path.substring(6), q);
        if (path.equals("/wap") || path.startsWith("/wap/")) return web(path.substring(4), q);
        return null;
    }

    // ------------------------------------------------------------------ endpoints

    private Reply checkInfo(Map<String, String> q) {
        String pkg = q.get("pkg_name"), os = q.getOrDefault("os", "android");
        if (pkg == null || pkg.isEmpty()) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        for (Map<String, Object> p : list("packages")) {
            if (pkg.equals(p.get("pkg_name")) && os.equals(p.get("os"))) {
                // sdk_permission is a licence answer: always refused.
                return json(200, obj("os", os, "app_link", p.get("app_link"), "version", num(p.get("version")),
                        "required_version", num(p.get("required_version")), "sdk_permission", false));
            }
        }
        return error(404, "ER_NOT_MATCH");
    }

    private Reply deviceData(Map<String, String> q) {
        Map<String, Object> device;
        try {
            device = obj(Json.parse(q.getOrDefault("data", "")));
        } catch (RuntimeException e) {
            return error(400, "ER_UNDEFINED_PARAM_ERROR");
        }
        for (String key : new String[] {"os", "package", "device_uuid"}) {
            if (!(device.get(key) instanceof String)) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        }
        String sid = String.format("S%05d%08X", sidCounter.incrementAndGet(), str(device.get("device_uuid")).hashCode());
        sessions.put(sid, device);
        return json(200, obj("result", 1, "sid", sid));
    }

    private Reply logData(Map<String, String> q) {
        Map<String, Object> d;
        try {
            d = obj(Json.parse(q.getOrDefault("data", "")));
        } catch (RuntimeException e) {
            return error(400, "ER_UNDEFINED_PARAM_ERROR");
        }
        String sid = str(d.get("sid"));
        if (sid == null || !sessions.containsKey(sid)) return error(401, "ER_INVALID_SID");
        if (!(d.get("log") instanceof List)) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        int n = 0;
        for (Object o : (List<?>) d.get("log")) {
            Map<String, Object> e = obj(o);
            logs.add(obj("sid", sid, "key", e.get("key"), "value", e.get("value"), "unixtime", d.get("unixtime")));
            n++;
        }
        return json(200, obj("result", 1, "count", n));
    }

    private Reply ads(Map<String, String> q) {
        List<Map<String, Object>> all = list("ads").stream().filter(a -> statusOk(a.get("state"), q.get("state")))
                .sorted(by("priority", true)).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> a : page(all, q)) {
            Map<String, Object> cover = obj("contact_url", url(a.get("image")), "width", a.get("width"), "height", a.get("height"),
                    "registerd_date", a.get("registerd_date"), "updated_date", a.get("updated_date"), "device_type", q.get("device_model"));
            out.add(obj("code", a.get("code"), "name", a.get("name"), "description", a.get("description"), "state", a.get("state"),
                    "priority", a.get("priority"), "official_site_url", a.get("official_site_url"),
                    "registerd_date", a.get("registerd_date"), "updated_date", a.get("updated_date"),
                    "images", obj("cover", List.of(cover))));
        }
        return json(200, obj("info", info(q, out.size(), all.size()), "data", out));
    }

    private Reply brandPages(Map<String, String> q) {
        List<Map<String, Object>> all = brands(q, "state");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : page(all, q)) {
            Map<String, Object> cover = obj("contact_url", url(b.get("cover")), "width", b.get("cover_width"), "height", b.get("cover_height"),
                    "center", b.get("center"), "height_range", b.get("height_range"), "device_type", q.get("device_model"));
            Map<String, Object> bi = obj("contact_url", url(b.get("bi")), "width", b.get("bi_width"), "height", b.get("bi_height"));
            out.add(obj("id", b.get("id"), "code", b.get("code"), "name", b.get("name"), "description", b.get("description"),
                    "state", b.get("status"), "priority", b.get("priority"), "official_site_url", b.get("official_site_url"),
                    "registerd_date", b.get("reg_date"), "updated_date", b.get("updated_date"),
                    "images", obj("cover", List.of(cover), "bi", List.of(bi))));
        }
        return json(200, obj("info", info(q, out.size(), all.size()), "data", out));
    }

    private Reply brandList(Map<String, String> q) {
        List<Map<String, Object>> all = brands(q, "status");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : page(all, q)) {
            out.add(obj("id", b.get("id"), "uuid", b.get("uuid"), "name", b.get("name"), "account_id", b.get("account_id"),
                    "status", b.get("status"), "reg_date", b.get("reg_date")));
        }
        return json(200, obj("info", info(q, out.size(), all.size()), "results", out));
    }

    /** Brands filtered by account_uuid and the status parameter, ordered (default priority, desc). */
    private List<Map<String, Object>> brands(Map<String, String> q, String statusParam) {
        String order = q.getOrDefault("order", "priority");
        return list("brands").stream()
                .filter(b -> q.get("account_uuid") == null || q.get("account_uuid").equals(b.get("account_uuid")))
                .filter(b -> statusOk(b.get("status"), q.get(statusParam)))
                .sorted(by(order, !"asc".equals(q.get("order_type")))).collect(Collectors.toList());
    }

    private Reply categoryList(Map<String, String> q) {
        if (q.get("sex") == null) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> c : list("categories")) {
            if (!q.get("sex").equals(c.get("sex")) || !kidsOk(c.get("kids_yn"), q.get("kids_yn")) || !statusOk(c.get("status"), q.get("status"))) continue;
            if (q.get("brand_id") != null || q.get("account_uuid") != null) {
                boolean used = false;
                for (Map<String, Object> it : list("items")) {
                    Map<String, Object> b = brand(it.get("brand_id"));
                    used |= ids(it.get("category_ids")).contains(num(c.get("id"))) && b != null
                            && (q.get("brand_id") == null || q.get("brand_id").equals(String.valueOf(b.get("id"))))
                            && (q.get("account_uuid") == null || q.get("account_uuid").equals(b.get("account_uuid")));
                }
                if (!used) continue;
            }
            all.add(c);
        }
        all.sort(by("priority", true));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : page(all, q)) {
            out.add(obj("id", c.get("id"), "name", c.get("name"), "status", c.get("status"), "priority", c.get("priority")));
        }
        return json(200, obj("info", info(q, out.size(), all.size()), "results", out));
    }

    private Reply itemList(Map<String, String> q) {
        String show = q.getOrDefault("show", "");
        List<Map<String, Object>> all = new ArrayList<>();
        if (q.get("item_ids") != null) {
            // Asked by id: in the order asked, unknown ids left out (so info.count tells the caller).
            for (String id : q.get("item_ids").split(",")) {
                Map<String, Object> it = item(id.trim());
                if (it != null && kidsOk(it.get("item_kids"), q.get("item_kids")) && accountOk(it, q)) all.add(it);
            }
        } else {
            String name = q.get("item_name");
            for (Map<String, Object> it : list("items")) {
                if (!statusOk(it.get("status"), q.get("item_status")) || !accountOk(it, q)) continue;
                if (name != null && !str(it.get("name")).toLowerCase().contains(name.toLowerCase())) continue;
                if (q.get("brand_id") != null && !q.get("brand_id").equals(String.valueOf(it.get("brand_id")))) continue;
                if (q.get("item_sex") != null && !q.get("item_sex").equals(it.get("item_sex")) && !"unisex".equals(it.get("item_sex"))) continue;
                if (!kidsOk(it.get("item_kids"), q.get("item_kids"))) continue;
                List<Long> cats = new ArrayList<>();
                for (Long c : ids(it.get("category_ids"))) {
                    Map<String, Object> cat = find("categories", c);
                    if (cat != null && statusOk(cat.get("status"), q.get("item_cate_status"))) cats.add(c);
                }
                if (cats.isEmpty() || (q.get("item_cate_id") != null && !cats.contains(Long.parseLong(q.get("item_cate_id"))))) continue;
                all.add(it);
            }
            String order = "price".equals(q.get("order")) ? "item_price" : "registerd_date";
            all.sort(by(order, !"asc".equals(q.get("order_type"))));
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> it : page(all, q)) out.add(itemJson(it, show, q.get("td_status")));
        return json(200, obj("info", info(q, out.size(), all.size()), "results", out));
    }

    private Reply item(String id, Map<String, String> q) {
        Map<String, Object> it = item(id);
        if (it == null || !accountOk(it, q)) return json(404, obj("result", 0, "code", "ER_NOT_MATCH", "results", List.of()));
        return json(200, obj("results", List.of(itemJson(it, "thumbnail,td_list,td_fitting,categories", null))));
    }

    private Map<String, Object> itemJson(Map<String, Object> it, String show, String tdStatus) {
        Map<String, Object> brand = brand(it.get("brand_id"));
        Map<String, Object> o = obj("id", it.get("id"), "uuid", it.get("uuid"), "name", it.get("name"),
                "item_sex", it.get("item_sex"), "item_kids", it.get("item_kids"),
                "purchase_url", data.get("web_url") + "/product?item_id=" + it.get("id"),
                "item_price", ((Number) it.get("item_price")).doubleValue(), "currency", it.get("currency"),
                "brand_id", it.get("brand_id"), "brand_name", brand != null ? brand.get("name") : null,
                "sale_type", it.get("sale_type"), "status", it.get("status"), "registerd_date", it.get("registerd_date"));
        List<String> parts = Arrays.asList(show.split(","));
        if (parts.contains("thumbnail")) o.put("item_thumbnail_url", url(it.get("thumbnail")));
        if (parts.contains("categories")) {
            List<Object> cats = new ArrayList<>();
            for (Long c : ids(it.get("category_ids"))) {
                Map<String, Object> cat = find("categories", c);
                if (cat != null) cats.add(obj("id", c, "name", cat.get("name")));
            }
            o.put("category_list", cats);
        }
        if (parts.contains("td_list")) {
            List<Object> tds = new ArrayList<>();
            for (Object t : (List<?>) it.getOrDefault("td_list", List.of())) {
                Map<String, Object> td = obj(t);
                if (!statusOk(td.get("status"), tdStatus)) continue;
                Map<String, Object> e = obj("id", td.get("id"), "code", td.get("code"), "make_category_name", td.get("make_category_name"),
                        "rep_yn", td.get("rep_yn"), "status", td.get("status"));
                if (parts.contains("td_fitting")) {
                    e.put("td_fitting_files", obj("package", fileInfo(td.get("package")), "thumbnail", fileInfo(td.get("thumbnail"))));
                }
                tds.add(e);
            }
            o.put("td_list", tds);
        }
        return o;
    }

    private Reply availability(Map<String, String> q) {
        String ids = q.get("item_ids");
        if (ids == null || ids.isEmpty()) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        List<Object> gone = new ArrayList<>();
        for (String id : ids.split(",")) {
            Map<String, Object> it = item(id.trim());
            if (it == null || !"activated".equals(it.get("status"))) gone.add(obj("item_id", id.trim()));
        }
        return json(200, obj("result", 1, "not_available_item_ids", gone));
    }

    private Reply banners() {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> b : list("banners")) {
            if (!"activated".equals(b.get("state"))) continue;
            out.add(obj("image", url(b.get("image")), "type", b.get("type"), "data", b.get("data")));
        }
        return json(200, obj("datas", obj("adv_list", obj("item", out))));
    }

    private Map<String, Object> videoJson(Map<String, Object> v) {
        String base = url(v.get("path")) + "/";
        return obj("serial", v.get("serial"), "sex", v.get("sex"), "kids_yn", v.get("kids_yn"), "video", base + "Video.mp4",
                "animation", base + "Animation.bin", "capture", base + "Capture.png",
                "background", v.get("background") != null ? url(v.get("background")) : "null", "version", v.get("version"));
    }

    private Reply defaultVideos(Map<String, String> q) {
        String sex = q.get("sex");
        if (sex == null) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> v : list("videos")) {
            if (Boolean.TRUE.equals(v.get("default")) && !Boolean.TRUE.equals(v.get("deleted"))
                    && ("all".equals(sex) || sex.equals(v.get("sex"))) && kidsOk(v.get("kids_yn"), q.get("kids_yn"))) {
                out.add(videoJson(v));
            }
        }
        return json(200, obj("results", out));
    }

    private Reply videoBySerial(Map<String, String> q) {
        String serial = q.get("serial");
        if (serial == null || serial.isEmpty() || q.get("device_id") == null) return error(400, "ER_UNDEFINED_PARAM_ERROR");
        for (Map<String, Object> v : list("videos")) {
            if (serial.equalsIgnoreCase(str(v.get("serial")))) {
                if (Boolean.TRUE.equals(v.get("deleted"))) return error(410, "ER_DELETED_DATA");
                return json(200, obj("result", videoJson(v)));
            }
        }
        return error(404, "ER_NOT_MATCH");
    }

    private Reply take(Map<String, String> q) {
        String guid = q.get("Guid");
        if (guid == null) return json(400, obj("Result", -1));
        for (Map<String, Object> t : list("takes")) {
            if (guid.equals(t.get("guid"))) return json(200, obj("Result", 1, "Guid", guid, "User", q.get("User")));
        }
        return json(200, obj("Result", 0, "Guid", guid));
    }

    private Reply dataZipInfo(Map<String, String> q) {
        Map<String, Object> results = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj(data.get("contents")).entrySet()) {
            Map<String, Object> c = obj(e.getValue());
            results.put(e.getKey(), obj("version", c.get("version"), "url", url(c.get("url"))));
        }
        return json(200, obj("results", results));
    }

    /** The web pages the app's WebViews open (under /wap). */
    private Reply web(String page, Map<String, String> q) {
        StringBuilder b = new StringBuilder();
        if (page.isEmpty() || page.equals("/")) {                     // the mall, ?mode=app&app_ver=N
            for (Map<String, Object> it : list("items")) {
                if (!"activated".equals(it.get("status"))) continue;
                String wish = Json.write(obj("dispatch_no", it.get("id"), "regist", 1, "doFitting", 0, "data", obj("id", str(it.get("id")),
                        "rep_td_id", str(obj(((List<?>) it.get("td_list")).get(0)).get("id")), "category_id", str(ids(it.get("category_ids")).get(0)),
                        "item_sex", it.get("item_sex"), "item_kids", str(it.get("item_kids")), "sample", "0")));
                b.append("<p><a href=\"").append(data.get("web_url")).append("/product?item_id=").append(it.get("id")).append("\">")
                        .append(esc(str(it.get("name")))).append("</a> <button onclick='FNSMall.setWishItem(").append(esc(Json.write(wish)))
                        .append(")'>wish</button></p>");
            }
            return html("Mall", b + "<script>function onFinishedGetWishListId(r){} function onFinishedSetWishItem(r){}"
                    + " function requestAllCategory(){}</script>");
        }
        if (page.equals("/app/home_menu")) {
            for (Map<String, Object> br : brands(obj2(q, "status", q.get("brand_status")), "status")) {
                String arg = Json.write(obj("id", br.get("id"), "name", br.get("name")));
                b.append("<p><a href='#' onclick='AndroidFitnshop.goBrand(").append(esc(Json.write(arg))).append(")'>")
                        .append(esc(str(br.get("name")))).append("</a></p>");
            }
            return html("Home", b + "<script>AndroidFitnshop.dispatchDataLoadingStatus('{\"status\":\"success\"}');"
                    + " function moveScrollTop(){window.scrollTo(0,0);}</script>");
        }
        if (page.equals("/product")) {
            Map<String, Object> it = item(q.getOrDefault("item_id", ""));
            if (it == null) return new Reply(404, "text/html; charset=utf-8", "<h1>No such item</h1>".getBytes(StandardCharsets.UTF_8));
            Map<String, Object> br = brand(it.get("brand_id"));
            b.append("<p>").append(esc(br != null ? str(br.get("name")) : "")).append("</p><p>").append(it.get("item_price")).append(' ')
                    .append(esc(str(it.get("currency")))).append("</p>");
            if ("order".equals(q.get("opt"))) b.append("<p>Order, size ").append(esc(q.getOrDefault("size", ""))).append("</p>");
            return html(str(it.get("name")), b.toString());
        }
        if (page.startsWith("/brand/")) {
            Map<String, Object> br = brand(Long.valueOf(intParam(Map.of("id", page.substring(7)), "id", -1)));
            if (br == null) return new Reply(404, "text/html; charset=utf-8", "<h1>No such brand</h1>".getBytes(StandardCharsets.UTF_8));
            for (Map<String, Object> it : list("items")) {
                if (!br.get("id").equals(it.get("brand_id")) || !"activated".equals(it.get("status"))) continue;
                b.append("<p><a href=\"").append(data.get("web_url")).append("/product?item_id=").append(it.get("id")).append("\">")
                        .append(esc(str(it.get("name")))).append("</a></p>");
            }
            return html(str(br.get("name")), b.toString());
        }
        if (page.endsWith("/view/privacy") || page.endsWith("/view/terms")) {
            String kind = page.substring(page.lastIndexOf('/') + 1);
            return html(kind.equals("privacy") ? "Privacy policy" : "Terms of use", "<p>" + esc(str(data.get("shop_name"))) + " (" + esc(kind) + ", "
                    + esc(q.getOrDefault("type", "")) + ")</p>");
        }
        return new Reply(404, "text/html; charset=utf-8", "<h1>Not found</h1>".getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ files

    /** A file under files/ (Range "bytes=N-" honoured), or X.zip built from the folder X; else null. */
    private Reply file(String path, String range) throws IOException {
        Path f = filesDir.resolve(path.substring(1)).normalize();
        byte[] bytes;
        if (!f.startsWith(filesDir)) return error(404, "ER_NOT_FOUND");
        if (Files.isRegularFile(f)) {
            bytes = Files.readAllBytes(f);
        } else if (path.endsWith(".zip") && Files.isDirectory(Paths.get(f.toString().replaceAll("\\.zip$", "")))) {
            bytes = zip(Paths.get(f.toString().replaceAll("\\.zip$", "")), str(data.get("blendshape_version")));
        } else {
            return error(404, "ER_NOT_FOUND");
        }
        // Only the first byte position of a Range is used, and the rest of the file is always
        // sent. An end ("bytes=0-99") is ignored. A suffix range ("bytes=-500"), which in HTTP
        // means the last 500 bytes, leaves start empty and so serves from byte 0. In a list of
        // ranges only the first start counts.
        int from = 0;
        if (range != null && range.startsWith("bytes=")) {
            String start = range.substring(6, range.indexOf('-') < 0 ? range.length() : range.indexOf('-')).trim();
            from = start.isEmpty() ? 0 : Integer.parseInt(start);
        }
        String name = f.getFileName().toString();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = Map.of("png", "image/png", "jpg", "image/jpeg", "mp4", "video/mp4", "zip", "application/zip",
                "json", "application/json", "txt", "text/plain").getOrDefault(ext, "application/octet-stream");
        Reply r;
        // Any Range header counts here, even one whose unit is not "bytes". There from stays 0, so
        // a non-empty file gets a 206 with all its bytes, and an empty file gets a 416. An HTTP
        // server would ignore an unknown unit and answer 200.
        if (range != null && from >= bytes.length) {
            r = new Reply(416, type, new byte[0]);
            r.headers.put("Content-Range", "bytes */" + bytes.length);
        } else if (range != null) {
            r = new Reply(206, type, Arrays.copyOfRange(bytes, from, bytes.length));
            r.headers.put("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        } else {
            r = new Reply(200, type, bytes);
        }
        r.headers.put("Accept-Ranges", "bytes");
        return r;
    }

    /**
     * Same bytes every time (sorted entries, fixed times), so the size probe matches the download.
     * The comment is the blend-shape version the content is made for (the app checks a cloth pack's).
     */
    private static byte[] zip(Path dir, String comment) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos); Stream<Path> walk = Files.walk(dir)) {
            zos.setComment(comment);
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry e = new ZipEntry(dir.relativize(p).toString().replace('\\', '/'));
                e.setTime(1451606400000L);
                zos.putNextEntry(e);
                zos.write(Files.readAllBytes(p));
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    private Map<String, Object> fileInfo(Object rel) {
        String hash = "";
        try {
            Path f = filesDir.resolve(str(rel)).normalize();
            if (Files.isRegularFile(f)) {
                StringBuilder h = new StringBuilder();
                for (byte x : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f))) h.append(String.format("%02x", x));
                hash = h.toString();
            }
        } catch (Exception e) {
            hash = "";
        }
        return obj("hash", hash, "url", url(rel));
    }

    // ------------------------------------------------------------------ data helpers

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, String> obj2(Map<String, String> q, String key, String value) {
        Map<String, String> m = new LinkedHashMap<>(q);
        if (value != null) m.put(key, value);
        return m;
    }

    private List<Map<String, Object>> list(String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (data.get(key) instanceof List) for (Object o : (List<?>) data.get(key)) out.add(obj(o));
        return out;
    }

    private Map<String, Object> find(String key, long id) {
        for (Map<String, Object> m : list(key)) if (m.get("id") instanceof Number && num(m.get("id")) == id) return m;
        return null;
    }

    private Map<String, Object> brand(Object id) { return id instanceof Number ? find("brands", num(id)) : null; }

    /** An item by numeric id or by uuid. */
    private Map<String, Object> item(String id) {
        for (Map<String, Object> it : list("items")) {
            if (id.equals(String.valueOf(it.get("id"))) || id.equals(it.get("uuid"))) return it;
        }
        return null;
    }

    private boolean accountOk(Map<String, Object> it, Map<String, String> q) {
        Map<String, Object> b = brand(it.get("brand_id"));
        return q.get("account_uuid") == null || (b != null && q.get("account_uuid").equals(b.get("account_uuid")));
    }

    private static List<Long> ids(Object o) {
        List<Long> out = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<?>) o) out.add(num(x));
        return out;
    }

    private String url(Object rel) {
        String s = str(rel);
        return s == null || s.startsWith("http") ? s : filesUrl + s;
    }

    /** A status parameter: absent or "all" lets everything through, else a comma list. */
    private static boolean statusOk(Object status, String param) {
        return param == null || param.isEmpty() || param.equals("all") || Arrays.asList(param.split(",")).contains(String.valueOf(status));
    }

    private static boolean kidsOk(Object kids, String param) {
        return param == null || param.isEmpty() || param.equals("all") || param.equals(String.valueOf(kids));
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, Map<String, String> q) {
        int start = Math.max(0, Math.min(all.size(), intParam(q, "start", 0)));
        int count = intParam(q, "count", all.size());
        return all.subList(start, count < 0 ? all.size() : Math.min(all.size(), start + count));
    }

    private static Map<String, Object> info(Map<String, String> q, int count, int total) {
        return obj("start", intParam(q, "start", 0), "count", count, "total", total);
    }

    private static int intParam(Map<String, String> q, String key, int def) {
        try {
            return Integer.parseInt(q.get(key).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static Comparator<Map<String, Object>> by(String field, boolean desc) {
        Comparator<Map<String, Object>> c = (a, b) -> {
            Object x = a.get(field), y = b.get(field);
            if (x instanceof Number && y instanceof Number) return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return String.valueOf(x).compareTo(String.valueOf(y));
        };
        return desc ? c.reversed() : c;
    }

    private static long num(Object o) { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o)); }

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    /** application/x-www-form-urlencoded (also a query string); a bare "&123" becomes key "123". */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            m.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    // ------------------------------------------------------------------ JSON

    /** Minimal JSON: objects are LinkedHashMap, arrays ArrayList, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("JSON: trailing text at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void need(char c) { if (!eat(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i); }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("JSON: value expected at " + i);
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do { ws(); String k = string(); need(':'); m.put(k, value()); } while (eat(','));
                need('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                need(']');
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[] {"true", "false", "null"}) {
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw new IllegalArgumentException("JSON: bad value at " + st);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            if (s.charAt(i) != '"') throw new IllegalArgumentException("JSON: string expected at " + i);
            StringBuilder b = new StringBuilder();
            for (i++; s.charAt(i) != '"'; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    c = s.charAt(++i);
                    if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; continue; }
                    c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                }
                b.append(c);
            }
            i++;
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) { b.append(sep); write(b, o); sep = ","; }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(v);                                  // Number, Boolean or null
            }
        }
    }
}
