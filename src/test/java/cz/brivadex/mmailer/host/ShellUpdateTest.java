/*
 * Runs the activity against a local StubServer that serves signed shell releases and records the
 * paths it is asked for. The shell check works off the main looper, so the tests poll the offline
 * label with real sleeps instead of only idling. One test publishes a further release and fires
 * the registered network callbacks to trigger a second check. Another alters a file on the server
 * and checks that the built-in label stays.
 */
package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

/** SignedShell.check takes the server's newer signed shell release, again when the network comes back, and refuses a tampered one. */
@RunWith(RobolectricTestRunner.class)
public class ShellUpdateTest {
    private StubServer server;
    private MailActivity activity;

    @Before
    public void startServer() throws Exception {
        HostStandIns.install();
        server = new StubServer(0);
    }

    @After
    public void stopServer() {
        // Closed after each test, so no server outlives its test.
        server.close();
    }

    private void open() throws Exception {
        activity = Robolectric.buildActivity(MailActivity.class).setup().get();
        WebView web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, server.origin + "/ps/plugin-email-klient-schranka-mobil.php", "demo", false, false, false, false, value -> {});
        HostStandIns.awaitPage(web);
    }

    private boolean served(String name) {
        return server.requests.contains(SignedShell.PATH + name);
    }

    @Test
    public void aNewerSignedReleaseFromTheServerIsTaken() throws Exception {
        open();
        // Only the prefix is checked; the text after it is left unchecked.
        awaitLabel("Offline 2026121503 · aktualizováno ");
    }

    private void awaitLabel(String prefix) throws InterruptedException {
        // Up to 500 tries of 10 ms each, about 5 s; the assert message shows the label actually
        // reached.
        for (int i = 0; i < 500 && !MailActivity.offlineLabel(activity).startsWith(prefix); i++) Thread.sleep(10);
        assertTrue(MailActivity.offlineLabel(activity), MailActivity.offlineLabel(activity).startsWith(prefix));
    }

    @Test
    public void theNetworkComingBackChecksForANewerReleaseAgain() throws Exception {
        open();
        awaitLabel("Offline 2026121503 ");
        Thread.sleep(100);
        // Publishes a release beyond the one just taken, so the next check has something newer to
        // fetch.
        server.publish(StubServer.BUILT_IN + 2);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simulates the network coming back by calling onAvailable on every callback the app
        // registered.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks())
            callback.onAvailable(ShadowNetwork.newInstance(1));
        shadowOf(Looper.getMainLooper()).idle();
        awaitLabel("Offline 2026121504 · aktualizováno ");
    }

    @Test
    public void aTamperedReleaseIsRefused() throws Exception {
        // The server's mail.js is replaced before the app opens, so the downloaded file no longer
        // matches what the release lists.
        server.shell.put("mail.js", "alert(1)".getBytes(StandardCharsets.UTF_8));
        open();
        // Waits until mail.js was actually fetched, then gives any label change 300 ms before
        // asserting that the built-in release is still shown.
        for (int i = 0; i < 500 && !served("mail.js"); i++) Thread.sleep(10);
        Thread.sleep(300);
        assertTrue(served("mail.js"));
        assertEquals("Offline 2026121502 · vestavěno 15.12.2026", MailActivity.offlineLabel(activity));
    }
}
