/*
 * Stand-in for the app's server (the addresses in com.raldelio.yiguanmap.config.ServerUrls).
 * A small working replacement on loopback, built on the JDK's com.sun.net.httpserver.
 *
 *   AppServer.start();            // 127.0.0.1:18080, the address in res/values/config.xml
 *   AppServer.start(port);  AppServer.stop();
 *
 * Paths (ServerUrls builds them from the one base address):
 *   GET  user?f=CanLogin&UserName=&Password=      -> "1,<id>" | "0,<message>"
 *   GET  user?f=UserInfo&UserID=                  -> {"ID","UserName","Password","BirthDate","IsMale"}
 *   GET  user?f=ResetPassword&UserName=&Password= -> "1" | "0,<message>"
 *   POST user    f=UserReg|UserModify&...         -> "1" | "0,<message>"
 *   POST feedback f=FeedbackSubmit&type=&content=&userName= -> "1" | "0,<message>" (kept in feedback)
 *   GET  app.json                                 -> appJson (settable field, or -Dappserver.appjson)
 *   GET  product?f=IsActivated&...                -> "0" (never activated: the licence check stays)
 *   GET  product?f=Activate&...                   -> "0,<refusal>"
 *   GET  resource/<file>                          -> a file of resourceDir, Range honoured (206)
 * Users are kept in memory and their passwords checked. Form values are split on '&', then on
 * the first '=', and percent-decoded.
 */
package com.raldelio.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AppServer {

    public static final int DEFAULT_PORT = 18080;

    /** The reply of app.json. */
    public static volatile String appJson = System.getProperty("appserver.appjson",
            "{\"version_name\":\"1.0\",\"version_code\":1,\"download_url\":\"resource/yiguanmap.apk\"}");
    /** Folder whose files are served under resource/ (section zips, the apk). */
    public static volatile File resourceDir = new File(System.getProperty("appserver.resources", "server-resources"));
    /** Pause after each 8 KB of a served file (0 = full speed). */
    public static volatile long chunkDelayMs = 0;
    /** Every feedback received: maps with type, content, userName. */
    public static final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Number of requests answered since start/reset. */
    public static final AtomicInteger requests = new AtomicInteger();

    public static class User {
        public int id;
        public String userName, password, birthDate, isMale, profile;
    }

    private static final Map<Integer, User> users = new LinkedHashMap<>();
    private static int nextId = 1;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        start(DEFAULT_PORT);
    }

    /** Starts listening on 127.0.0.1:port; waits up to 60 s while another process holds the port. */
    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        for (int i = 0; ; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                break;
            } catch (BindException e) {
                if (i >= 120) throw e;
                try { Thread.sleep(500); } catch (InterruptedException ie) { throw e; }
            }
        }
        server.createContext("/", AppServer::handle);
        server.start();
        System.out.println("AppServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets all users and feedback. */
    public static synchronized void reset() {
        users.clear();
        nextId = 1;
        feedback.clear();
        requests.set(0);
    }

    /** Adds a user as a registration would; returns its id. */
    public static synchronized int addUser(String userName, String password) {
        User u = new User();
        u.id = nextId++;
        u.userName = userName;
        u.password = password;
        u.birthDate = "2000-01-01";
        u.isMale = "1";
        u.profile = "";
        users.put(u.id, u);
        return u.id;
    }

    public static synchronized User findUser(String userName) {
        for (User u : users.values())
            if (u.userName.equals(userName)) return u;
        return null;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
    }

    // ---------------------------------------------------------------------

    private static void handle(HttpExchange ex) throws IOException {
        requests.incrementAndGet();
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/resource/")) {
                serveFile(ex, new File(resourceDir, path.substring("/resource/".length())));
                return;
            }
            Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String reply;
            switch (path) {
                case "/user": reply = user(p); break;
                case "/feedback": reply = feedback(p); break;
                case "/app.json": reply = appJson; break;
                case "/product": reply = product(p); break;
                default: reply = null;
            }
            if (reply == null) {
                send(ex, 404, "not found");
            } else {
                send(ex, 200, reply);
            }
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e));
        }
    }

    private static synchronized String user(Map<String, String> p) {
        String f = p.get("f");
        if ("CanLogin".equals(f)) {
            User u = findUser(p.get("UserName"));
            if (u == null || !u.password.equals(p.get("Password"))) return "0,用户名或密码错误";
            return "1," + u.id;
        }
        if ("UserInfo".equals(f)) {
            User u = users.get(toInt(p.get("UserID")));
            if (u == null) return "0,用户不存在";
            return "{\"ID\":" + u.id + ",\"UserName\":\"" + json(u.userName) + "\",\"Password\":\"" + json(u.password)
                    + "\",\"BirthDate\":\"" + json(u.birthDate) + "\",\"IsMale\":" + ("1".equals(u.isMale) ? 1 : 0) + "}";
        }
        if ("ResetPassword".equals(f)) {
            User u = findUser(p.get("UserName"));
            if (u == null) return "0,用户不存在";
            if (empty(p.get("Password"))) return "0,密码不能为空";
            u.password = p.get("Password");
            return "1";
        }
        if ("UserReg".equals(f)) {
            if (empty(p.get("userName")) || empty(p.get("pass"))) return "0,用户名和密码不能为空";
            if (findUser(p.get("userName")) != null) return "0,该手机号已注册";
            User u = new User();
            u.id = nextId++;
            fill(u, p);
            users.put(u.id, u);
            return "1";
        }
        if ("UserModify".equals(f)) {
            User u = users.get(toInt(p.get("ID")));
            if (u == null) return "0,用户不存在";
            if (empty(p.get("userName")) || empty(p.get("pass"))) return "0,用户名和密码不能为空";
            User other = findUser(p.get("userName"));
            if (other != null && other != u) return "0,该手机号已注册";
            fill(u, p);
            return "1";
        }
        return null;
    }

    private static void fill(User u, Map<String, String> p) {
        u.userName = p.get("userName");
        u.password = p.get("pass");
        u.birthDate = p.getOrDefault("birthDate", "");
        u.isMale = p.getOrDefault("isMale", "1");
        u.profile = p.getOrDefault("profile", "");
    }

    private static String feedback(Map<String, String> p) {
        if (!"FeedbackSubmit".equals(p.get("f"))) return null;
        String type = p.get("type");
        if (!"0".equals(type) && !"1".equals(type)) return "0,反馈类型错误";
        if (empty(p.get("content"))) return "0,反馈内容不能为空";
        Map<String, String> item = new HashMap<>();
        item.put("type", type);
        item.put("content", p.get("content"));
        item.put("userName", p.getOrDefault("userName", ""));
        feedback.add(item);
        return "1";
    }

    private static String product(Map<String, String> p) {
        if ("IsActivated".equals(p.get("f"))) return "0";
        if ("Activate".equals(p.get("f"))) return "0,激活码无效，激活服务不可用";
        return null;
    }

    /** Serves a file; "Range: bytes=a-b" or "bytes=a-" gives 206 with Content-Range. */
    private static void serveFile(HttpExchange ex, File file) throws IOException {
        if (!file.isFile() || file.getPath().contains("..")) {
            send(ex, 404, "not found");
            return;
        }
        long total = file.length();
        long start = 0, end = total - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            try {
                start = Long.parseLong(se[0].trim());
                if (se.length > 1 && !se[1].trim().isEmpty()) end = Math.min(end, Long.parseLong(se[1].trim()));
            } catch (NumberFormatException e) {
                start = total;
            }
            if (start >= total || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                send(ex, 416, "");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(code, length);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(start);
            byte[] buf = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
                if (n < 0) break;
                os.write(buf, 0, n);
                left -= n;
                if (chunkDelayMs > 0) { // slowed, so that a download can be watched and paused
                    os.flush();
                    try { Thread.sleep(chunkDelayMs); } catch (InterruptedException e) { break; }
                }
            }
        }
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Form parsing: values are percent-decoded. */
    static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String json(String s) {
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
