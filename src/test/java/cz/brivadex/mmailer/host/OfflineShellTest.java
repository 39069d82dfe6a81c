/*
 * Tests, under Robolectric, that the offline shell bundled with the app is reported by the offline
 * label, opened at its settings anchor, and served through the WebView client's request
 * interception. Each test first opens the mailbox page so that MailActivity installs its client.
 * request() then hands that client a synthetic request, so the checks see exactly what the WebView
 * would get back. A 403 response means the client answered and refused; null means it did not
 * intercept at all.
 */
package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The signed offline shell from assets/posta-offline: its label, its settings view, how it is served. */
@RunWith(RobolectricTestRunner.class)
public class OfflineShellTest {
    private static final String ORIGIN = "https://mail.test";
    private static final String INDEX = ORIGIN + "/ps/posta-offline/index.html";

    private MailActivity activity;
    private WebView web;

    @Before
    public void openMailbox() throws Exception {
        // Must run before the activity is built: it resets the app's process-wide singletons and
        // registers the keystore provider and manifest content providers that the activity uses.
        HostStandIns.install();
        activity = Robolectric.buildActivity(MailActivity.class).setup().get();
        web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, ORIGIN + "/ps/plugin-email-klient-schranka-mobil.php", "demo", false, false, false, false, value -> {});
        // The first page is picked on a worker thread, so without this wait getLastLoadedUrl could
        // still be null.
        HostStandIns.awaitPage(web);
    }

    /** A request from the WebView, as the app's client gets it. */
    static WebResourceResponse request(WebView web, String url, String method, boolean mainFrame) {
        // Robolectric's shadow keeps the client that MailActivity.open set, so this calls the
        // app's own interception code.
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            // No headers at all, so the client's decision rests only on URL, method and frame.
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void showOfflineOpensTheSettingsOfTheVerifiedBundle() throws Exception {
        assertEquals("Offline 2026121502 · vestavěno 15.12.2026", MailActivity.offlineLabel(activity));
        MailActivity.showOffline(activity);
        // showOffline posts its load to the main looper; idling runs it before the URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(INDEX + "#settings", shadowOf(web).getLastLoadedUrl());
        // The fragment stays in the URL; the client still has to serve the index file for it.
        WebResourceResponse index = request(web, INDEX + "#settings", "GET", true);
        assertEquals(200, index.getStatusCode());
        // The served shell must not be cached by the WebView.
        assertEquals("no-store", index.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(index.getData().readAllBytes(), StandardCharsets.UTF_8).contains("id=\"settings\""));
        // A subresource, not a main-frame request, is still served and gets a JavaScript MIME
        // type.
        assertEquals("text/javascript", request(web, ORIGIN + "/ps/posta-offline/mail.js", "GET", false).getMimeType());
    }

    @Test
    public void onlyListedFilesAreServedAndOnlyToGetAndTheIndexOnlyToTheMainFrame() {
        // Four refusal cases follow: the index requested from a subframe and a POST both get 403,
        // while release.json (not a served file) and a foreign origin get null and pass through.
        assertEquals(403, request(web, INDEX, "GET", false).getStatusCode());
        assertEquals(403, request(web, ORIGIN + "/ps/posta-offline/mail.css", "POST", false).getStatusCode());
        assertEquals(null, request(web, ORIGIN + "/ps/posta-offline/release.json", "GET", false));
        assertEquals(null, request(web, "https://other.test/ps/posta-offline/mail.js", "GET", false));
    }
}
