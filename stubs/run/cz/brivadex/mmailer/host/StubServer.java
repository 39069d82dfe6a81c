/*
 * Stand-in for the SmartAdmin server, which can't be had here: a small HTTPS server (the JDK's own)
 * on this machine with real state. A user's browser session (cookie), their paired devices
 * (registration id, device token, FCM token), revoked registrations, a mailbox whose snapshot
 * changes when mail is added, and a newer signed release of the offline shell, signed with the
 * project key through SignRelease. Its certificate is the build's self-signed one
 * (target/stub-server/server.p12); runs trust it through the JVM's trust store properties. It is
 * also the update host (updates.example): it serves /download/mmailer-setup-android.apk from the
 * build's update folder, and runs reach it under that name through its CONNECT proxy on the next
 * port (the JVM's https.proxyHost and https.proxyPort), which tunnels only to this server.
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=cz.brivadex.mmailer.host.StubServer -Dexec.args=8443
 */
package cz.brivadex.mmailer.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer implements AutoCloseable {
    /** A paired device: whose it is, its registration and the FCM token it last sent. */
    static final class Device {
        final String user, registration;
        volatile String fcmToken;

        Device(String user, String registration, String fcmToken) {
            this.user = user;
            this.registration = registration;
            this.fcmToken = fcmToken;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The release number of the shell bundled in the app's assets. */
    static final long BUILT_IN = 2026121502L;
    final String origin;
    /** The offline shell release served at /ps/posta-offline/, by file name. */
    final Map<String, byte[]> shell = new ConcurrentHashMap<>();
    /** Every request's path and query, in order. */
    final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Browser sessions (cookie value to user id); the mailbox page opens one for its user. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Paired devices by device token (the Bearer). */
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Device tokens whose registration the user revoked (403), or that another pairing of the same FCM token replaced (409). */
    final Set<String> revoked = ConcurrentHashMap.newKeySet(), replaced = ConcurrentHashMap.newKeySet();
    /** Messages per user, newest last. */
    final Map<String, List<JSONObject>> mailbox = new ConcurrentHashMap<>();
    /** The tenant this server is, as the offline proof names it. */
    static final String TENANT = "demo";
    /** CSRF tokens of browser sessions, given out by offline_session and required by offline_info. */
    final Map<String, String> csrf = new ConcurrentHashMap<>();
    /** The mail accounts each user may keep offline, as offline_info lists them. */
    final Map<String, JSONArray> offlineAccounts = new ConcurrentHashMap<>();
    /** Users whose offline mail the administrator revoked: offline_info answers mail_revoked. */
    final Set<String> mailRevoked = ConcurrentHashMap.newKeySet();
    /** While set, the mail store is down: API calls answer 503 with a Retry-After. */
    volatile boolean maintenance;
    /** How long a new pairing lasts, in milliseconds. */
    volatile long lifetime = 30L * 24 * 3600 * 1000;
    /** Calls per device token allowed in a minute before 429. */
    volatile int rateLimit = 30;
    private final Map<String, List<Long>> calls = new ConcurrentHashMap<>();
    /** Which of the build's update files (newer, same, other) the update host serves. */
    volatile String update = "newer";
    private final File dir;
    private final HttpsServer server;
    /** The CONNECT proxy that maps updates.example:443 to this server. */
    final ServerSocket proxy;

    public static void main(String[] args) throws Exception {
        StubServer stub = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        stub.addMail("u1", "Jana Nováková", "Vítejte v MMailer");
        System.out.println("SmartAdmin stub server at " + stub.origin);
    }

    StubServer(int port) throws Exception {
        dir = new File(System.getProperty("mmailer.stub.dir", "target/stub-server"));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
        origin = "https://localhost:" + server.getAddress().getPort();
        proxy = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::accept, "update host proxy");
        accept.setDaemon(true);
        accept.start();
        publish(BUILT_IN + 1);
    }

    /** Signs the shipped shell files again as the given release number and serves them. */
    void publish(long release) throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        for (String name : SignedShell.NAMES) files.put(name, Files.readAllBytes(new File("src/main/assets/posta-offline", name).toPath()));
        shell.putAll(files);
        shell.put("release.json", SignRelease.envelope(files, release));
    }

    JSONObject addMail(String user, String sender, String subject) throws Exception {
        List<JSONObject> mail = mailbox.computeIfAbsent(user, key -> new ArrayList<>());
        synchronized (mail) {
            JSONObject message = new JSONObject().put("id", "m" + (mail.size() + 1)).put("account_id", "a1")
                    .put("date", utc(System.currentTimeMillis())).put("sender", sender).put("subject", subject).put("read", false);
            mail.add(message);
            return message;
        }
    }

    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String hex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return SignedShell.hex(value);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
            requests.add(query == null ? path : path + "?" + query);
            if (path.equals("/download/" + UpdateApk.FILE_NAME)) {
                send(exchange, 200, UpdateApk.MIME_TYPE, Files.readAllBytes(new File(dir, "update/" + update + ".apk").toPath()));
            } else if (path.startsWith(SignedShell.PATH) && shell.containsKey(path.substring(SignedShell.PATH.length()))) {
                send(exchange, 200, "application/octet-stream", shell.get(path.substring(SignedShell.PATH.length())));
            } else if (path.equals("/ps/plugin-email-klient-schranka-mobil.php")) {
                String session = hex(16);
                sessions.put(session, "u1");
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/; Secure; HttpOnly");
                send(exchange, 200, "text/html; charset=utf-8", ("<!doctype html><title>Pošta</title><script>window.SmartAdmin={offline:false,user:'u1'}</script>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/odhlasit.php")) {
                String session = session(exchange);
                if (session != null) sessions.remove(session);
                send(exchange, 200, "text/html; charset=utf-8", "<!doctype html><title>Odhlášeno</title>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ps/ajax-email-klient-mmailer") && query != null && query.startsWith("akce=")) {
                api(exchange, query.substring(5));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String session(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String part : cookie.split(";\\s*"))
            if (part.startsWith("PHPSESSID=") && sessions.containsKey(part.substring(10))) return part.substring(10);
        return null;
    }

    private void api(HttpExchange exchange, String action) throws Exception {
        if (action.startsWith("offline_")) { offline(exchange, action.substring(8)); return; }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (pair.contains("=")) form.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        if (action.equals("register")) {
            // Called by the mailbox page with the user's session and the FCM token the app handed it.
            String session = session(exchange), token = form.get("fcm_token");
            if (session == null || token == null) { json(exchange, 401, new JSONObject().put("ok", false)); return; }
            for (Map.Entry<String, Device> device : devices.entrySet())
                if (token.equals(device.getValue().fcmToken)) { replaced.add(device.getKey()); devices.remove(device.getKey()); }
            String bearer = hex(32), registration = hex(16);
            devices.put(bearer, new Device(sessions.get(session), registration, token));
            json(exchange, 200, new JSONObject().put("ok", true).put("user_id", sessions.get(session)).put("registration_id", registration)
                    .put("device_token", bearer).put("expires_at", utc(System.currentTimeMillis() + lifetime)));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
        if (revoked.contains(bearer)) { json(exchange, 403, new JSONObject().put("ok", false).put("code", "revoked")); return; }
        if (replaced.contains(bearer)) { json(exchange, 409, new JSONObject().put("ok", false).put("code", "replaced")); return; }
        Device device = devices.get(bearer);
        if (device == null) { json(exchange, 401, new JSONObject().put("ok", false)); return; }
        if (maintenance) { exchange.getResponseHeaders().add("Retry-After", "120"); json(exchange, 503, new JSONObject().put("ok", false)); return; }
        List<Long> recent = calls.computeIfAbsent(bearer, key -> new ArrayList<>());
        synchronized (recent) {
            long now = System.currentTimeMillis();
            recent.removeIf(at -> at < now - 60_000);
            if (recent.size() >= rateLimit) { exchange.getResponseHeaders().add("Retry-After", "60"); json(exchange, 429, new JSONObject().put("ok", false)); return; }
            recent.add(now);
        }
        switch (action) {
            case "snapshot": {
                JSONArray messages = new JSONArray();
                int unread = 0;
                List<JSONObject> mail = mailbox.getOrDefault(device.user, new ArrayList<>());
                synchronized (mail) {
                    for (int index = mail.size() - 1; index >= 0 && messages.length() < 40; index--) messages.put(mail.get(index));
                    for (JSONObject message : mail) if (!message.getBoolean("read")) unread++;
                }
                json(exchange, 200, new JSONObject().put("ok", true).put("user_id", device.user).put("fetched_at", utc(System.currentTimeMillis()))
                        .put("accounts", new JSONArray().put(new JSONObject().put("id", "a1").put("label", device.user + "@example.test").put("unread", unread)))
                        .put("messages", messages));
                return;
            }
            case "update_token":
                device.fcmToken = form.get("fcm_token");
                json(exchange, 200, new JSONObject().put("ok", true));
                return;
            case "unregister":
                devices.remove(bearer);
                json(exchange, 200, new JSONObject().put("ok", true));
                return;
            default:
                json(exchange, 404, new JSONObject().put("ok", false));
        }
    }

    /** The offline proof: session names the signed-in user and gives a CSRF token; info, with it, lists the accounts. */
    private void offline(HttpExchange exchange, String action) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String session = session(exchange);
        if (session == null || !"1".equals(exchange.getRequestHeaders().getFirst("X-MMailer-Offline"))) { json(exchange, 403, new JSONObject().put("ok", false).put("code", "auth_required")); return; }
        String user = sessions.get(session);
        JSONObject identity = new JSONObject().put("v", 1).put("tenant_id", TENANT).put("user_id", user);
        if (action.equals("session")) {
            json(exchange, 200, identity.put("ok", true).put("csrf", csrf.computeIfAbsent(session, key -> hex(16))));
        } else if (!action.equals("info") || !csrf.getOrDefault(session, "-").equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))
                || !TENANT.equals(body.optString("tenant_id")) || !user.equals(body.optString("user_id"))) {
            json(exchange, 403, new JSONObject().put("ok", false).put("code", "csrf"));
        } else if (mailRevoked.contains(user)) {
            json(exchange, 403, identity.put("ok", false).put("code", "mail_revoked"));
        } else {
            if (!offlineAccounts.containsKey(user)) offlineAccounts.put(user, new JSONArray().put(new JSONObject().put("id", "a1")
                    .put("email", user + "@example.test").put("write", true).put("max_attachment_bytes", 10 * 1024 * 1024)
                    .put("folders", new JSONArray().put(new JSONObject().put("id", "inbox").put("name", "Doručená pošta").put("generation", "1")))));
            JSONArray accounts = offlineAccounts.get(user);
            json(exchange, 200, identity.put("ok", true).put("accounts", accounts));
        }
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private void accept() {
        while (true) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "update host tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers one CONNECT to updates.example:443 and pipes the bytes both ways; refuses anything else. */
    private void tunnel(Socket client) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = from.getInputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int b = in.read();
                if (b < 0) return;
                head.append((char) b);
            }
            OutputStream out = from.getOutputStream();
            if (!head.toString().startsWith("CONNECT updates.example:443 ")) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "update host tunnel");
            up.setDaemon(true);
            up.start();
            to.getInputStream().transferTo(out);
        } catch (IOException ignored) {
        }
    }

    @Override public void close() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }
}
