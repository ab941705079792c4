// Stand-in for the app's server (the *.ashx actions under http://service.example/), which cannot
// be had here: a small in-memory server on 127.0.0.1 (JDK HttpServer, port chosen at start) that
// answers every action the app posts, with state of its own: users by phone, SMS codes, calls
// left, binds and middle numbers, recordings with their audio files, VIP items and orders,
// feedback and the message board. The SMS gateway is not rebuilt: a code is kept and printed.
package com.belvivio.teltape.standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StandInServer {
    /** Calls a new user gets. */
    public int freeCalls = 3;
    /** Minutes a recording waits on the server before it is ready (sent as DRGetUserAudio's ext). */
    public int readyMinutes = 0;
    /** Rows in one page of the message board. */
    public int pageSize = 10;
    /** Every path asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final String checksum;
    private final String privateKey;
    private final HttpServer http;
    private final Random random = new Random();
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> usersByPhone = new HashMap<>();
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final List<JSONObject> binds = new ArrayList<>();
    private final List<JSONObject> recordings = new ArrayList<>();
    private final Map<Integer, byte[]> audio = new HashMap<>();
    private final List<JSONObject> vipItems = new ArrayList<>();
    private final List<JSONObject> feedback = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private int nextId = 1;

    /** checksum: the secret that money tokens are hashed with. */
    public StandInServer(String checksum) throws Exception {
        this.checksum = checksum;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        privateKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded());
        String[][] items = { { "10 calls", "9.90", "10" }, { "50 calls", "39.00", "50" }, { "200 calls", "99.00", "200" } };
        for (String[] item : items) {
            JSONObject row = row("VipID", "" + nextId++, "VipTitle", item[0], "Price", item[1]);
            row.put("Times", Integer.parseInt(item[2]));
            vipItems.add(row);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        http.start();
    }

    /** The address to put in AppConfig.serverUrl, ending in '/'. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The SMS code last sent to phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] file;
        if (path.endsWith(".ashx")) {
            try {
                body = handle(path.substring(0, path.length() - 5), form(exchange.getRequestBody()))
                        .toJSONString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                e.printStackTrace();
                body = new byte[0];
                status = 500;
            }
        } else if ((file = file(path)) != null) {
            body = file;
            type = path.endsWith(".png") ? "image/png" : "audio/wav";
        } else {
            body = new byte[0];
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized byte[] file(String path) {
        if (path.equals("vip.png")) {
            return Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        }
        if (path.startsWith("audio/") && path.endsWith(".wav")) {
            try {
                return audio.get(Integer.parseInt(path.substring(6, path.length() - 4)));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static JSONObject row(Object... pairs) {
        JSONObject row = new JSONObject(new LinkedHashMap<String, Object>());
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    private static JSONObject reply(int code, String des, Object result, Object ext) {
        return row("code", code, "des", des, "result", result, "ext", ext);
    }

    private static String hash(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length()) {
                out.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                out.append(text.charAt(i));
            }
        }
        return out.toString();
    }

    private JSONObject newRow(int userId, String content) {
        return row("RecID", nextId++, "UserID", userId, "Content", content, "PostTime", timeFormat.format(new Date()));
    }

    private static JSONObject copyWithout(JSONObject row, String key) {
        JSONObject copy = row(new Object[0]);
        copy.putAll(row);
        copy.remove(key);
        return copy;
    }

    /** Answers one action (the name without ".ashx") for the posted form fields. */
    public synchronized JSONObject handle(String action, Map<String, String> f) throws Exception {
        if (f.get("timestamp") == null || f.get("token") == null) {
            return reply(-1, "Bad request", null, null);
        }
        String phone = f.get("phone");
        if (action.equals("DRSetMobileCode")) {
            if (phone == null || !phone.matches("1\\d{10}")) {
                return reply(-1, "Please enter a valid mobile number", null, null);
            }
            String code = String.valueOf(1000 + random.nextInt(9000));
            codes.put(phone, code);
            System.out.println("SMS to " + phone + ": " + code);
            return reply(1, "", null, null);
        }
        if (action.equals("DRRegister")) {
            if (phone == null || f.get("code") == null || !f.get("code").equals(codes.get(phone))) {
                return reply(-1, "Wrong code", null, null);
            }
            codes.remove(phone);
            JSONObject user = usersByPhone.get(phone);
            if (user == null) {
                user = row("UserID", nextId++, "Phone", phone, "TimesNow", freeCalls);
                usersByPhone.put(phone, user);
                users.put(user.getInteger("UserID"), user);
            }
            return reply(1, "", row("UserID", user.get("UserID"), "Phone", phone), null);
        }
        JSONObject user = users.get(Integer.parseInt(f.getOrDefault("userid", "0")));
        if (user == null) {
            return reply(-1, "Please log in again", null, null);
        }
        int userId = user.getInteger("UserID");
        switch (action) {
            case "DRGetMeCount":
                return reply(1, "", row("Phone", user.get("Phone"), "TimesNow", user.get("TimesNow")), null);
            case "DRPhoneBind": {
                if (user.getIntValue("TimesNow") <= 0) {
                    return reply(-9, "You have no calls left, please buy more", null, null);
                }
                String middle;
                do {
                    middle = "0105555" + (1000 + random.nextInt(9000));
                } while (bindOf(null, null, null, middle) != null);
                user.put("TimesNow", user.getIntValue("TimesNow") - 1);
                binds.add(row("UserID", userId, "phonea", f.get("phonea"), "phoneb", f.get("phoneb"), "MiddleNumber", middle));
                return reply(1, "", row("MiddleNumber", middle), null);
            }
            case "DRPhoneCancel": {
                JSONObject bind = bindOf(userId, f.get("phonea"), f.get("phoneb"), f.get("middlenumber"));
                if (bind == null) {
                    return reply(-1, "No such call", null, null);
                }
                binds.remove(bind);
                int id = nextId++;
                String name = bind.getString("phoneb") + ".wav";
                recordings.add(row("RecID", id, "UserID", userId, "PostTime", timeFormat.format(new Date()),
                        "LocalName", name, "LocalShareName", "call_" + name, "FileName", url() + "audio/" + id + ".wav"));
                audio.put(id, wav(bind.getString("phoneb")));
                return reply(1, "", null, null);
            }
            case "DRGetUserAudio": {
                JSONArray result = new JSONArray();
                for (JSONObject recording : recordings) {
                    if (recording.getIntValue("UserID") == userId) {
                        JSONObject shown = copyWithout(recording, "UserID");
                        long age = System.currentTimeMillis() - timeFormat.parse(recording.getString("PostTime")).getTime();
                        shown.put("IsOK", age >= readyMinutes * 60000L ? 1 : 0);
                        result.add(0, shown);
                    }
                }
                return reply(1, "", result, readyMinutes);
            }
            case "DRDelAudio":
                return removeRow(recordings, f.get("recid"), userId) ? reply(1, "Deleted", null, null)
                        : reply(-1, "No such recording", null, null);
            case "DRGetVipItem": {
                JSONObject ext = row("WXPay", 1, "DefaultID", 1, "Des2", "Calls never expire.",
                        "Des3", url() + "vip.png", "Des4", "You have " + user.get("TimesNow") + " calls left.");
                return reply(1, "", new JSONArray(new ArrayList<Object>(vipItems)), ext);
            }
            case "DRAddVipOrder":
                for (JSONObject item : vipItems) {
                    if (item.getString("VipID").equals(f.get("itemid"))) {
                        String price = item.getString("Price");
                        return reply(1, "", row("OrderID", "O" + userId + "-" + nextId++ + "-" + f.get("paytype"),
                                "Price", price, "MoneyToken", hash(checksum + f.get("timestamp") + price),
                                "PrivateKey", privateKey, "Partner", "2088000000000001", "Seller", "pay@service.example",
                                "WXPartner", "1900000001", "WXKey", hash(privateKey).substring(0, 16), "WXID", "wxstandin"), null);
                    }
                }
                return reply(-1, "No such item", null, null);
            case "DRAddUserAdvice": {
                JSONObject row = newRow(userId, unescape(f.getOrDefault("content", "")));
                row.put("Contact", unescape(f.getOrDefault("phone", "")));
                feedback.add(0, row);
                return reply(1, "Thanks for your feedback", null, null);
            }
            case "DRGetMyAdvice": {
                JSONArray result = new JSONArray();
                for (JSONObject row : feedback) {
                    if (row.getIntValue("UserID") == userId) {
                        result.add(row);
                    }
                }
                return reply(1, "", result, null);
            }
            case "DRGetMessageList": {
                int page = Integer.parseInt(f.getOrDefault("pagenum", "0"));
                int pages = Math.max(1, (messages.size() + pageSize - 1) / pageSize);
                if (page < 0 || page >= pages) {
                    return reply(0, "No more messages", null, pages);
                }
                List<JSONObject> rows = messages.subList(page * pageSize, Math.min(messages.size(), (page + 1) * pageSize));
                return reply(1, "", new JSONArray(new ArrayList<Object>(rows)), pages);
            }
            case "DRAddMessage": {
                JSONObject row = newRow(userId, f.getOrDefault("content", ""));
                messages.add(0, row);
                return reply(1, "", row, null);
            }
            case "DRDelMsgAdmin":
                return removeRow(messages, f.get("recid"), null) ? reply(1, "Message deleted", null, null)
                        : reply(-1, "No such message", null, null);
            default:
                return reply(-1, "Unknown action " + action, null, null);
        }
    }

    private JSONObject bindOf(Integer userId, String phoneA, String phoneB, String middle) {
        for (JSONObject bind : binds) {
            if ((userId == null || bind.getIntValue("UserID") == userId)
                    && (phoneA == null || phoneA.equals(bind.getString("phonea")))
                    && (phoneB == null || phoneB.equals(bind.getString("phoneb")))
                    && bind.getString("MiddleNumber").equals(middle)) {
                return bind;
            }
        }
        return null;
    }

    private static boolean removeRow(List<JSONObject> rows, String recId, Integer userId) {
        for (Iterator<JSONObject> it = rows.iterator(); it.hasNext(); ) {
            JSONObject row = it.next();
            if (String.valueOf(row.get("RecID")).equals(recId) && (userId == null || row.getIntValue("UserID") == userId)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Half a second of 8 kHz 8-bit mono WAV: a tone whose pitch follows the called number. */
    private static byte[] wav(String number) {
        int samples = 4000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = { 0x46464952, 36 + samples, 0x45564157, 0x20746d66, 16, 0x10001, 8000, 8000, 0x80001, 0x61746164, samples };
        for (int word : header) {
            for (int i = 0; i < 4; i++) {
                out.write(word >>> (8 * i));
            }
        }
        double pitch = 300 + Math.abs(number.hashCode() % 500);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * pitch * i / 8000)));
        }
        return out.toByteArray();
    }
}
