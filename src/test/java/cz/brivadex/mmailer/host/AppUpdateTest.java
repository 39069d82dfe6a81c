package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** downloadLatest downloads from updates.example, checks the file and hands it to the installer; other files are refused. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private StubServer server;
    private ActivityController<MailActivity> controller;
    private MailActivity activity;

    @Before
    public void start() throws Exception {
        HostStandIns.install();
        server = new StubServer(0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.proxy.getLocalPort()));
        controller = Robolectric.buildActivity(MailActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.close();
    }

    @Test
    public void downloadLatestHandsTheCheckedUpdateToTheInstaller() throws Exception {
        MailActivity.downloadLatest(activity);
        StartExample.awaitUpdate();
        Intent setting = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, setting.getAction());
        assertEquals("package:" + activity.getPackageName(), setting.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(UpdateApk.MIME_TYPE, install.getType());
        assertEquals("content://cz.brivadex.mmailer.host.update/updates/" + UpdateApk.FILE_NAME, install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The stream stays open: closing a file provider's stream needs JDK internals under Robolectric.
        byte[] served = Files.readAllBytes(new File(System.getProperty("mmailer.stub.dir"), "update/newer.apk").toPath());
        assertArrayEquals(served, activity.getContentResolver().openInputStream(install.getData()).readAllBytes());
    }

    @Test
    public void anEqualVersionOrAnotherSignerIsRefusedAndNothingStartsInTheBackground() throws Exception {
        // Each download in one run is checked against the file that it wrote, also after a newer one.
        MailActivity.downloadLatest(activity);
        StartExample.awaitUpdate();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        server.update = "same";
        MailActivity.downloadLatest(activity);
        StartExample.awaitUpdate();
        assertEquals("Na serveru zatím není novější verze MMaileru.", ShadowToast.getTextOfLatestToast());

        server.update = "other";
        MailActivity.downloadLatest(activity);
        StartExample.awaitUpdate();
        assertEquals("Stažené APK má jiný podpis než nainstalovaný MMailer.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        int requests = server.requests.size();
        controller.pause();
        MailActivity.downloadLatest(activity);
        Thread.sleep(200);
        assertEquals(requests, server.requests.size());
    }
}
