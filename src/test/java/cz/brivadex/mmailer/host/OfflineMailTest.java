package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.UUID;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The offline mail engine through the MMailerOfflineV1Port port, played by the shell page, with the stub server's proof. */
@RunWith(RobolectricTestRunner.class)
public class OfflineMailTest {
    /**
     * PAGE is the online mailbox the activity opens; INDEX is the offline shell, which the last
     * test expects the app to serve even after the server has closed.
     */
    private static final String PAGE = "/ps/plugin-email-klient-schranka-mobil.php", INDEX = "/ps/posta-offline/index.html";
    /**
     * Attachment bytes for every download; tests hash them for beginBlob and compare what a viewer
     * reads against them.
     */
    private static final byte[] FILE = "%PDF-1.4 faktura 2026/12".getBytes(StandardCharsets.UTF_8);
    private StubServer server;
    private ActivityController<MailActivity> controller;
    private MailActivity activity;
    private WebView web;
    /**
     * Empty until enroll; the private call sends both with every request, so calls made before
     * enroll carry empty profile and lease. The unlock in the lock test replaces handle but leaves
     * lease as it was.
     */
    private String handle = "", lease = "";
    /** What the user answers in the app's dialogs. */
    private boolean answer = true;

    @Before
    public void openShell() throws Exception {
        HostStandIns.install();
        server = new StubServer(0);
        // Order matters: open creates the activity and WebView, signIn must set the cookie before
        // any enroll, and show needs the WebView that open made.
        open();
        signIn(server.origin);
        show(server.origin + INDEX);
    }

    /** The user's browser session, as the mailbox page leaves it in the WebView's cookies. */
    static void signIn(String origin) throws Exception {
        // Fetching the mailbox page makes the stub server set the session cookie, which is copied
        // into CookieManager so later WebView requests and the enroll check see a signed-in user.
        HttpsURLConnection mailbox = (HttpsURLConnection) new URL(origin + PAGE).openConnection();
        CookieManager.getInstance().setCookie(origin, mailbox.getHeaderField("Set-Cookie"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(MailActivity.class).setup();
        activity = controller.get();
        web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, server.origin + PAGE, "demo", false, false, false, false, value -> {});
        HostStandIns.awaitPage(web);
    }

    /** The WebView loads a page: the main-frame request goes through the app, then the page starts and finishes. */
    private void show(String url) {
        web.loadUrl(url);
        // Routes the main-frame request through the app's request handling, as the WebView would,
        // before the start and finish callbacks.
        OfflineShellTest.request(web, url, "GET", true);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Idling the main looper runs what the callbacks posted, so the page has settled when show
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends one request through the page's port and waits for its reply, answering the app's dialogs. */
    private JSONObject call(String method, JSONObject args) throws Exception {
        return call(web, server.origin, method, args.put("profile", handle).put("lease", lease), answer);
    }

    /** Sends one request through the port of the page that web shows, answering the app's dialogs as the user would. */
    static JSONObject call(WebView web, String origin, String method, JSONObject args, boolean answer) throws Exception {
        // A random id lets the reply be told apart from replies to earlier calls that are still in
        // the list.
        String id = UUID.randomUUID().toString();
        // The list is fetched once before posting; the loop rescans it, expecting the reply to be
        // appended to it.
        List<String> replies = SupportLibReflectionUtil.page(web).replies;
        // Envelope version 1 with method and args; post must accept the message, or the test fails
        // before waiting.
        assertTrue(SupportLibReflectionUtil.post(web, "MMailerOfflineV1Port", origin,
                OfflineEngine.obj("v", 1, "id", id, "method", method, "args", args).toString()));
        // At most 1500 rounds, each with a 10 ms sleep plus looper work, so a call waits roughly
        // 15 seconds before failing.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A showing dialog is answered by the answer field, positive for true and negative for
            // false; the latest dialog is checked every round, so chained dialogs are answered one
            // per round.
            if (dialog != null && dialog.isShowing()) dialog.getButton(answer ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            // Only the reply with the same id ends the wait; the whole reply, with ok, result or
            // code, is returned.
            for (String reply : replies) if (new JSONObject(reply).getString("id").equals(id)) return new JSONObject(reply);
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + method);
    }

    /** A page's call that must succeed; it answers the call's result. */
    interface Port {
        /**
         * Lets store run through this class's ok or through another page's call that adds profile
         * and lease itself.
         */
        JSONObject ok(String method, Object... args) throws Exception;
    }

    /**
     * Fails with the whole reply in the message if ok is false; the result is read with
     * optJSONObject, so a reply without a result object gives null rather than throwing.
     */
    private JSONObject ok(String method, Object... args) throws Exception {
        JSONObject reply = call(method, OfflineEngine.obj(args));
        assertTrue(method + ": " + reply, reply.getBoolean("ok"));
        return reply.optJSONObject("result");
    }

    /**
     * The opposite check: the reply must carry ok false, and its error code is returned for
     * comparison.
     */
    private String refused(String method, Object... args) throws Exception {
        JSONObject reply = call(method, OfflineEngine.obj(args));
        assertFalse(method + ": " + reply, reply.getBoolean("ok"));
        return reply.getString("code");
    }

    /**
     * Enrolls user u1 of the stub tenant with one scope, account a1's inbox, 30 days and files on;
     * most tests pass maxBytes 0 and the quota test passes 4000. The handle from enroll and the
     * lease from acquire are kept for all later calls.
     */
    private void enroll(long maxBytes) throws Exception {
        JSONObject settings = OfflineEngine.obj("selectionRevision", 0, "selection", OfflineEngine.obj("excluded", new JSONArray(), "partial", new JSONArray()),
                "scopes", new JSONArray().put(OfflineEngine.obj("account", "a1", "folders", new JSONArray().put("inbox"))), "days", 30, "maxBytes", maxBytes, "files", true);
        handle = ok("enroll", "identity", OfflineEngine.obj("tenant_id", StubServer.TENANT, "user_id", "u1"), "settings", settings).getString("handle");
        lease = ok("acquire").getString("lease");
    }

    /**
     * One upsert for account a1's inbox at body revision r1 with attachment f1. The day in the
     * date is the id's suffix, so m2 is one day newer than m1, which puts m2 first in list rows;
     * only one-digit suffixes give a well-formed day.
     */
    private static JSONObject message(String id, String subject) throws Exception {
        return OfflineEngine.obj("id", id, "account_id", "a1", "folder_id", "inbox", "body_revision", "r1", "date", "2026-12-2" + id.substring(1) + "T08:00:00Z",
                "subject", subject, "sender", "jana@example.test", "attachments", new JSONArray().put(OfflineEngine.obj("id", "f1", "name", "faktura.pdf")));
    }

    private void store() throws Exception {
        store(this::ok);
    }

    /** A sync stores two messages with their bodies, and the first one's attachment. */
    static void store(Port port) throws Exception {
        // The first page of account a1 sends an empty previous cursor and ends at cursor c1 with
        // has_more false; later tests treat c1 as the current cursor.
        port.ok("page", "account", "a1", "previous", "", "batch", OfflineEngine.obj("account_id", "a1", "next_cursor", "c1", "has_more", false,
                "upserts", new JSONArray().put(message("m1", "Faktura za prosinec")).put(message("m2", "Porada v pondělí")), "removed", new JSONArray()));
        for (String id : new String[] {"m1", "m2"})
            port.ok("body", "account", "a1", "job", OfflineEngine.obj("message_id", id, "body_revision", "r1"), "text", "Dobrý den, zpráva " + id, "html", "");
        // Only m1's attachment is downloaded, so opening m2's attachment is refused until a test
        // downloads it.
        download(port, "m1");
    }

    /** A sync downloads the message's attachment. */
    private static void download(Port port, String message) throws Exception {
        // beginBlob announces the full size and the SHA-256 hex of FILE, and returns a transfer
        // token for the next two calls.
        String transfer = port.ok("beginBlob", "ref", OfflineEngine.obj("account", "a1", "message_id", message, "body_revision", "r1", "attachment_id", "f1"),
                "bytes", FILE.length, "sha256", SignedShell.hex(MessageDigest.getInstance("SHA-256").digest(FILE))).getString("transfer");
        // The whole file goes in one append at offset 0; finishBlob then completes the transfer,
        // which the engine refuses when the bytes miss the announced digest (see corrupt_file
        // below).
        port.ok("appendBlob", "transfer", transfer, "offset", 0, "data", Base64.encodeToString(FILE, Base64.NO_WRAP));
        port.ok("finishBlob", "transfer", transfer);
    }

    /** How many file blocks the app's vaults hold. */
    private int blocks() {
        int count = 0;
        // Opens every vault-*.db in the no-backup directory read-only and sums the rows of kind
        // blocks in each entries table.
        for (File file : activity.getNoBackupFilesDir().listFiles()) if (file.getName().matches("vault-.*\\.db"))
            try (SQLiteDatabase vault = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = vault.rawQuery("SELECT COUNT(*) FROM entries WHERE kind = ?", new String[] {"blocks"})) {
                cursor.moveToFirst();
                count += cursor.getInt(0);
            }
        return count;
    }

    private JSONArray rows() throws Exception {
        // List rows of account a1; profile and lease are added by the private call.
        return ok("list", "account", "a1").getJSONArray("rows");
    }

    @Test
    public void enrolledMailIsStoredListedAndFlaggedAndSealedOnDisk() throws Exception {
        // Secure storage must be reported before anything is enrolled.
        assertTrue(ok("capabilities").getBoolean("secureStorage"));
        enroll(0);
        store();
        JSONArray rows = rows();
        assertEquals(2, rows.length());
        // Row 0 is m2, the newer message, so rows are newest first; row 1 is m1.
        assertEquals("Porada v pondělí", rows.getJSONObject(0).getString("subject"));
        assertEquals("Dobrý den, zpráva m1", ok("detail", "account", "a1", "id", "m1").getJSONObject("body").getString("text"));
        // The set_read operation carries its own op_id; after it, m1 in row 1 reports read.
        ok("flag", "account", "a1", "operation", OfflineEngine.obj("kind", "set_read", "message_id", "m1", "value", true, "op_id", "o1"));
        assertTrue(rows().getJSONObject(1).getBoolean("read"));
        int files = 0;
        for (File file : activity.getNoBackupFilesDir().listFiles()) if (file.getName().startsWith("vault-")) {
            // ISO-8859-1 maps each byte to one char, so any file content can be searched as text.
            String disk = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
            // No subject, body text, PDF header, sender or user address may appear as plain bytes
            // in any vault file.
            for (String plain : new String[] {"Faktura za", "Dobr", "%PDF", "jana@example", "u1@example"})
                assertFalse(file.getName() + " holds " + plain, disk.contains(plain));
            files++;
        }
        // Keeps the test from passing with no vault file scanned.
        assertTrue(files > 0);
    }

    @Test
    public void openFileHandsTheStoredAttachmentToAViewer() throws Exception {
        enroll(0);
        store();
        // m1's stored attachment reaches a viewer as an ACTION_VIEW intent whose content URI is
        // under the app's .offline authority.
        ok("openFile", "account", "a1", "message_id", "m1", "body_revision", "r1", "attachment_id", "f1");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getPackageName() + ".offline", view.getData().getAuthority());
        assertArrayEquals(FILE, activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
        // m2's attachment was never downloaded, so opening it is refused with missing.
        assertEquals("missing", refused("openFile", "account", "a1", "message_id", "m2", "body_revision", "r1", "attachment_id", "f1"));
        download(this::ok, "m2");
        // m2's attachment has the same bytes as m1's, and the test expects the two to share one
        // block entry.
        assertEquals(1, blocks());
        // m1's file must still open after m2 shares its block.
        ok("openFile", "account", "a1", "message_id", "m1", "body_revision", "r1", "attachment_id", "f1");
        assertArrayEquals(FILE, activity.getContentResolver().openInputStream(shadowOf(activity).getNextStartedActivity().getData()).readAllBytes());
    }

    @Test
    public void aDraftIsSavedThenSentThroughTheOutbox() throws Exception {
        enroll(0);
        // A new draft at version 0 from the enrolled address; save answers version 1 and queues
        // two outbox operations, o1 and o2.
        JSONObject draft = OfflineEngine.obj("account_id", "a1", "local_id", "d1", "version", 0, "files", new JSONArray(), "sender", "u1@example.test",
                "subject", "Re: Porada", "to", "jana@example.test", "text", "Přijdu.");
        assertEquals(1, ok("save", "draft", draft, "op_id", "o1", "send_id", "o2").getInt("version"));
        // Claims come out in order: save_draft before send.
        JSONObject save = ok("claim", "account", "a1").getJSONObject("operation");
        assertEquals("save_draft", save.getString("kind"));
        // Resolving the save with server draft s1 updates the queued send, which carries draft_id
        // s1 on the next claim.
        ok("resolve", "account", "a1", "operation", save, "result", OfflineEngine.obj("op_id", "o1", "ok", true, "state", "applied", "draft_id", "s1", "revision", "1"));
        JSONObject send = ok("claim", "account", "a1").getJSONObject("operation");
        assertEquals("send", send.getString("kind"));
        assertEquals("s1", send.getString("draft_id"));
        // A failed send is not offered again at once: the next claim has a null result.
        ok("resolve", "account", "a1", "operation", send, "result", OfflineEngine.obj("op_id", "o2", "ok", true, "state", "failed"));
        assertTrue(call("claim", OfflineEngine.obj("account", "a1")).isNull("result"));
        // After this 15-second wait the failed send is claimable again.
        Thread.sleep(15_000);
        send = ok("claim", "account", "a1").getJSONObject("operation");
        ok("resolve", "account", "a1", "operation", send, "result", OfflineEngine.obj("op_id", "o2", "ok", true, "state", "sent"));
        // Looked up among drafts by local id d1, the draft reports sent, and the outbox is then
        // empty.
        assertEquals("sent", ok("detail", "account", "a1", "id", "d1", "mode", "drafts").getString("state"));
        assertTrue(call("claim", OfflineEngine.obj("account", "a1")).isNull("result"));
    }

    @Test
    public void aLockedProfileRefusesReadsUntilTheUserUnlocksIt() throws Exception {
        enroll(0);
        store();
        // After lock, reads report locked until an unlock succeeds.
        ok("lock");
        assertEquals("locked", refused("list", "account", "a1"));
        // When the user declines the prompt, an interactive unlock stays locked.
        answer = false;
        assertEquals("locked", refused("unlock", "interactive", true));
        answer = true;
        // Accepting gives a new handle; lease keeps the value acquired before the lock.
        handle = ok("unlock", "interactive", true).getString("handle");
        assertEquals(2, rows().length());
        // The sync page still carries the lease acquired before the lock and is refused as busy.
        assertEquals("busy", refused("page", "account", "a1", "previous", "c1", "batch", new JSONObject()));
    }

    @Test
    public void revokeDropsAnAccountTheServerNoLongerListsAndRevokeAllTheWholeProfile() throws Exception {
        enroll(0);
        store();
        // While the stub server still lists a1 for u1, revoking it is refused as locked.
        assertEquals("locked", refused("revoke", "account", "a1"));
        // With u1's account list emptied on the server, the revoke of a1 goes through and a1 reads
        // locked afterwards.
        server.offlineAccounts.put("u1", new JSONArray());
        ok("revoke", "account", "a1");
        assertEquals("locked", refused("list", "account", "a1"));
        assertEquals("locked", refused("revokeAll"));
        // revokeAll is accepted only once the server marks u1's mail revoked; afterwards settings
        // are locked and unlock reports the profile disabled.
        server.mailRevoked.add("u1");
        ok("revokeAll");
        assertEquals("locked", refused("settings"));
        assertTrue(ok("unlock").getBoolean("disabled"));
    }

    @Test
    public void enrollingNeedsTheServersProofAndTheUsersTrust() throws Exception {
        // Before any enroll there is no profile, so reads are locked.
        assertEquals("locked", refused("list", "account", "a1"));
        // Without the session cookie, enroll is refused with auth_required.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("auth_required", refused("enroll", "identity", OfflineEngine.obj("tenant_id", StubServer.TENANT, "user_id", "u1"), "settings", new JSONObject()));
        signIn(server.origin);
        // With a session for u1, enrolling as u2 is refused.
        assertEquals("locked", refused("enroll", "identity", OfflineEngine.obj("tenant_id", StubServer.TENANT, "user_id", "u2"), "settings", new JSONObject()));
        answer = false;
        // The right user with a declined dialog also leaves no profile: a later unlock has a null
        // result.
        assertEquals("locked", refused("enroll", "identity", OfflineEngine.obj("tenant_id", StubServer.TENANT, "user_id", "u1"), "settings", new JSONObject()));
        assertTrue(call("unlock", new JSONObject()).isNull("result"));
    }

    @Test
    public void invalidInputIsRefusedWithItsCode() throws Exception {
        enroll(0);
        store();
        assertEquals("invalid_flag", refused("flag", "account", "a1", "operation", OfflineEngine.obj("kind", "delete", "message_id", "m1", "value", true, "op_id", "o1")));
        assertEquals("invalid_id", refused("list", "account", "a.1"));
        assertEquals("invalid_draft", refused("save", "draft", OfflineEngine.obj("account_id", "a1", "local_id", "d1", "version", 0, "files", new JSONArray(),
                "sender", "someone@else.test", "subject", "Ahoj", "to", "jana@example.test"), "op_id", "o2", "send_id", "o3"));
        // 96 KiB of zero bytes, announced below with a digest that differs from their real
        // SHA-256.
        byte[] block = new byte[96 * 1024];
        // The transfer is for an attachment of draft d1, not of a message.
        String transfer = ok("beginBlob", "ref", OfflineEngine.obj("account", "a1", "local_id", "d1"), "bytes", block.length, "sha256", SignedShell.hex(new byte[32])).getString("transfer");
        // The first append is expected at offset 0, so offset 5 is refused with invalid_file.
        assertEquals("invalid_file", refused("appendBlob", "transfer", transfer, "offset", 5, "data", Base64.encodeToString(block, Base64.NO_WRAP)));
        ok("appendBlob", "transfer", transfer, "offset", 0, "data", Base64.encodeToString(block, Base64.NO_WRAP));
        // The appended bytes miss the announced digest, so finishing is refused as corrupt_file.
        assertEquals("corrupt_file", refused("finishBlob", "transfer", transfer));
        ok("beginBlob", "ref", OfflineEngine.obj("account", "a1", "local_id", "d1"), "bytes", block.length, "sha256", SignedShell.hex(new byte[32]));
        // Only the block of m1's attachment from store remains; the refused transfer and the
        // restarted one add none.
        assertEquals(1, blocks());
        // Previous cursor c0 differs from c1, where the first page ended, so the page is refused
        // as conflict.
        assertEquals("conflict", refused("page", "account", "a1", "previous", "c0", "batch", OfflineEngine.obj("account_id", "a1", "next_cursor", "c2")));
    }

    @Test
    public void aBatchBeyondTheSpaceLimitIsRefused() throws Exception {
        enroll(4000);
        StringBuilder subject = new StringBuilder();
        while (subject.length() < 5000) subject.append("Velká zpráva ");
        assertEquals("quota", refused("page", "account", "a1", "previous", "", "batch", OfflineEngine.obj("account_id", "a1", "next_cursor", "c1", "has_more", false,
                "upserts", new JSONArray().put(message("m1", subject.toString())), "removed", new JSONArray())));
        // The refused batch leaves nothing stored: the list is empty.
        assertEquals(0, rows().length());
    }

    @Test
    public void anEnrolledProfileOpensInTheOfflineShellWithTheServerOutOfReach() throws Exception {
        enroll(0);
        store();
        // The activity is torn down and the server closed before reopening, so the new activity
        // cannot reach the server.
        controller.pause().stop().destroy();
        server.close();
        open();
        // With a profile enrolled, the new activity loads the shell index instead of the mailbox
        // page, and the app's own request handling answers it with 200.
        assertEquals(server.origin + INDEX, shadowOf(web).getLastLoadedUrl());
        assertEquals(200, OfflineShellTest.request(web, server.origin + INDEX, "GET", true).getStatusCode());
    }

    @Test
    public void theShellsFilePickerResultReachesThePage() throws Exception {
        Uri[][] picked = new Uri[1][];
        // The chooser is accepted and starts a picker activity for result with the app's request
        // code.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MailActivity.REQUEST_OPEN_FILES, request.requestCode);
        Uri document = Uri.parse("content://com.example.documents/document/7");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        // A picked document URI is handed to the page's callback unchanged.
        assertArrayEquals(new Uri[] {document}, picked[0]);
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> picked[0] = uris, null));
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A URI under the app's own .offline authority is not passed on; the callback receives
        // null.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + activity.getPackageName() + ".offline/offline_exports/x")));
        assertNull(picked[0]);
    }
}
