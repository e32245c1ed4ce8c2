/*
 * Stand-in for the two web servers that the app talks to and that can't be had here: the web
 * console at gateway.example and the update host at updates.example. One JDK HTTPS server on
 * 127.0.0.1:443 serves both; stubs/hosts and the build's trust store (target/stub-tls.p12) point
 * the app's own URLs at it.
 *
 * Console: it issues a pairing code (printed) that /api/device/pair trades, once, for a token and
 * a device id; /poll, /heartbeat, /start and /result need that token, and a revoked one gets 401.
 * Commands typed at it are queued, handed out on /poll, marked on /start (404 for an unknown id,
 * 409 for one already started) and closed on /result (404, or 409 when it has a result), and the
 * phone's results are printed.
 * Updates: /release.json is built on each request from the APK file in apk (versionCode and
 * versionName as aapt reads them, the file's SHA-256), and that file is served under the path it
 * names.
 */
package local.teslawake;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class Console {
    static Console server;
    final SecureRandom random = new SecureRandom();
    /** The pairing code that the console shows now; pairing uses it up and a new one is shown. */
    volatile String code;
    final Map<String, String> devices = new LinkedHashMap<>();
    final Set<String> revoked = new HashSet<>();
    final List<JSONObject> commands = new ArrayList<>();
    /** The last heartbeat a phone sent. */
    volatile JSONObject heartbeat;
    /** The APK that the update host offers (system property update.apk, else target/update.apk). */
    volatile File apk = new File(System.getProperty("update.apk", "target/update.apk"));

    /** The one server of this process, started on first use. */
    static synchronized Console start() throws Exception {
        if (server != null) return server;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.p12"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        Console console = new Console();
        https.createContext("/", console::handle);
        https.start();
        console.issue();
        return server = console;
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Crypto.hex(value);
    }

    void issue() {
        code = hex(8);
        System.out.println("[控制台] 配对码 " + code);
    }

    /** A line typed at the console: an action with its degrees for temperature, or revoke. */
    synchronized String command(String line) throws Exception {
        String[] words = line.strip().split("\\s+");
        if (words[0].equals("revoke")) {
            revoked.addAll(devices.keySet());
            return "[控制台] 已撤销 " + revoked.size() + " 台设备";
        }
        JSONObject command = new JSONObject().put("id", "c" + (commands.size() + 1)).put("action", words[0])
                .put("expiresAt", System.currentTimeMillis() + 120_000).put("state", "queued");
        if (words.length > 1) command.put("parameters", new JSONObject().put("celsius", Double.parseDouble(words[1])));
        commands.add(command);
        return "[控制台] 已排队 " + command.getString("id") + " " + line.strip();
    }

    synchronized JSONObject find(String id) throws Exception {
        for (JSONObject command : commands) if (command.getString("id").equals(id)) return command;
        return null;
    }

    void handle(HttpExchange exchange) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/release.json")) { answer(exchange, 200, release()); return; }
            if (path.startsWith("/downloads/")) {
                byte[] file = Files.readAllBytes(apk.toPath());
                reply(exchange, path.equals(release().getString("path")) ? 200 : 404, file);
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (path.equals("/api/device/pair")) {
                if (!body.optString("code").equalsIgnoreCase(code)) { answer(exchange, 403, new JSONObject().put("error", "配对码无效或已过期")); return; }
                String token = hex(24), id = "d" + (devices.size() + 1);
                synchronized (this) { devices.put(token, id); }
                System.out.println("[控制台] 已配对 " + id + " · " + body.optString("name"));
                issue();
                answer(exchange, 200, new JSONObject().put("token", token).put("id", id));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization"), token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
            synchronized (this) {
                if (!devices.containsKey(token) || revoked.contains(token)) { answer(exchange, 401, new JSONObject().put("error", "设备授权无效")); return; }
                JSONObject command = find(body.optString("id"));
                switch (path) {
                    case "/api/device/heartbeat" -> { heartbeat = body; answer(exchange, 200, new JSONObject()); }
                    case "/api/device/poll" -> answer(exchange, 200, poll());
                    case "/api/device/start" -> {
                        if (command == null) answer(exchange, 404, new JSONObject().put("error", "命令不存在"));
                        else if (!command.getString("state").equals("queued")) answer(exchange, 409, new JSONObject().put("error", "命令已开始"));
                        else { command.put("state", "started"); answer(exchange, 200, new JSONObject()); }
                    }
                    case "/api/device/result" -> {
                        if (command == null) answer(exchange, 404, new JSONObject().put("error", "命令不存在"));
                        else if (command.has("status")) answer(exchange, 409, new JSONObject().put("error", "结果已记录"));
                        else {
                            command.put("state", "done").put("status", body.getString("status")).put("message", body.optString("message"));
                            System.out.println("[控制台] 结果 " + command.getString("id") + " " + command.getString("action") + " · " + body.getString("status") + " · " + body.optString("message"));
                            answer(exchange, 200, new JSONObject());
                        }
                    }
                    default -> answer(exchange, 404, new JSONObject().put("error", "无此接口"));
                }
            }
        } catch (Exception e) {
            System.out.println("[控制台] " + e);
        }
    }

    /** The oldest queued command that has not expired, with the time it has left. */
    JSONObject poll() throws Exception {
        for (JSONObject command : commands) {
            long left = command.getLong("expiresAt") - System.currentTimeMillis();
            if (command.getString("state").equals("queued") && left > 0) {
                JSONObject out = new JSONObject().put("id", command.getString("id")).put("action", command.getString("action")).put("remainingMs", left);
                if (command.has("parameters")) out.put("parameters", command.getJSONObject("parameters"));
                return new JSONObject().put("command", out);
            }
        }
        return new JSONObject();
    }

    JSONObject release() throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.getPath()).redirectErrorStream(true).start();
        Matcher badging = Pattern.compile("versionCode='(\\d+)' versionName='([^']*)'")
                .matcher(new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        if (aapt.waitFor() != 0 || !badging.find()) throw new IllegalStateException("aapt 读不出 " + apk);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()));
        return new JSONObject().put("versionCode", Long.parseLong(badging.group(1))).put("versionName", badging.group(2))
                .put("path", "/downloads/Tesla-BLE-Control-" + badging.group(2) + ".apk").put("sha256", Crypto.hex(digest));
    }

    static void answer(HttpExchange exchange, int status, JSONObject body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        reply(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }
}
