package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Pairing against the stub server, then push, background sync, expiry, revoke and the notification tap. */
@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
    private static final String TOKEN = "fcm:token_1";
    private StubServer server;
    private static final String PAGE = "/ps/plugin-email-klient-schranka-mobil.php";
    private ActivityController<MailActivity> controller;
    private MailActivity activity;
    private WebView web;
    private List<String> replies;
    private JSONObject registration;
    private String key;

    @Before
    public void open() throws Exception {
        HostStandIns.install();
        server = new StubServer(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller = Robolectric.buildActivity(MailActivity.class).setup();
        activity = controller.get();
        web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, server.origin + PAGE, "demo", true, false, false, false, value -> {});
        HostStandIns.awaitPage(web);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        Robolectric.buildService(MailMessagingService.class).create().get().onNewToken(TOKEN);
        idle();
        replies = SupportLibReflectionUtil.page(web).replies;
    }

    /** Plays the mailbox page: the user's session, ready, the register call with the token the app hands it, registered. */
    private void pair() throws Exception {
        HttpsURLConnection mailbox = (HttpsURLConnection) new URL(server.origin + PAGE).openConnection();
        String cookie = mailbox.getHeaderField("Set-Cookie").split(";")[0];
        post("{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}");
        JSONObject request = new JSONObject(replies.get(replies.size() - 1));
        HttpsURLConnection register = (HttpsURLConnection) new URL(server.origin + MailProtocol.API + "register").openConnection();
        register.setRequestMethod("POST");
        register.setDoOutput(true);
        register.setRequestProperty("Cookie", cookie);
        try (OutputStream output = register.getOutputStream()) {
            output.write(("fcm_token=" + URLEncoder.encode(request.getString("fcm_token"), "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        registration = new JSONObject(new String(register.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        post(registration.put("v", 1).put("type", "registered").toString());
        key = MailState.get(activity).active().key;
    }

    /** Pairs, and waits for the first sync to bring the mailbox to the page. */
    private void pairAndSync() throws Exception {
        pair();
        await(() -> pageGot("u1@example.test"));
    }

    @After
    public void stopServer() {
        server.close();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void post(String json) {
        SupportLibReflectionUtil.post(web, "SmartAdminMMailer", server.origin, json);
        idle();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean pageGot(String text) {
        for (String reply : replies) if (reply.contains("\"snapshot\"") && reply.contains(text)) return true;
        return false;
    }

    private void push() throws Exception {
        Bundle data = new Bundle();
        data.putString("type", "mail_changed");
        data.putString("v", "1");
        data.putString("registration_id", registration.getString("registration_id"));
        data.putString("google.priority", "high");
        Robolectric.buildService(MailMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void theSyncAfterPairingDeliversTheServersSnapshotToThePage() throws Exception {
        server.addMail("u1", "Jana Nováková", "Vítejte");
        pair();
        await(() -> pageGot("Vítejte"));
        assertTrue(server.requests.contains(MailProtocol.API + "snapshot"));
    }

    @Test
    public void mailChangedPushShowsNewMailAndSyncsTheSnapshotToThePage() throws Exception {
        pairAndSync();
        server.addMail("u1", "Jana Nováková", "Schůzka v pondělí");
        push();
        assertEquals("Nová pošta", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title"));
        await(() -> pageGot("Schůzka v pondělí"));
    }

    @Test
    public void deletedMessagesSyncTheSnapshotWithoutANotification() throws Exception {
        pairAndSync();
        server.addMail("u1", "Jana Nováková", "Faktura");
        Robolectric.buildService(MailMessagingService.class).create().get().onDeletedMessages();
        await(() -> pageGot("Faktura"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void aNewTokenReachesTheServerThroughUpdateToken() throws Exception {
        pairAndSync();
        Robolectric.buildService(MailMessagingService.class).create().get().onNewToken("fcm:token_2");
        StubServer.Device device = server.devices.get(registration.getString("device_token"));
        await(() -> "fcm:token_2".equals(device.fcmToken));
    }

    @Test
    public void anUnknownDevice401DropsTheRegistrationWithoutRevoking() throws Exception {
        pairAndSync();
        server.devices.clear();
        push();
        await(() -> MailState.get(activity).active() == null);
        assertTrue(MailState.get(activity).revocations().isEmpty());
    }

    @Test
    public void aReplacedRegistration409AsksThePageToPairAgainAtOnce() throws Exception {
        pairAndSync();
        server.replaced.add(registration.getString("device_token"));
        push();
        await(() -> registerRequests() == 2);
    }

    @Test
    public void aRateLimit429KeepsTheRegistrationAndRetriesAfterTheServersTime() throws Exception {
        pairAndSync();
        server.rateLimit = 0;
        push();
        await(() -> runs("mail-sync-" + key) > 0);
        assertNotNull(MailState.get(activity).active());
        assertTrue(MailState.get(activity).retryAt(key, false) > System.currentTimeMillis() + 30_000);
    }

    @Test
    public void theExpiryJobDropsTheRegistrationWhenItsTimeIsUp() throws Exception {
        server.lifetime = 2_000;
        pair();
        Thread.sleep(2_500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> finished("mail-expiry-" + key));
        assertFalse(activity.getSharedPreferences("smartadmin-mail-v1", Context.MODE_PRIVATE).contains("binding"));
        assertTrue(MailState.get(activity).revocations().isEmpty());
    }

    @Test
    public void loggingOutRevokesTheDeviceAtTheServer() throws Exception {
        pairAndSync();
        shadowOf(web).getWebViewClient().onPageStarted(web, server.origin + "/odhlasit.php", null);
        await(() -> server.devices.isEmpty());
        await(() -> MailState.get(activity).revocations().isEmpty());
    }

    @Test
    public void aRevokeTheServerRefuses403EndsAndOneItCannotTakeNow503IsRetried() throws Exception {
        pairAndSync();
        server.maintenance = true;
        shadowOf(web).getWebViewClient().onPageStarted(web, server.origin + "/odhlasit.php", null);
        await(() -> runs("mail-revoke-" + key) > 0);
        assertEquals(List.of(key), MailState.get(activity).revocations());

        server.maintenance = false;
        server.revoked.add(registration.getString("device_token"));
        MailState.get(activity).retryAt(key, true, 0L);
        WorkManager.getInstance(activity).cancelUniqueWork("mail-revoke-" + key).getResult().get();
        MailWork.recover(activity);
        await(() -> MailState.get(activity).revocations().isEmpty());
        assertEquals(1, server.devices.size());
    }

    @Test
    public void tappingTheNotificationOpensTheMailboxOfThatRegistration() throws Exception {
        pairAndSync();
        push();
        PendingIntent tap = shadowOf(notifications()).getAllNotifications().get(0).contentIntent;
        web.loadUrl(server.origin + "/ps/nastaveni.php");
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        MailNotificationActivity notification = Robolectric.buildActivity(MailNotificationActivity.class, shadowOf(tap).getSavedIntent()).create().get();
        Intent started = shadowOf(notification).getNextStartedActivity();
        assertEquals(MailActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(notification.isFinishing());
        controller.newIntent(started);
        await(() -> (server.origin + PAGE).equals(shadowOf(web).getLastLoadedUrl()));
    }

    private NotificationManager notifications() {
        return activity.getSystemService(NotificationManager.class);
    }

    private int runs(String work) {
        try {
            for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosForUniqueWork(work).get())
                if (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0) return info.getRunAttemptCount();
            return 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private boolean finished(String work) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(work).get();
            return !infos.isEmpty() && infos.get(0).getState().isFinished();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private long registerRequests() {
        return replies.stream().filter(reply -> reply.contains("\"type\":\"register\"")).count();
    }
}
