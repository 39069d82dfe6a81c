package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailActivityTest {
    @Before
    public void device() throws Exception {
        HostStandIns.install();
    }

    private MailActivity activity() {
        return Robolectric.buildActivity(MailActivity.class).setup().get();
    }

    @Test
    public void openLoadsTheStartPageAndReportsProgress() throws Exception {
        MailActivity activity = activity();
        WebView web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        List<Integer> opened = new ArrayList<>();
        String url = "https://mail.test/ps/plugin-email-klient-schranka-mobil.php";
        MailActivity.open(activity, web, url, "demo", false, false, false, false, opened::add);
        HostStandIns.awaitPage(web);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(opened.contains(0));
    }

    @Test
    public void facebookStartRemovesCookiesThenLoadsTheMailboxAfterTheBlankPageStarts() throws Exception {
        MailActivity activity = activity();
        WebView web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        String url = "https://mail.test/ps/plugin-email-klient-schranka-mobil.php";
        CookieManager.getInstance().setCookie(url, "fb=old");
        MailActivity.open(activity, web, url, "demo", false, false, true, false, value -> { });
        // The blank page's start comes after the removal callback, before the worker's answer.
        shadowOf(web).getWebViewClient().onPageStarted(web, "about:blank", null);
        for (int i = 0; i < 500 && !url.equals(shadowOf(web).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(url));
    }

    @Test
    public void releaseLabelNamesVersionAndReleaseDate() {
        assertEquals("Verze 2026.12.15  ·  Vydáno 15.12.2026", MailActivity.releaseLabel(activity()));
    }
}
