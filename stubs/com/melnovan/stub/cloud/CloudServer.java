/*
 * Stand-in for the app's cloud service: the account / device / location / share / order API that
 * mynt.cloud.CloudRX posts to (Config.URL_API) and the wallet API of wallet.cloud.WalletApi
 * (WalletApi.BASE_URL). It is a small HTTP server on loopback that keeps everything in memory and
 * answers from what earlier calls stored. Payment itself is not done: every order stays unpaid.
 *
 * Start: java -cp target/classes com.melnovan.stub.cloud.CloudServer [port]   (0 or none: any free
 * port). It prints its base URL; point the app at it with CloudSettings.setBaseUrl /
 * WalletUtils.setBaseUrl or the system properties mynt.cloud.base_url / mynt.wallet.base_url.
 *
 * Protocol (as the app speaks it): POST base + path, form-urlencoded or multipart fields; the logged
 * in calls carry user_id and token; replies are JSON with "ret" 0, or "ret" code and "msg".
 * Error codes chosen here: 100001 email taken, 100002 no such user, 100003 wrong password,
 * 100012 bad token (the app logs out), 110001 no such device, 110006 device bound to another
 * user, 110007 not the device's owner, 118002 no wallet, 118003 wrong wallet password,
 * 404 unknown path. Times are in seconds.
 */
package com.melnovan.stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class CloudServer {

    private static final String[] NUMERIC_FIELDS = {"latitude", "longitude", "radius", "usage",
            "is_lost", "control", "disconnected_time", "battery", "mynt_type", "update_time",
            "is_control_enable", "exercise_goal", "is_owner", "work_status", "is_activity_tracking"};
    // Fields every request carries; they are not device data.
    private static final String[] COMMON_FIELDS = {"app_id", "app_version", "lang", "script",
            "region", "time_zone", "channel", "login_device_uuid", "user_id", "token"};
    // SIM top-up price list: months -> money.
    private static final int[] PACKAGE_MONTHS = {1, 3, 6, 12};
    private static final double[] PACKAGE_MONEY = {10, 28, 54, 100};
    // Seconds of real-time tracking a device may use.
    private static final long REALTIME_LIMIT = 1800;

    static class User {
        long id;
        String email, name, pass, avatar = "", token = "", uuid, walletAddress;
    }

    static class Device {
        long id;
        long owner;
        Map<String, String> fields = new LinkedHashMap<>();
        List<Object> usages = new ArrayList<>();
        List<Object> controls = new ArrayList<>();
        String pic = "";
        long picTime;
    }

    static class Order {
        String orderNo, sn, iccid;
        long user, createTime, updateTime;
        int months, status = 1, type;
        double money;
    }

    static class Wallet {
        String address, password;
        long owner;
        double balance;
        List<Map<String, Object>> records = new ArrayList<>();
    }

    static class Fail extends Exception {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, Device> devices = new LinkedHashMap<>();
    // sn -> user the device is bound to
    private final Map<String, Long> bindings = new HashMap<>();
    // sn -> (friend user id -> privilege)
    private final Map<String, Map<Long, Integer>> shares = new HashMap<>();
    // sn -> phone reports of where the device was seen: {sn, latitude, longitude, found_time, radius}
    private final Map<String, List<Map<String, Object>>> foundLocations = new HashMap<>();
    // sn -> tracker positions: {latitude, longitude, update_time, location_type}
    private final Map<String, List<Map<String, Object>>> gpsLocations = new HashMap<>();
    private final Map<String, List<long[]>> batteries = new HashMap<>();
    private final Map<String, String> iccids = new HashMap<>();
    private final Map<String, Long> simExpiry = new HashMap<>();
    private final Map<String, Long> networkChecks = new HashMap<>();
    private final Map<String, Long> shutdowns = new HashMap<>();
    // session id -> {sn, begin time}
    private final Map<String, Object[]> realtimeSessions = new HashMap<>();
    private final Map<String, Long> realtimeUsed = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Wallet> wallets = new HashMap<>();
    // transaction uuid -> {state, create_time}
    private final Map<String, long[]> transactions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> sharePages = new HashMap<>();
    private final List<Long> serviceRequests = new ArrayList<>();
    private long nextUserId = 10001;
    private long nextDeviceId = 1;
    private long nextOrder = 1;

    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        CloudServer cloud = new CloudServer().start(port);
        System.out.println("cloud stand-in listening on " + cloud.getBaseUrl());
    }

    public CloudServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The tracker sn reaching the service over its own SIM card, as it does when the app asks it
     * to check its network.
     */
    public synchronized void trackerReached(String sn) {
        networkChecks.put(sn, System.currentTimeMillis() / 1000);
    }

    /**
     * The operator's record of the SIM card in tracker sn: its plan runs until expiry (seconds).
     */
    public synchronized void simExpires(String sn, long expiry) {
        simExpiry.put(sn, expiry);
    }

    /**
     * The service crediting a reward to a wallet (202 a new wallet, 201 an invitation, 203 a find,
     * 301 steps, 302 outdoors), as it does on events outside the app.
     */
    public synchronized void reward(String address, int type, double money) {
        Wallet w = wallets.get(address);
        w.balance += money;
        w.records.add(obj("type", type, "create_time", System.currentTimeMillis() / 1000, "state", 1,
                "account", money));
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        byte[] reply;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                synchronized (this) {
                    if (path.startsWith("share/") && sharePages.containsKey(path)) {
                        reply = sharePages.get(path).getBytes(StandardCharsets.UTF_8);
                        type = "text/html; charset=utf-8";
                    } else if (files.containsKey(path)) {
                        reply = files.get(path);
                        type = "image/jpeg";
                    } else {
                        status = 404;
                        reply = new byte[0];
                    }
                }
            } else if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                reply = new byte[0];
            } else {
                Map<String, String> form = new HashMap<>();
                Map<String, byte[]> parts = new HashMap<>();
                String query = ex.getRequestURI().getRawQuery();
                if (query != null) {
                    parseUrlEncoded(query, form);
                }
                String tag = form.remove("tag");
                readBody(ex, form, parts);
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("ret", 0);
                out.put("msg", "ok");
                try {
                    synchronized (this) {
                        dispatch(path, tag, form, parts, out);
                    }
                } catch (Fail f) {
                    out.clear();
                    out.put("ret", f.code);
                    out.put("msg", f.getMessage());
                }
                reply = toJson(out).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(reply);
            }
        }
        ex.close();
    }

    private void dispatch(String path, String tag, Map<String, String> f, Map<String, byte[]> parts,
                          Map<String, Object> out) throws Fail {
        long now = System.currentTimeMillis() / 1000;
        switch (path) {
            // ---- accounts ----
            case "user/register": {
                String email = req(f, "email");
                if (findByEmail(email) != null) {
                    throw new Fail(100001, "email already registered");
                }
                User u = new User();
                u.id = nextUserId++;
                u.email = email;
                u.name = req(f, "user_name");
                u.pass = req(f, "pass");
                u.token = newToken();
                u.uuid = f.get("login_device_uuid");
                users.put(u.id, u);
                out.put("user", obj("user_id", u.id, "token", u.token));
                return;
            }
            case "user/login": {
                User u = findByEmail(req(f, "email"));
                if (u == null) {
                    throw new Fail(100002, "no such user");
                }
                if (!u.pass.equals(f.get("pass"))) {
                    throw new Fail(100003, "wrong password");
                }
                u.token = newToken();
                String uuid = f.get("login_device_uuid");
                boolean otherDevice = u.uuid != null && uuid != null && !u.uuid.equals(uuid);
                if (u.uuid == null) {
                    u.uuid = uuid;
                }
                out.put("user", obj("user_id", u.id, "user_name", u.name, "avatar", u.avatar,
                        "token", u.token));
                out.put("login_device_check", otherDevice ? 1 : 0);
                return;
            }
            case "user/forget": {
                if (findByEmail(req(f, "email")) == null) {
                    throw new Fail(100002, "no such user");
                }
                return;
            }
            case "sys/sync":
                // Knows no build newer than the caller's: no "app_new".
                return;
            case "app/i18n":
                // Holds no language package newer than the caller's.
                out.put("i18n", obj("version", toInt(f.get("version")), "download_url", ""));
                return;
            default:
                break;
        }

        // ---- everything below needs a signed-in user ----
        User me = auth(f);
        switch (path) {
            case "user/logout":
                me.token = "";
                return;
            case "user/uuid/update":
                me.uuid = f.get("login_device_uuid");
                return;
            case "user/uuid/check": {
                String uuid = f.get("login_device_uuid");
                out.put("delete", me.uuid != null && uuid != null && !me.uuid.equals(uuid) ? 1 : 0);
                return;
            }
            case "user/update":
                me.name = req(f, "user_name");
                return;
            case "user/password":
                if (!me.pass.equals(f.get("old_pass"))) {
                    throw new Fail(100003, "wrong password");
                }
                me.pass = req(f, "new_pass");
                return;
            case "user/avatar": {
                byte[] pic = parts.get("pic");
                if (pic == null) {
                    throw new Fail(403, "pic missing");
                }
                me.avatar = storeFile("avatar/" + me.id + "_" + now, pic);
                out.put("avatar", me.avatar);
                return;
            }
            case "user/avatar/delete":
                me.avatar = "";
                return;
            case "user/reqcustomerservice":
                serviceRequests.add(me.id);
                return;
            case "user/search": {
                String name = req(f, "user_name").toLowerCase();
                List<Object> found = new ArrayList<>();
                for (User u : users.values()) {
                    if (u.id != me.id && u.name != null && u.name.toLowerCase().contains(name)) {
                        found.add(obj("user_id", u.id, "avatar", u.avatar, "user_name", u.name));
                    }
                }
                out.put("users", found);
                return;
            }
            case "user/info": {
                Map<String, Object> user = obj("user_id", me.id, "user_name", me.name, "avatar",
                        me.avatar);
                Wallet w = me.walletAddress == null ? null : wallets.get(me.walletAddress);
                if (w != null) {
                    user.put("wallet", obj("address", w.address, "balance", w.balance));
                }
                out.put("user", user);
                return;
            }

            // ---- devices ----
            case "device/authorize": {
                String sn = req(f, "sn");
                bind(sn, me);
                return;
            }
            case "mynt/device/bind":
                bind(req(f, "sn"), me);
                return;
            case "mynt/device/add": {
                String sn = req(f, "sn");
                bind(sn, me);
                Device d = null;
                for (Device old : devices.values()) {
                    if (old.owner == me.id && sn.equals(old.fields.get("sn"))) {
                        d = old;
                    }
                }
                if (d == null) {
                    d = new Device();
                    d.id = nextDeviceId++;
                    d.owner = me.id;
                    devices.put(d.id, d);
                }
                putFields(d, f);
                d.usages = parseArray(f.get("init_usage_value"));
                d.controls = parseArray(f.get("init_control_value"));
                out.put("device_id", String.valueOf(d.id));
                return;
            }
            case "mynt/device/update":
            case "mynt/device/update/frequent": {
                Device d = ownDevice(me, f.get("device_id"));
                putFields(d, f);
                if (f.containsKey("usage_value")) {
                    d.usages = merge(d.usages, parseArray(f.get("usage_value")), "sync".equals(tag));
                }
                if (f.containsKey("control_value")) {
                    d.controls = merge(d.controls, parseArray(f.get("control_value")),
                            "sync".equals(tag));
                }
                return;
            }
            case "mynt/device/delete": {
                Device d = ownDevice(me, f.get("device_id"));
                devices.remove(d.id);
                String sn = d.fields.get("sn");
                bindings.remove(sn);
                shares.remove(sn);
                return;
            }
            case "mynt/device/get": {
                Device d = visibleDevice(me, f.get("device_id"));
                Map<String, Object> dev = deviceJson(d, me);
                dev.put("usage_value", d.usages);
                dev.put("control_value", d.controls);
                out.put("device", dev);
                return;
            }
            case "mynt/device/list": {
                List<Object> list = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (canSee(me, d)) {
                        list.add(deviceJson(d, me));
                    }
                }
                out.put("devices", list);
                return;
            }
            case "mynt/device/lost": {
                Device d = ownDevice(me, f.get("device_id"));
                d.fields.put("is_lost", String.valueOf(toInt(f.get("is_lost"))));
                return;
            }
            case "mynt/device/pic/add": {
                Device d = ownDevice(me, f.get("device_id"));
                byte[] pic = parts.get("pic");
                if (pic == null) {
                    throw new Fail(403, "pic missing");
                }
                d.pic = storeFile("pic/" + d.id + "_" + now, pic);
                d.picTime = now;
                out.put("pic", d.pic);
                return;
            }
            case "mynt/device/pic/delete": {
                Device d = ownDevice(me, f.get("device_id"));
                d.pic = "";
                d.picTime = now;
                return;
            }
            case "mynt/device/sync":
                out.put("devices", sync(me, parseArray(req(f, "devices"))));
                return;
            case "mynt/device/battery/upload":
                for (Object o : parseArray(req(f, "batteries"))) {
                    Map<?, ?> b = (Map<?, ?>) o;
                    String sn = String.valueOf(b.get("sn"));
                    list(batteries, sn).add(new long[]{toLong(b.get("battery")),
                            toLong(b.get("update_time"))});
                }
                return;
            case "mynt/device/battery": {
                String sn = req(f, "sn");
                long start = toLong(f.get("starttime"));
                long end = toLong(f.get("endtime"));
                List<Object> data = new ArrayList<>();
                for (long[] b : list(batteries, sn)) {
                    if (b[1] >= start && b[1] <= end) {
                        data.add(obj("sn", sn, "battery", String.valueOf(b[0]), "createtime",
                                String.valueOf(b[1])));
                    }
                }
                out.put("data", data);
                return;
            }
            case "mynt/device/share": {
                String sn = req(f, "sn");
                String key = "share/" + newToken().substring(0, 12);
                sharePages.put(key, "<html><body><p>" + escape(sn) + "</p><p>"
                        + escape(f.get("latitude")) + ", " + escape(f.get("longitude"))
                        + "</p></body></html>");
                out.put("url", baseOf() + key);
                return;
            }

            // ---- locations ----
            case "device/location/upload": {
                String sn = req(f, "sn");
                list(foundLocations, sn).add(obj("sn", sn, "latitude", toDouble(f.get("latitude")),
                        "longitude", toDouble(f.get("longitude")), "found_time",
                        toLong(f.get("loc_time")), "radius", toDouble(f.get("radius"))));
                return;
            }
            case "device/location/latest": {
                Map<String, Object> latest = null;
                for (Map<String, Object> l : list(foundLocations, req(f, "sn"))) {
                    if (latest == null || toLong(l.get("found_time")) >= toLong(latest.get("found_time"))) {
                        latest = l;
                    }
                }
                if (latest != null) {
                    out.put("location", obj("latitude", latest.get("latitude"), "longitude",
                            latest.get("longitude"), "loc_time", latest.get("found_time")));
                }
                return;
            }
            case "mynt/device/location": {
                String sn = req(f, "sn");
                List<Map<String, Object>> all = new ArrayList<>(list(foundLocations, sn));
                all.sort((a, b) -> Long.compare(toLong(b.get("found_time")), toLong(a.get("found_time"))));
                int page = Math.max(1, toInt(f.get("page")));
                int size = Math.max(1, toInt(f.get("page_size")));
                List<Object> slice = new ArrayList<>();
                for (int i = (page - 1) * size; i < all.size() && i < page * size; i++) {
                    Map<String, Object> l = all.get(i);
                    slice.add(obj("sn", sn, "latitude", l.get("latitude"), "longitude",
                            l.get("longitude"), "found_time", l.get("found_time")));
                }
                out.put("locations", slice);
                out.put("count", all.size());
                return;
            }
            case "mynt/device/found_status": {
                // Where the caller's lost devices were last seen.
                List<Object> found = new ArrayList<>();
                for (Device d : devices.values()) {
                    if (canSee(me, d) && "1".equals(d.fields.get("is_lost"))) {
                        List<Map<String, Object>> seen = list(foundLocations, d.fields.get("sn"));
                        if (!seen.isEmpty()) {
                            found.add(seen.get(seen.size() - 1));
                        }
                    }
                }
                out.put("locations", found);
                return;
            }
            case "gdevice/location/upload":
                for (Object o : parseArray(req(f, "locations"))) {
                    Map<?, ?> l = (Map<?, ?>) o;
                    list(gpsLocations, String.valueOf(l.get("sn"))).add(obj("latitude",
                            toDouble(l.get("latitude")), "longitude", toDouble(l.get("longitude")),
                            "update_time", toLong(l.get("create_time")), "location_type", 1));
                }
                return;
            case "gdevice/location/list": {
                long start = toLong(f.get("start_time"));
                long end = toLong(f.get("end_time"));
                List<Object> result = new ArrayList<>();
                for (Map<String, Object> l : list(gpsLocations, req(f, "sn"))) {
                    long t = toLong(l.get("update_time"));
                    if (t >= start && t <= end) {
                        result.add(l);
                    }
                }
                out.put("locations", result);
                return;
            }
            case "gdevice/activity": {
                Device d = deviceBySn(me, req(f, "sn"));
                // No tracker reports steps to this stand-in: the goal is the stored one, steps 0.
                out.put("exercise_goal", d == null ? 0 : toInt(d.fields.get("exercise_goal")));
                out.put("calorie_goal", 0);
                out.put("activity_step", 0);
                out.put("activity_cal", 0);
                return;
            }
            case "gdevice/location/realtimelocation/time": {
                String sn = req(f, "sn");
                out.put("limit_duration_time", REALTIME_LIMIT);
                out.put("used_duration_time", usedRealtime(sn, now));
                return;
            }
            case "gdevice/location/realtimelocation": {
                String sn = req(f, "sn");
                String session = f.get("reqsession_id");
                if (session == null || session.isEmpty() || !realtimeSessions.containsKey(session)) {
                    if (usedRealtime(sn, now) >= REALTIME_LIMIT) {
                        throw new Fail(110008, "real-time tracking time used up");
                    }
                    session = newToken().substring(0, 16);
                    realtimeSessions.put(session, new Object[]{sn, now});
                }
                out.put("reqsession_id", session);
                List<Map<String, Object>> track = list(gpsLocations, sn);
                if (!track.isEmpty()) {
                    out.put("location", track.get(track.size() - 1));
                }
                return;
            }
            case "gdevice/location/realtimelocation/stop": {
                Object[] s = realtimeSessions.remove(f.get("reqsession_id"));
                if (s != null) {
                    realtimeUsed.merge((String) s[0], now - (Long) s[1], Long::sum);
                }
                return;
            }
            case "gdevice/iccid/upload": {
                String sn = req(f, "sn");
                iccids.put(sn, req(f, "iccid"));
                out.put("sim_type", 201);
                return;
            }
            case "simcard/status": {
                String sn = req(f, "sn");
                String iccid = iccids.get(sn);
                long expiry = simExpiry.getOrDefault(sn, 0L);
                out.put("iccid", iccid == null ? "" : iccid);
                out.put("sim_type", 201);
                out.put("sim_status", iccid == null ? 105 : 101);
                out.put("expiry_time", expiry);
                out.put("update_time", now);
                out.put("arrearage_state", iccid != null && expiry <= now ? 1 : 0);
                return;
            }
            case "gdevice/command/shutdown":
                shutdowns.put(req(f, "sn"), now);
                return;
            case "gdevice/network/check":
                // The last time the tracker reached the service over its SIM; 0 if it never did
                out.put("check_time", networkChecks.getOrDefault(req(f, "sn"), 0L));
                return;

            // ---- sharing with friends ----
            case "friend/share": {
                String sn = req(f, "sn");
                ownDeviceBySn(me, sn);
                int privilege = toInt(f.get("privilege"));
                for (String id : req(f, "friend_ids").split(",")) {
                    long friend = toLong(id.trim());
                    if (!users.containsKey(friend)) {
                        throw new Fail(100002, "no such user: " + id);
                    }
                    shares.computeIfAbsent(sn, k -> new LinkedHashMap<>()).put(friend, privilege);
                }
                return;
            }
            case "friend/share/list": {
                String sn = req(f, "sn");
                List<Object> friends = new ArrayList<>();
                for (Map.Entry<Long, Integer> e : shares.getOrDefault(sn, new HashMap<>()).entrySet()) {
                    User u = users.get(e.getKey());
                    friends.add(obj("user_id", u.id, "avatar", u.avatar, "user_name", u.name,
                            "privilege", e.getValue()));
                }
                out.put("friends", friends);
                return;
            }
            case "friend/share/delete": {
                String sn = req(f, "sn");
                long friend = toLong(f.get("friend_id"));
                // The owner takes a share back, or the friend leaves it.
                if (friend != me.id) {
                    ownDeviceBySn(me, sn);
                }
                Map<Long, Integer> s = shares.get(sn);
                if (s != null) {
                    s.remove(friend);
                }
                return;
            }
            case "friend/share/update": {
                String sn = req(f, "sn");
                ownDeviceBySn(me, sn);
                Map<Long, Integer> s = shares.get(sn);
                long friend = toLong(f.get("friend_id"));
                if (s == null || !s.containsKey(friend)) {
                    throw new Fail(100002, "not shared with " + friend);
                }
                s.put(friend, toInt(f.get("privilege")));
                return;
            }

            // ---- orders ----
            case "pay/package": {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < PACKAGE_MONTHS.length; i++) {
                    list.add(obj("money", PACKAGE_MONEY[i], "month", PACKAGE_MONTHS[i]));
                }
                out.put("package", list);
                return;
            }
            case "pay/order/wechat":
            case "pay/order/alipay": {
                Order o = newOrder(me, req(f, "sn"), toInt(f.get("months")),
                        path.endsWith("alipay") ? 2 : 1, now);
                out.put("orderno", o.orderNo);
                if (o.type == 1) {
                    String nonce = newToken().substring(0, 16);
                    // The sign here is the hex of a Java hashCode over order number, nonce and
                    // time, and appid and partnerid are fixed text. WeChat Pay's app payment
                    // instead needs a prepayid from its own unified-order call and a sign made
                    // with the merchant key over the sorted parameters (MD5 or HMAC-SHA256). These
                    // parameters therefore cannot open a real payment in the WeChat client.
                    out.put("pay_param", obj("appid", "stand-in", "partnerid", "stand-in",
                            "prepayid", "prepay_" + o.orderNo, "package", "Sign=WXPay",
                            "noncestr", nonce, "timestamp", String.valueOf(now),
                            "sign", Integer.toHexString((o.orderNo + nonce + now).hashCode()),
                            "out_trade_no", o.orderNo));
                } else {
                    // Alipay's app payment expects an order string carrying app_id, method,
                    // biz_content and a signature made with the merchant's private key. This one
                    // holds only the order number, amount, months and sn, with no signature, so
                    // the Alipay client cannot pay it.
                    out.put("pay_param", obj("order_str", "out_trade_no=" + o.orderNo
                            + "&total_amount=" + o.money + "&subject=" + o.months + "m&sn=" + o.sn));
                }
                return;
            }
            case "pay/order/get": {
                Order o = orders.get(req(f, "orderno"));
                if (o == null || o.user != me.id) {
                    throw new Fail(404, "no such order");
                }
                out.put("order", orderJson(o));
                return;
            }
            case "pay/order/list": {
                List<Order> mine = new ArrayList<>();
                for (Order o : orders.values()) {
                    if (o.user == me.id) {
                        mine.add(0, o);
                    }
                }
                int page = Math.max(1, toInt(f.get("page")));
                int size = Math.max(1, toInt(f.get("page_size")));
                List<Object> slice = new ArrayList<>();
                for (int i = (page - 1) * size; i < mine.size() && i < page * size; i++) {
                    slice.add(orderJson(mine.get(i)));
                }
                out.put("orders", slice);
                return;
            }

            // ---- wallet ----
            case "wallet/create": {
                Wallet w = new Wallet();
                StringBuilder address = new StringBuilder("0x");
                for (int i = 0; i < 40; i++) {
                    address.append(Integer.toHexString(random.nextInt(16)));
                }
                w.address = address.toString();
                w.password = req(f, "password");
                w.owner = me.id;
                wallets.put(w.address, w);
                out.put("data", obj("uuid", newTransaction(1, now), "address", w.address,
                        "balance", w.balance));
                return;
            }
            case "user/wallet/update": {
                Wallet w = wallet(me, f.get("address"), f.get("password"));
                me.walletAddress = w.address;
                return;
            }
            case "wallet/get": {
                Wallet w = wallet(me, f.get("address"), f.get("password"));
                out.put("data", obj("address", w.address, "balance", w.balance));
                return;
            }
            case "wallet/history": {
                Wallet w = wallet(me, f.get("address"), f.get("password"));
                int page = Math.max(1, toInt(f.get("page")));
                int size = Math.max(1, toInt(f.get("page_size")));
                List<Object> slice = new ArrayList<>();
                for (int i = (page - 1) * size; i < w.records.size() && i < page * size; i++) {
                    slice.add(w.records.get(w.records.size() - 1 - i));
                }
                out.put("data", slice);
                return;
            }
            case "wallet/event/state": {
                String uuid = req(f, "uuid");
                long[] t = transactions.get(uuid);
                if (t != null) {
                    out.put("data", obj("uuid", uuid, "state", t[0], "create_time", t[1]));
                }
                return;
            }
            case "wallet/password": {
                Wallet w = wallet(me, f.get("address"), f.get("old_pass"));
                w.password = req(f, "new_pass");
                out.put("data", obj("uuid", newTransaction(1, now)));
                return;
            }
            case "wallet/transfer": {
                Wallet from = wallet(me, f.get("from_addr"), f.get("password"));
                Wallet to = wallets.get(f.get("to_addr"));
                double money = toDouble(f.get("money"));
                // An unknown target, a bad amount or too little money fails the transaction.
                boolean ok = to != null && money > 0 && from.balance >= money;
                if (ok) {
                    from.balance -= money;
                    to.balance += money;
                    from.records.add(obj("type", 101, "create_time", now, "state", 1, "account", -money));
                    to.records.add(obj("type", 101, "create_time", now, "state", 1, "account", money));
                }
                out.put("data", obj("uuid", newTransaction(ok ? 1 : 2, now)));
                return;
            }
            default:
                throw new Fail(404, "unknown path: " + path);
        }
    }

    // ---- state helpers ----

    private User findByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private User auth(Map<String, String> f) throws Fail {
        User u = users.get(toLong(f.get("user_id")));
        String token = f.get("token");
        if (u == null || token == null || token.isEmpty() || !token.equals(u.token)) {
            throw new Fail(100012, "token invalid");
        }
        return u;
    }

    private void bind(String sn, User me) throws Fail {
        Long owner = bindings.get(sn);
        if (owner != null && owner != me.id) {
            throw new Fail(110006, "device bound to another user");
        }
        bindings.put(sn, me.id);
    }

    private boolean canSee(User me, Device d) {
        Map<Long, Integer> s = shares.get(d.fields.get("sn"));
        return d.owner == me.id || (s != null && s.containsKey(me.id));
    }

    private Device visibleDevice(User me, String id) throws Fail {
        Device d = devices.get(toLong(id));
        if (d == null || !canSee(me, d)) {
            throw new Fail(110001, "no such device: " + id);
        }
        return d;
    }

    private Device ownDevice(User me, String id) throws Fail {
        Device d = visibleDevice(me, id);
        if (d.owner != me.id) {
            throw new Fail(110007, "not the owner of device " + id);
        }
        return d;
    }

    private Device deviceBySn(User me, String sn) {
        for (Device d : devices.values()) {
            if (sn.equals(d.fields.get("sn")) && canSee(me, d)) {
                return d;
            }
        }
        return null;
    }

    private Device ownDeviceBySn(User me, String sn) throws Fail {
        Device d = deviceBySn(me, sn);
        if (d == null) {
            throw new Fail(110001, "no such device: " + sn);
        }
        if (d.owner != me.id) {
            throw new Fail(110007, "not the owner of device " + sn);
        }
        return d;
    }

    private void putFields(Device d, Map<String, String> f) {
        outer:
        for (Map.Entry<String, String> e : f.entrySet()) {
            String k = e.getKey();
            for (String common : COMMON_FIELDS) {
                if (common.equals(k)) {
                    continue outer;
                }
            }
            if (k.equals("device_id") || k.endsWith("usage_value") || k.endsWith("control_value")) {
                continue;
            }
            d.fields.put(k, e.getValue());
        }
    }

    private Map<String, Object> deviceJson(Device d, User me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("device_id", String.valueOf(d.id));
        for (Map.Entry<String, String> e : d.fields.entrySet()) {
            m.put(e.getKey(), isNumeric(e.getKey()) ? toNumber(e.getValue()) : e.getValue());
        }
        String sn = d.fields.get("sn");
        m.put("is_owner", d.owner == me.id ? 1 : 0);
        Map<Long, Integer> s = shares.get(sn);
        m.put("privilege", d.owner == me.id ? 0 : s.get(me.id));
        m.put("pic", d.pic);
        m.put("pic_time", d.picTime);
        if (iccids.containsKey(sn)) {
            m.put("iccid", iccids.get(sn));
            long expiry = simExpiry.getOrDefault(sn, 0L);
            m.put("expiry_time", expiry);
            // in arrears once the plan has run out, as simcard/status reports it
            m.put("sim_status", expiry <= System.currentTimeMillis() / 1000 ? 102 : 101);
        }
        return m;
    }

    /**
     * Replaces entries that have the same "name" as an incoming one and appends the rest; a full
     * sync replaces the whole list.
     */
    private List<Object> merge(List<Object> old, List<Object> incoming, boolean replaceAll) {
        if (replaceAll) {
            return incoming;
        }
        List<Object> result = new ArrayList<>(old);
        for (Object o : incoming) {
            Object name = ((Map<?, ?>) o).get("name");
            boolean replaced = false;
            for (int i = 0; i < result.size(); i++) {
                if (String.valueOf(((Map<?, ?>) result.get(i)).get("name")).equals(String.valueOf(name))) {
                    result.set(i, o);
                    replaced = true;
                }
            }
            if (!replaced) {
                result.add(o);
            }
        }
        return result;
    }

    /**
     * Compares the phone's list {device_id, update_time, sn, pic_time} with the cloud's and says per
     * device what to do: 1 fetch and add, 2 fetch and update, 3 upload (device_id "-1": add it),
     * 4 delete locally; pic_op the same for the picture.
     */
    private List<Object> sync(User me, List<Object> local) {
        List<Object> ops = new ArrayList<>();
        List<Long> seen = new ArrayList<>();
        for (Object o : local) {
            Map<?, ?> l = (Map<?, ?>) o;
            String sn = String.valueOf(l.get("sn"));
            String id = String.valueOf(l.get("device_id"));
            Device d = devices.get(toLong(id));
            if (d == null || !canSee(me, d)) {
                d = deviceBySn(me, sn);
            }
            if (d == null) {
                boolean known = !"-1".equals(id) && !id.isEmpty() && !"null".equals(id);
                ops.add(obj("device_id", known ? id : "-1", "sn", sn, "op", known ? 4 : 3,
                        "pic_op", 0, "pic", "", "pic_time", 0));
                continue;
            }
            seen.add(d.id);
            long cloudTime = toLong(d.fields.get("update_time"));
            long localTime = toLong(l.get("update_time"));
            int op = cloudTime > localTime ? 2 : cloudTime < localTime ? 3 : 0;
            long localPic = toLong(l.get("pic_time"));
            int picOp = d.picTime > localPic ? 2 : d.picTime < localPic ? 3 : 0;
            ops.add(obj("device_id", String.valueOf(d.id), "sn", sn, "op", op, "pic_op", picOp,
                    "pic", d.pic, "pic_time", d.picTime));
        }
        for (Device d : devices.values()) {
            if (canSee(me, d) && !seen.contains(d.id)) {
                ops.add(obj("device_id", String.valueOf(d.id), "sn", d.fields.get("sn"), "op", 1,
                        "pic_op", d.pic.isEmpty() ? 0 : 1, "pic", d.pic, "pic_time", d.picTime));
            }
        }
        return ops;
    }

    private long usedRealtime(String sn, long now) {
        long used = realtimeUsed.getOrDefault(sn, 0L);
        for (Object[] s : realtimeSessions.values()) {
            if (sn.equals(s[0])) {
                used += now - (Long) s[1];
            }
        }
        return used;
    }

    private Order newOrder(User me, String sn, int months, int type, long now) throws Fail {
        double money = -1;
        for (int i = 0; i < PACKAGE_MONTHS.length; i++) {
            if (PACKAGE_MONTHS[i] == months) {
                money = PACKAGE_MONEY[i];
            }
        }
        if (money < 0) {
            throw new Fail(403, "no package of " + months + " months");
        }
        Order o = new Order();
        o.orderNo = String.format("%d%06d", now, nextOrder++);
        o.user = me.id;
        o.sn = sn;
        o.iccid = iccids.getOrDefault(sn, "");
        o.months = months;
        o.money = money;
        o.type = type;
        o.createTime = now;
        o.updateTime = now;
        orders.put(o.orderNo, o);
        return o;
    }

    private Map<String, Object> orderJson(Order o) {
        return obj("iccid", o.iccid, "orderno", o.orderNo, "months", o.months, "money", o.money,
                "status", o.status, "type", o.type, "update_time", o.updateTime, "sn", o.sn,
                "create_time", o.createTime);
    }

    private Wallet wallet(User me, String address, String password) throws Fail {
        Wallet w = address == null ? null : wallets.get(address);
        if (w == null || w.owner != me.id) {
            throw new Fail(118002, "wallet not exist");
        }
        if (!w.password.equals(password)) {
            throw new Fail(118003, "wrong wallet password");
        }
        return w;
    }

    private String newTransaction(int state, long now) {
        String uuid = newToken().substring(0, 24);
        transactions.put(uuid, new long[]{state, now});
        return uuid;
    }

    private String storeFile(String name, byte[] data) {
        String key = name + ".jpg";
        files.put(key, data);
        return baseOf() + key;
    }

    private String baseOf() {
        return getBaseUrl();
    }

    private String newToken() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    private static <K, V> List<V> list(Map<K, List<V>> map, K key) {
        return map.computeIfAbsent(key, k -> new ArrayList<>());
    }

    private static String req(Map<String, String> f, String key) throws Fail {
        String v = f.get(key);
        if (v == null || v.isEmpty() || "null".equals(v)) {
            throw new Fail(403, key + " is missing");
        }
        return v;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean isNumeric(String key) {
        for (String k : NUMERIC_FIELDS) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static Object toNumber(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                return s;
            }
        }
    }

    private static long toLong(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return (long) Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int toInt(Object o) {
        return (int) toLong(o);
    }

    private static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---- request bodies ----

    private static void readBody(HttpExchange ex, Map<String, String> form, Map<String, byte[]> parts)
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        }
        byte[] body = bos.toByteArray();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            parseMultipart(body, boundary, form, parts);
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
    }

    private static void parseUrlEncoded(String s, Map<String, String> form) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8),
                    URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form,
                                       Map<String, byte[]> parts) {
        // ISO-8859-1 maps each byte to one char, so file bytes survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"")
                    .matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename=")) {
                parts.put(name.group(1), bytes);
            } else {
                form.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    // ---- JSON ----

    static String toJson(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(o, sb);
        return sb.toString();
    }

    private static void writeJson(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map) {
            sb.append('{');
            Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<?, ?> e = it.next();
                writeJson(String.valueOf(e.getKey()), sb);
                sb.append(':');
                writeJson(e.getValue(), sb);
                if (it.hasNext()) {
                    sb.append(',');
                }
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            List<?> l = (List<?>) o;
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                writeJson(l.get(i), sb);
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            String s = o.toString();
            sb.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }

    /**
     * Reads a JSON array sent as a form field; an absent or unreadable field is an empty list.
     */
    static List<Object> parseArray(String s) {
        if (s == null || s.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            Object o = new JsonReader(s).value();
            return o instanceof List ? (List<Object>) o : new ArrayList<>();
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
    }

    private static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            } else if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (s.charAt(i) != '"') {
                    char ch = s.charAt(i++);
                    if (ch == '\\') {
                        char esc = s.charAt(i++);
                        switch (esc) {
                            case 'n': sb.append('\n'); break;
                            case 't': sb.append('\t'); break;
                            case 'r': sb.append('\r'); break;
                            case 'b': sb.append('\b'); break;
                            case 'f': sb.append('\f'); break;
                            case 'u':
                                sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                                i += 4;
                                break;
                            default: sb.append(esc);
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                i++;
                return sb.toString();
            } else {
                int start = i;
                while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                    i++;
                }
                String word = s.substring(start, i);
                if (word.equals("null")) {
                    return null;
                } else if (word.equals("true") || word.equals("false")) {
                    return Boolean.valueOf(word);
                }
                return toNumber(word);
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
