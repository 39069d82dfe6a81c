/*
 * Connects a WebView page to an offline mail engine, serves the offline shell files, and acts as
 * the engine's host. A document-start script exposes a string-only message port on a few fixed
 * pages of one origin. `receive` takes requests from that port and runs them on a single worker
 * thread against `OfflineEngine`, inside a vault transaction, then posts JSON replies back.
 * `intercept` serves the shell's files from a `SignedShell` bundle. A generation counter, bumped
 * by `navigate` and `detach`, ties each asynchronous step to the page it started for, and work for
 * an older generation is dropped. The source, vault and engine are built later on the worker, so
 * they may still be null.
 */
package cz.brivadex.mmailer.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.ScriptHandler;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Izolovaný most mezi WebView a offline poštou, protokol v1. */
class OfflineBridge implements OfflineEngine.Host {
    /**
     * `choose` passes this request code to `startActivityForResult`, and `picked` handles the
     * matching result.
     */
    static final int PICK = MailActivity.REQUEST_OPEN_FILES;
    /**
     * `TRANSPORT` is the window object name the message listener injects and the script reads;
     * `INDEX` is the shell entry path under `origin`.
     */
    private static final String TRANSPORT = "MMailerOfflineV1Port", INDEX = "/ps/posta-offline/index.html";
    private final Activity activity;
    private final WebView view;
    private final String origin, scope;
    private final File shared;
    private final ConnectivityManager network;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * `source` is written on the worker. `pinned` is set when the shell's index loads, so its
     * scripts and styles come from that same bundle even if `source.current()` changes. It is
     * cleared when leaving the shell.
     */
    private volatile SignedShell source;
    private volatile SignedShell.Bundle pinned;
    private volatile boolean closed;
    private AndroidVault vault;
    private OfflineEngine engine;
    private ConnectivityManager.NetworkCallback callback;
    private boolean registered;
    private ScriptHandler script;
    private JavaScriptReplyProxy channel;
    /**
     * `generation` is incremented by `navigate` and `detach`; captured copies are compared later
     * to discard stale work.
     */
    private volatile int generation;
    /**
     * `navigation` holds the last target passed to `navigate`. It starts empty, so `isShell` and
     * `valid` fail until the first navigation.
     */
    private volatile String navigation = "";
    private ValueCallback<Uri[]> chooser;
    /**
     * `chooserGeneration` is the generation when the chooser opened. `requestGeneration` is the
     * generation of the request running on the worker, read by `transaction` and `open`.
     */
    private int chooserGeneration;
    private int requestGeneration;
    /**
     * Counts requests queued or running on the worker; `receive` drops new ones above 64.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * Runs on the UI thread after the network callback fires: rechecks the shell source and asks a
     * shell page to refresh its mailbox.
     */
    private final Runnable online = () -> { if (!closed) { check(); if (isShell()) refresh("reconnect"); } };

    OfflineBridge(Activity activity, WebView view, String origin, String tenant) throws Exception {
        this.activity = activity; this.view = view; this.origin = origin;
        // An empty origin or tenant is rejected with "locked" before any listener or script is
        // registered.
        OfflineEngine.need(!origin.isEmpty() && !tenant.isEmpty(), "locked");
        // The vault scope is a digest of origin and tenant joined by a newline, so each origin and
        // tenant pair gets its own vault.
        scope = SignedShell.digest((origin + "\n" + tenant).getBytes(StandardCharsets.UTF_8));
        shared = new File(activity.getCacheDir(), "offline-exports");
        network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The script acts only in the top frame on this exact origin and on three paths. It wraps
        // the port in an object whose `postMessage` throws on non-strings, defines it with
        // `defineProperty` defaults (non-writable, non-configurable), forwards incoming messages,
        // and sends "ONLINE" on the browser's online event.
        String document = "(()=>{if(top!==window||location.origin!==" + JSONObject.quote(origin)
            + "||!['/ps/plugin-email-klient-schranka-mobil','/ps/plugin-email-klient-schranka-mobil.php','" + INDEX
            + "'].includes(location.pathname))return;const p=window." + TRANSPORT
            + ";if(!p)return;const api={onmessage:null,postMessage(d){if(typeof d!=='string')throw Error('type');p.postMessage(d)}};p.onmessage=e=>api.onmessage?.(e);Object.defineProperty(window,'SmartAdminMMailerOffline',{value:api});addEventListener('online',()=>p.postMessage('ONLINE'));})();";
        WebViewCompat.addWebMessageListener(view, TRANSPORT, Collections.singleton(origin), this::receive);
        // If the script cannot be added, the listener is removed before rethrowing, so no
        // half-registered bridge is left on the view.
        try { script = WebViewCompat.addDocumentStartJavaScript(view, document, Collections.singleton(origin)); }
        catch (Exception e) { WebViewCompat.removeWebMessageListener(view, TRANSPORT); throw e; }
        // A failed registration is ignored; `registered` then stays false and `detach` skips
        // unregistering.
        try {
            callback = new ConnectivityManager.NetworkCallback() { @Override public void onAvailable(Network n) { view.post(online); } };
            network.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
            registered = true;
        } catch (Exception ignored) {}
        // Purges old exports, then builds the shell source from assets under posta-offline with a
        // no-backup directory named by an origin digest, then the vault and engine. Any failure
        // leaves the later fields null.
        worker.execute(() -> { try { purgeExports(); File root = new File(activity.getNoBackupFilesDir(), "ui-" + SignedShell.digest(origin.getBytes(StandardCharsets.UTF_8))); source = new SignedShell((name, max) -> SignedShell.read(activity.getAssets().open("posta-offline/" + name), max), value -> Base64.decode(value, Base64.DEFAULT), root, origin); source.check(); vault = new AndroidVault(activity, scope); engine = new OfflineEngine(vault, this); } catch (Exception ignored) {} });
    }

    /**
     * Chooses the first URL on the worker: the shell when not installing and the engine reports
     * enabled, otherwise `tenantUrl`, which errors also keep. The callback runs only if the
     * generation is unchanged.
     */
    void start(String tenantUrl, boolean install, ValueCallback<String> callback) {
        int g = generation;
        worker.execute(() -> { String answer = tenantUrl; try { if (!install && engine != null && engine.enabled()) answer = origin + INDEX; } catch (Exception ignored) { } String resolved = answer; view.post(() -> { if (!closed && generation == g) callback.onReceiveValue(resolved); }); });
    }
    String info() { SignedShell.Bundle bundle = pinned != null ? pinned : source == null ? null : source.current(); return bundle == null ? "Offline rozhraní zatím není aktivní" : bundle.label(); }
    void check() { if (source != null) source.check(); }
    /**
     * Both the view's URL and the recorded navigation must be the shell, so a page still in
     * transit does not count.
     */
    boolean isShell() { return shell(view.getUrl()) && shell(navigation); }
    private boolean shell(String value) { return (origin + INDEX).equals(value) || (origin + INDEX + "#settings").equals(value); }
    /**
     * Matching is exact string equality: `shell` accepts only the index and its #settings form,
     * and `valid` adds the two mailbox page URLs.
     */
    private boolean valid(String value) { return shell(value) || (origin + "/ps/plugin-email-klient-schranka-mobil").equals(value) || (origin + MailProtocol.MOBILE).equals(value); }

    void navigate(String target) {
        if (closed) return;
        // Invalidates pending replies, dialogs and file opens, and unbinds the channel so the next
        // page's reply proxy can bind.
        generation++; channel = null; navigation = target;
        // The pin survives moves between shell URLs, for example to #settings.
        if (!shell(target)) pinned = null;
        // An open file chooser is answered with null before it goes stale.
        if (chooser != null) { chooser.onReceiveValue(null); chooser = null; }
        // On the worker, a target that `MailProtocol.logout` recognises locks the engine inside a
        // vault transaction and purges exports. Errors are swallowed, but `vault.end` always runs.
        worker.execute(() -> { if (engine != null) { engine.invalidate(); if (MailProtocol.logout(origin, target)) { vault.begin(); try { engine.lock(); vault.commit(); purgeExports(); } catch (Exception ignored) { } finally { vault.end(); } } } });
    }
    void finished(String url) {
        // Only URLs that are valid and currently shown are handled; others are ignored.
        if (!valid(url) || !url.equals(view.getUrl())) return;
        // Resynchronises when a page finished without a matching `navigate` call.
        if (!url.equals(navigation)) navigate(url);
        // On a mailbox page reporting `SmartAdmin.offline` as false, with no identity or disabled
        // metadata and an ok server proof, the view switches to the shell. Each hop rechecks the
        // captured generation.
        if (!shell(url)) { int g = generation; view.evaluateJavascript("!!window.SmartAdmin?.offline", result -> { if (!closed && g == generation && "false".equals(result)) worker.execute(() -> { try { if (engine != null && engine.meta("identity") == null && engine.meta("disabled") == null && proof().optBoolean("ok")) view.post(() -> { if (!closed && g == generation) view.loadUrl(origin + INDEX); }); } catch (Exception ignored) {} }); }); }
    }
    /**
     * Inside the shell, the settings element is clicked; otherwise the shell loads at #settings.
     */
    void settings() { if (closed) return; if (isShell()) view.evaluateJavascript("document.getElementById('settings')?.click()", null); else view.loadUrl(origin + INDEX + "#settings"); }
    /**
     * Returns null, so the request goes to the network, for anything outside /ps/posta-offline/ or
     * not listed in `SignedShell.NAMES`.
     */
    WebResourceResponse intercept(WebResourceRequest request) {
        String value = request.getUrl().toString(), prefix = origin + SignedShell.PATH;
        if (!value.startsWith(prefix)) return null;
        String name = value.substring(prefix.length()); if (name.equals("index.html#settings")) name = "index.html";
        if (!Arrays.asList(SignedShell.NAMES).contains(name)) return null;
        // Listed files get a 403 for non-GET requests, before the source exists, or after close.
        if (!"GET".equals(request.getMethod()) || source == null || closed) return deny();
        // The index is served only to the main frame, and serving it pins the bundle used for its
        // subresources.
        if (name.equals("index.html")) { if (!request.isForMainFrame()) return deny(); pinned = source.current(); }
        SignedShell.Bundle bundle = pinned != null ? pinned : source.current();
        String type = name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : "text/html";
        // Responses are marked no-store, no-sniff, no-framing and no-referrer.
        Map<String, String> headers = new HashMap<>(); headers.put("Cache-Control", "no-store"); headers.put("X-Content-Type-Options", "nosniff"); headers.put("X-Frame-Options", "DENY"); headers.put("Referrer-Policy", "no-referrer");
        return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, new ByteArrayInputStream(bundle.files.get(name)));
    }
    private static WebResourceResponse deny() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }
    /**
     * `JSONObject.quote` turns the reason into a valid JavaScript string literal.
     */
    void refresh(String reason) { if (isShell()) view.evaluateJavascript("window.SmartAdmin?.refreshMailbox?.({reason:" + JSONObject.quote(reason) + "})", null); }
    /**
     * `closed` and the generation change first, so queued UI posts drop out. Engine invalidation
     * and vault close are queued before `shutdown`, so they run after pending requests finish.
     */
    void detach() { closed = true; generation++; channel = null; if (registered) try { network.unregisterNetworkCallback(callback); } catch (Exception ignored) {} if (chooser != null) { chooser.onReceiveValue(null); chooser = null; } script.remove(); WebViewCompat.removeWebMessageListener(view, TRANSPORT); worker.execute(() -> { if (engine != null) engine.invalidate(); if (vault != null) vault.close(); }); worker.shutdown(); }
    /**
     * Commits only if the bridge is still open and the request's generation is current; otherwise
     * it fails with "locked" before commit, and `vault.end` still runs.
     */
    private Object transaction(Callable<Object> work) throws Exception { vault.begin(); try { Object result = work.call(); OfflineEngine.need(!closed && requestGeneration == generation, "locked"); vault.commit(); return result; } finally { vault.end(); } }

    private void receive(WebView sender, WebMessageCompat message, Uri sourceUri, boolean main, JavaScriptReplyProxy reply) {
        // Accepts only string messages from this view's main frame at the origin, while the
        // recorded navigation is valid and is the page shown.
        if (closed || sender != view || !main || !origin.equals(MailProtocol.origin(sourceUri.toString())) || !valid(navigation) || !navigation.equals(view.getUrl()) || message.getType() != WebMessageCompat.TYPE_STRING) return;
        // Messages that are null or longer than 16 MiB characters are dropped without a reply.
        String data = message.getData(); if (data == null || data.length() > 16 * 1024 * 1024) return;
        if ("ONLINE".equals(data)) { check(); return; }
        // The first reply proxy after a navigation becomes the channel, and messages from other
        // proxies are ignored. Generation and shell state are captured on receipt.
        JavaScriptReplyProxy existing = channel; if (existing != null && existing != reply) return; channel = reply; int g = generation; boolean shell = isShell(); if (pending.incrementAndGet() > 64) { pending.decrementAndGet(); return; }
        worker.execute(() -> {
            try {
                // Parse errors, a version other than 1, or an id that is not a canonical UUID drop
                // the request with no reply. The round-trip check rejects uppercase ids.
                if (closed || g != generation) return; requestGeneration = g; JSONObject request = new JSONObject(data); String id = request.getString("id"), method = request.getString("method"); if (request.getInt("v") != 1 || !UUID.fromString(id).toString().equals(id)) return; JSONObject args = request.getJSONObject("args"); JSONObject result = OfflineEngine.obj("v", 1, "id", id);
                // Errors reply with ok false: a Problem's message becomes the code, disk full
                // becomes "full", anything else "storage". Shell requests need a pinned bundle.
                // appendBlob messages are limited to 196608 characters. lock, clear, revokeAll and
                // revoke also purge exports.
                try { OfflineEngine.need(engine != null && source != null && (!shell || pinned != null), "unsupported"); if (method.equals("appendBlob")) OfflineEngine.need(data.length() <= 196608, "invalid_file"); if (!shell && method.equals("unlock") && engine.enabled()) engine.verified(engine.meta("identity")); Object answer = transaction(() -> engine.call(method, args, shell)); if (Arrays.asList("lock", "clear", "revokeAll", "revoke").contains(method)) purgeExports(); result.put("ok", true).put("result", answer == null ? JSONObject.NULL : answer); }
                catch (Exception e) { String code = e instanceof OfflineEngine.Problem ? e.getMessage() : e instanceof SQLiteFullException ? "full" : "storage"; result.put("ok", false).put("code", code); }
                // The reply is sent only if the generation, channel and shown page still match; a
                // RuntimeException from the proxy is ignored.
                String encoded = result.toString(); view.post(() -> { if (!closed && g == generation && channel == reply && navigation.equals(view.getUrl()) && valid(navigation)) { try { reply.postMessage(encoded); } catch (RuntimeException ignored) {} } });
            } catch (Exception ignored) { } finally { pending.decrementAndGet(); }
        });
    }

    /**
     * `elapsedRealtime` is monotonic and keeps counting during sleep.
     */
    @Override public long clock() { return SystemClock.elapsedRealtime(); }
    @Override public String encode(byte[] value) { return Base64.encodeToString(value, Base64.NO_WRAP); }
    @Override public byte[] decode(String value) { return Base64.decode(value, Base64.DEFAULT); }
    /**
     * Asks for the session without CSRF and returns it unchanged if not ok. Otherwise it requests
     * info with the tenant id, user id and CSRF, and `OfflineEngine.same` must accept info against
     * the session or the call fails with "locked".
     */
    @Override public JSONObject proof() throws Exception { JSONObject session = post("session", OfflineEngine.obj("v", 1), ""); if (!session.optBoolean("ok")) return session; JSONObject info = post("info", OfflineEngine.obj("v", 1, "tenant_id", session.getString("tenant_id"), "user_id", session.getString("user_id")), session.getString("csrf")); OfflineEngine.need(OfflineEngine.same(info, session), "locked"); return info; }
    /**
     * The origin must be https, or the cast to `HttpsURLConnection` fails.
     */
    private JSONObject post(String action, JSONObject body, String csrf) throws Exception {
        URL url = new URL(origin + MailProtocol.API + "offline_" + action); HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
        // Redirects are not followed, and the WebView cookie is required. Only status 200 or 403
        // is accepted; a 403 body comes from the error stream. A JSON content type is required,
        // and the body is read with a 4 MiB limit.
        try { c.setInstanceFollowRedirects(false); c.setConnectTimeout(6000); c.setReadTimeout(10000); c.setUseCaches(false); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json"); c.setRequestProperty("Origin", origin); c.setRequestProperty("Referer", origin + INDEX); String cookie = CookieManager.getInstance().getCookie(url.toString()); OfflineEngine.need(cookie != null, "auth_required"); c.setRequestProperty("Cookie", cookie); c.setRequestProperty("X-MMailer-Offline", "1"); if (!csrf.isEmpty()) c.setRequestProperty("X-CSRF-Token", csrf); try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); } int status = c.getResponseCode(); OfflineEngine.need(status == 200 || status == 403, "auth_required"); OfflineEngine.need(c.getContentType() != null && c.getContentType().startsWith("application/json"), "unsupported"); return new JSONObject(new String(SignedShell.read(status == 200 ? c.getInputStream() : c.getErrorStream(), 4 * 1024 * 1024), StandardCharsets.UTF_8)); }
        finally { c.disconnect(); }
    }

    /**
     * Called on the worker; it blocks while a dialog is shown on the UI thread.
     */
    @Override public boolean confirm(String action) throws Exception {
        int g = generation; CountDownLatch latch = new CountDownLatch(1); AtomicBoolean answer = new AtomicBoolean(); boolean deletion = "clear".equals(action); String message = deletion ? "Odstranit místní poštu včetně neodeslaných konceptů a čekajících změn?" : "unlock".equals(action) ? "Odemknout místní poštu pro tento účet?" : "Je toto vaše důvěryhodné zařízení? MMailer na něm uloží poštu všech dostupných schránek i bez připojení. Výběr můžete kdykoli upravit.";
        view.post(() -> { if (closed || g != generation || activity.isFinishing()) { latch.countDown(); return; } new AlertDialog.Builder(activity).setTitle("MMailer · " + origin).setMessage(message).setNegativeButton("Ne", null).setPositiveButton(deletion ? "Odstranit" : "Ano", (dialog, which) -> answer.set(true)).setOnDismissListener(dialog -> latch.countDown()).show(); });
        // Dismissing by either button releases the latch, but only the positive button sets true.
        // A timeout over 105 seconds, close, or a generation change fails with "locked".
        OfflineEngine.need(latch.await(105, TimeUnit.SECONDS) && !closed && g == generation, "locked"); return answer.get();
    }
    /**
     * Returns false outside the shell or while a chooser is open. A failed launch answers null but
     * still returns true.
     */
    boolean choose(ValueCallback<Uri[]> callback) { if (!isShell() || chooser != null) return false; chooser = callback; chooserGeneration = generation; try { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); activity.startActivityForResult(intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK); } catch (Exception ignored) { chooser = null; callback.onReceiveValue(null); } return true; }
    /**
     * The chooser is cleared first so its callback is answered once. Up to 50 URIs are taken, and
     * only for an OK result in the same generation inside the shell. Any URI that is not content,
     * has no authority, or has an authority starting with this package plus "." voids the whole
     * selection.
     */
    void picked(int result, Intent data) { ValueCallback<Uri[]> callback = chooser; chooser = null; if (callback == null) return; List<Uri> uris = new ArrayList<>(); if (result == Activity.RESULT_OK && data != null && chooserGeneration == generation && isShell()) { ClipData clip = data.getClipData(); if (clip != null) { for (int i = 0; i < clip.getItemCount() && i < 50; i++) uris.add(clip.getItemAt(i).getUri()); } else if (data.getData() != null) uris.add(data.getData()); } for (Uri uri : uris) { if (uri == null || !"content".equals(uri.getScheme()) || uri.getAuthority() == null || uri.getAuthority().startsWith(activity.getPackageName() + ".")) { callback.onReceiveValue(null); return; } } callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0])); }
    /**
     * Deletes only plain files directly in the exports directory; a missing directory lists as
     * null and is skipped.
     */
    private void purgeExports() { File[] found = shared.listFiles(); if (found != null) for (File file : found) if (file.isFile()) file.delete(); }
    /**
     * Keeps letters, digits, dot, underscore, space and hyphen and trims to the last 100
     * characters, so "a/b:c.pdf" becomes "a_b_c.pdf" behind a UUID prefix. The file is deleted if
     * writing fails, if the request's generation is stale, if opening fails, or ten minutes after
     * the viewer starts.
     */
    @Override public void open(String name, OfflineEngine.FileWriter writer) throws Exception { OfflineEngine.need(confirmOpen(name), "locked"); shared.mkdirs(); String safe = name.replaceAll("[^\\p{L}\\p{N}._ -]", "_"); if (safe.length() > 100) safe = safe.substring(safe.length() - 100); File file = new File(shared, OfflineEngine.uuid() + "-" + safe); try (FileOutputStream out = new FileOutputStream(file)) { writer.write(out); } catch (Exception e) { file.delete(); throw e; } int g = requestGeneration; view.post(() -> { if (closed || generation != g) { file.delete(); return; } try { Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".offline", file); String mime = activity.getContentResolver().getType(uri); activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime == null ? "application/octet-stream" : mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); view.postDelayed(() -> file.delete(), 10 * 60 * 1000); } catch (Exception e) { file.delete(); Toast.makeText(activity, "Soubor se nepodařilo otevřít.", Toast.LENGTH_SHORT).show(); } }); }
    /**
     * Waits up to 25 seconds; a timeout or generation change returns false rather than throwing.
     */
    private boolean confirmOpen(String name) throws Exception { CountDownLatch latch = new CountDownLatch(1); AtomicBoolean answer = new AtomicBoolean(); int g = generation; view.post(() -> { if (closed || g != generation) { latch.countDown(); return; } new AlertDialog.Builder(activity).setTitle("Otevřít přílohu v jiné aplikaci?").setMessage(name).setNegativeButton("Zrušit", null).setPositiveButton("Otevřít", (dialog, which) -> answer.set(true)).setOnDismissListener(dialog -> latch.countDown()).show(); }); return latch.await(25, TimeUnit.SECONDS) && g == generation && answer.get(); }
}
