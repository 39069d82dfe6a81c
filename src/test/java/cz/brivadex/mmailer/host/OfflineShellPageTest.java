/*
 * Runs the offline shell page under Node with jsdom and plays the WebView around it, so clicks in
 * the page travel as port messages into the real app and the app's replies travel back. The two
 * sides exchange newline-delimited JSON: this test sends open, eval, click, input, message, reply
 * and files commands, and the shell asks for post, value, navigate, get, fetch and choose. pump is
 * the only place that moves work between them, so every wait loops over it. firstOpen leaves the
 * shell showing for a signed-in user who has not enrolled.
 */
package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The offline shell's own page (index.html and its scripts, as the app serves them) run in jsdom
 * (src/test/js/shell.js), its port joined to the app's through the WebView glue stand-in; the test
 * plays the user and the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineShellPageTest {
    /**
     * The online mailbox page and the shell index the app serves on the same origin.
     */
    private static final String PAGE = "/ps/plugin-email-klient-schranka-mobil.php", INDEX = "/ps/posta-offline/index.html";
    private StubServer server;
    private Activity activity;
    private WebView web;
    private Process shell;
    private Writer toShell;
    /**
     * Filled by the reader thread with each JSON line the shell prints; pump drains it on the test
     * thread.
     */
    private final BlockingQueue<JSONObject> fromShell = new LinkedBlockingQueue<>();
    /**
     * Count of port replies already forwarded to the shell; pump sends only the later ones, so
     * each reply reaches the shell once.
     */
    private int delivered;
    /** What the user answers in the app's dialogs. */
    private boolean answer = true;

    @Before
    public void firstOpen() throws Exception {
        HostStandIns.install();
        server = new StubServer(0);
        OfflineMailTest.signIn(server.origin);
        // The shell runs as a Node child process started from the working directory; stderr is
        // inherited, so script errors show in the test output.
        shell = new ProcessBuilder("node", "src/test/js/shell.js").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        toShell = new OutputStreamWriter(shell.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader lines = new BufferedReader(new InputStreamReader(shell.getInputStream(), StandardCharsets.UTF_8));
        // The reader blocks on the shell's stdout and queues each line as JSON; it stops quietly
        // when the stream closes or a line fails to parse, and as a daemon it does not keep the
        // JVM alive.
        Thread reader = new Thread(() -> { try { for (String line; (line = lines.readLine()) != null; ) fromShell.add(new JSONObject(line)); } catch (Exception ignored) { } });
        reader.setDaemon(true);
        reader.start();
        activity = Robolectric.buildActivity(MailActivity.class).setup().get();
        // The online mailbox page says that it is no offline shell.
        web = new WebView(activity) {
            // Only the app's offline-shell check is answered, with false, posted to the view so it
            // arrives on a later looper idle; other scripts get no callback.
            @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
                if (callback != null && script.equals("!!window.SmartAdmin?.offline")) post(() -> callback.onReceiveValue("false"));
            }
        };
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, server.origin + PAGE, "demo", false, false, false, false, value -> {});
        HostStandIns.awaitPage(web);
        // The mailbox page's start and finish trigger the app's check above.
        finish(server.origin + PAGE);
        // A signed-in user who has not enrolled is moved to the shell.
        await(() -> (server.origin + INDEX).equals(shadowOf(web).getLastLoadedUrl()));
        showShell();
    }

    @After
    public void stop() {
        // The shell process is killed before the server closes.
        shell.destroy();
        server.close();
    }

    /** The WebView starts and finishes a page that it loads. */
    private void finish(String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The WebView shows the shell: the app serves its page, and the page runs with the document-start scripts. */
    private void showShell() throws Exception {
        String url = server.origin + INDEX;
        web.loadUrl(url);
        WebResourceResponse index = OfflineShellTest.request(web, url, "GET", true);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        send(new JSONObject().put("open", url).put("html", new String(index.getData().readAllBytes(), StandardCharsets.UTF_8))
                .put("scripts", new JSONArray(SupportLibReflectionUtil.page(web).scripts)));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // An empty status line is taken as the page having finished its start-up.
        await("document.getElementById('status').textContent === ''");
    }

    private void send(JSONObject command) throws Exception {
        // One command per line, flushed at once because the shell reads line by line.
        toShell.write(command.toString() + "\n");
        toShell.flush();
    }

    /** One turn of the WebView's work: the main looper, the user's dialogs, the page's requests, the app's replies. */
    private void pump() throws Exception {
        // A turn runs looper work, answers a showing dialog, forwards new app replies, then
        // handles each queued shell command.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) dialog.getButton(answer ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        List<String> replies = SupportLibReflectionUtil.page(web).replies;
        while (delivered < replies.size()) send(new JSONObject().put("message", replies.get(delivered++)));
        // Polling stops at the first 10 ms gap, so one turn can handle several commands.
        for (JSONObject command; (command = fromShell.poll(10, TimeUnit.MILLISECONDS)) != null; ) handle(command);
    }

    private JSONObject value;

    private void handle(JSONObject command) throws Exception {
        // post forwards the page's message into the app's port from the server origin; value keeps
        // an eval answer; navigate loads and finishes the page; fetch goes to the network; choose
        // runs the file picker.
        if (command.has("post")) SupportLibReflectionUtil.post(web, "MMailerOfflineV1Port", server.origin, command.getString("post"));
        else if (command.has("value")) value = command;
        else if (command.has("navigate")) { web.loadUrl(command.getString("navigate")); finish(command.getString("navigate")); }
        else if (command.has("get")) {
            // A get goes through the app's request handling with the main-frame flag false; with
            // no response the shell gets 404 and an empty body.
            WebResourceResponse response = OfflineShellTest.request(web, command.getString("get"), "GET", false);
            send(new JSONObject().put("reply", command.getInt("n")).put("status", response == null ? 404 : response.getStatusCode())
                    .put("body", response == null ? "" : Base64.encodeToString(response.getData().readAllBytes(), Base64.NO_WRAP)));
        } else if (command.has("fetch")) send(fetch(command.getJSONObject("fetch")).put("reply", command.getInt("n")));
        else if (command.has("choose")) choose(command.getString("choose"));
    }

    /** A request of the page, sent by the WebView with its cookies for the origin. */
    private JSONObject fetch(JSONObject request) throws Exception {
        // The page's method, headers and body go to the stub server over HTTPS, with the Cookie
        // header taken from CookieManager for the URL, as the WebView would send it.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(request.getString("url")).openConnection();
        connection.setRequestMethod(request.getString("method"));
        JSONObject headers = request.getJSONObject("headers");
        for (Iterator<String> names = headers.keys(); names.hasNext(); ) { String name = names.next(); connection.setRequestProperty(name, headers.getString(name)); }
        connection.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(request.getString("url")));
        // An empty body string means no request body, so output stays off.
        if (!request.getString("body").isEmpty()) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(request.getString("body").getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // For statuses from 400 up, HttpURLConnection gives the body through the error stream.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // Status, content type and Base64 body go back; handle adds the request number n.
        return new JSONObject().put("status", status).put("type", connection.getContentType()).put("body", Base64.encodeToString(body.readAllBytes(), Base64.NO_WRAP));
    }

    /** The app's file picker: the user picks two documents, and the WebView hands them to the file input. */
    private void choose(String input) throws Exception {
        // A one-element array lets the lambda keep what the chooser callback receives.
        Uri[][] picked = new Uri[1][];
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MailActivity.REQUEST_OPEN_FILES, request.requestCode);
        // The first document starts the ClipData and the second is added to it, so the result
        // carries two items.
        ClipData clip = null;
        for (String name : new String[] {"plan.txt", "foto.jpg"}) {
            Uri uri = Uri.parse("content://com.example.documents/document/" + name);
            ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
            // The shadow resolver serves each URI's bytes, which are read back below to send to
            // the shell.
            resolver.registerInputStream(uri, new ByteArrayInputStream(("soubor " + name).getBytes(StandardCharsets.UTF_8)));
            if (clip == null) clip = ClipData.newRawUri(name, uri); else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        JSONArray list = new JSONArray();
        // Every URI handed to the callback is read back; the name is the URI's last segment and
        // the type is text/plain for both.
        for (Uri uri : picked[0])
            list.put(new JSONObject().put("name", uri.getLastPathSegment()).put("type", "text/plain")
                    .put("data", Base64.encodeToString(activity.getContentResolver().openInputStream(uri).readAllBytes(), Base64.NO_WRAP)));
        // files targets the page input named by the shell's choose command.
        send(new JSONObject().put("files", input).put("list", list));
    }

    private String eval(String script) throws Exception {
        // Cleared first, so an answer to an earlier eval cannot end this wait.
        value = null;
        send(new JSONObject().put("eval", script).put("n", 0));
        // Up to 500 pumps wait for the shell's value command.
        for (int i = 0; i < 500 && value == null; i++) pump();
        return value.getString("value");
    }

    private void await(String condition) throws Exception {
        // Each eval is a full round trip, and up to 300 are tried; the failure message adds the
        // page's status text.
        for (int i = 0; i < 300; i++) if ("true".equals(eval(condition))) return;
        throw new AssertionError(condition + "; status: " + eval("document.getElementById('status').textContent"));
    }

    private void await(BooleanSupplier condition) throws Exception {
        // For conditions on the app side, such as the WebView's last URL; pumps up to 1000 turns.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) pump();
        assertTrue(condition.getAsBoolean());
    }

    private void click(String selector) throws Exception {
        // Sent without waiting; its effects appear on later pumps, so tests follow with an await.
        send(new JSONObject().put("click", selector));
    }

    private void type(String selector, String text) throws Exception {
        send(new JSONObject().put("input", selector).put("value", text));
    }

    private static String visible(String id) {
        // Builds a JavaScript expression for the page; id goes inside single quotes.
        return "!document.getElementById('" + id + "').hidden";
    }

    private static String text(String selector, String part) {
        // Builds a JavaScript test over all matches; part sits inside single quotes, so it must
        // not contain one.
        return "Array.from(document.querySelectorAll('" + selector + "')).some(node => node.textContent.includes('" + part + "'))";
    }

    /** The mailbox page's part: a sync stores two messages, their bodies and the first one's attachment. */
    private void syncOnTheMailboxPage() throws Exception {
        web.loadUrl(server.origin + PAGE);
        finish(server.origin + PAGE);
        // The mailbox page unlocks u1's profile without a prompt and acquires its own lease before
        // syncing.
        String profile = page("unlock", OfflineEngine.obj("user_id", "u1")).getString("handle");
        String lease = page("acquire", OfflineEngine.obj("profile", profile)).getString("lease");
        // store's calls get this page's profile and lease added through the Port interface.
        OfflineMailTest.store((method, args) -> page(method, OfflineEngine.obj(args).put("profile", profile).put("lease", lease)));
        page("release", OfflineEngine.obj("profile", profile, "lease", lease));
    }

    private JSONObject page(String method, JSONObject args) throws Exception {
        // Like OfflineMailTest.ok but on this WebView, and getJSONObject requires a result to be
        // present.
        JSONObject reply = OfflineMailTest.call(web, server.origin, method, args, answer);
        assertTrue(method + ": " + reply, reply.getBoolean("ok"));
        return reply.getJSONObject("result");
    }

    @Test
    public void theShellEnrollsReadsFlagsOpensWritesSendsAndLocks() throws Exception {
        await(visible("enroll-view"));
        click("#enroll");
        // Enrolling shows the mailbox view headed with the user's address.
        await(visible("mailbox") + " && " + text("#mailbox h2", "u1@example.test"));

        syncOnTheMailboxPage();
        // Replies to the mailbox page's calls count as delivered, so pump does not forward them to
        // the shell page opened next.
        delivered = SupportLibReflectionUtil.page(web).replies.size();
        showShell();
        // Both synced messages appear, and m1 is still marked unread.
        await(text("#mailbox li", "Porada v pondělí") + " && " + text("#mailbox li.unread", "Faktura za prosinec"));

        // Replacing some with find yields the matching item, which is clicked to open m1.
        eval(text("#mailbox li", "Faktura").replace(".some(", ".find(") + ".click()");
        await(visible("message-view") + " && " + text("#message-body", "Dobrý den, zpráva m1"));
        click("#read");
        await(text("#read", "nepřečtené"));
        click("#star");
        await(text("#star", "Odebrat"));
        click("#message-files button");
        // The attachment button makes the app start a viewer; pumping waits until an activity is
        // queued.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(activity.getPackageName() + ".offline", viewer.getData().getAuthority());
        click("#message-view .back");
        // The replace makes the check require a leading star on m1's item, and the negated check
        // requires it to no longer be unread.
        await(visible("mailbox") + " && " + text("#mailbox li", "Faktura").replace("includes(", "startsWith('★ ') && node.textContent.includes(")
                + " && !" + text("#mailbox li.unread", "Faktura"));

        click("#compose");
        await(visible("compose-view"));
        type("#draft-to", "jana@example.test");
        type("#draft-subject", "Plán porady");
        type("#draft-text", "Posílám plán a fotku.");
        // The files button makes the shell send choose, which picks two documents.
        click("#draft-files");
        await(text("#draft-list li", "plan.txt") + " && " + text("#draft-list li", "foto.jpg"));
        click("#send");
        // Sending queues the draft, which the list shows with its outbox label.
        await(text("#mailbox li.draft", "Plán porady · k odeslání"));

        click("#compose");
        await(visible("compose-view"));
        type("#draft-to", "jana@example.test");
        type("#draft-subject", "Omyl");
        click("#send");
        await(text("#mailbox li.draft", "Omyl · k odeslání"));
        // The button on the second draft's item returns it to the draft label, while the first
        // stays queued.
        eval(text("#mailbox li.draft", "Omyl").replace(".some(", ".find(") + ".querySelector('button').click()");
        await(text("#mailbox li.draft", "Omyl · koncept") + " && " + text("#mailbox li.draft", "Plán porady · k odeslání"));

        click("#settings");
        // Locking empties the list and changes the status; unlock brings the messages back.
        click("#lock");
        await(text("#status", "zamčená") + " && !document.querySelector('#mailbox li')");
        click("#unlock");
        await(text("#mailbox li", "Porada v pondělí"));
    }

    @Test
    public void declinedTrustReturnsToTheOnlineMailboxForGood() throws Exception {
        await(visible("enroll-view"));
        // The user declines the trust dialog that enrolling opens.
        answer = false;
        click("#enroll");
        // The app goes back to the online mailbox page.
        await(() -> (server.origin + PAGE).equals(shadowOf(web).getLastLoadedUrl()));
        // The mailbox page finishes again, and the app leaves the user there.
        finish(server.origin + PAGE);
        // The page finishes again and a hundred pumps pass; the last URL must still be the
        // mailbox, not the shell.
        for (int i = 0; i < 100; i++) pump();
        assertEquals(server.origin + PAGE, shadowOf(web).getLastLoadedUrl());
    }
}
