/*
 * Drives MailActivity.refreshPage and the WebView's pull-to-refresh, playing the page's side by
 * hand. Robolectric's WebView runs no pages, so loadPage fires the client's start and finish
 * callbacks itself. Tests also answer evaluated scripts through the shadow's last callback. The
 * WebView subclass records every evaluated script, because the shadow keeps only the last one.
 * Time-based behaviour, such as the reload timeout and the spinner hiding, is checked by advancing
 * the main looper's clock.
 */
package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** refreshPage with reload-scroll.js, its 60 s timeout, and pull-to-refresh on the WebView. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    private static final String PAGE = "https://mail.test/ps/plugin-email-klient-schranka-mobil.php";

    private MailActivity activity;
    private WebView web;
    /**
     * Cache mode seen just before a refresh, so tests can check that it is put back afterwards.
     */
    private int cacheMode;
    /**
     * Every script in evaluation order; the restore call is looked up here after later scripts
     * have run.
     */
    private final List<String> scripts = new ArrayList<>();

    @Before
    public void openMailbox() throws Exception {
        HostStandIns.install();
        activity = Robolectric.buildActivity(MailActivity.class).setup().get();
        web = new WebView(activity) {
            @Override public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(script);
                // Calling super keeps the shadow's record of the last script and callback, which
                // the tests read and answer.
                super.evaluateJavascript(script, callback);
            }
        };
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, PAGE, "demo", false, false, false, false, value -> {});
        HostStandIns.awaitPage(web);
        loadPage();
    }

    private void loadPage() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void refreshWithScroll() {
        cacheMode = web.getSettings().getCacheMode();
        MailActivity.refreshPage(activity);
        idle();
        // The refresh first asks reload-scroll.js to capture scroll positions and waits for the
        // answer before reloading.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("('capture',"));
        // One saved position: the top-level document (path null) scrolled to y 420; the same array
        // must come back in the restore call.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("[{\"path\":null,\"x\":0,\"y\":420}]");
        idle();
    }

    @Test
    public void refreshPageReloadsFromTheNetworkAndRestoresTheScroll() {
        refreshWithScroll();
        // Exactly one reload, made only after the capture was answered.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        loadPage();
        // After the reloaded page finishes, restore is called with the page URL, quoted as JSON,
        // and the captured array; it is the second-to-last script, not the last.
        assertTrue(scripts.get(scripts.size() - 2).contains("('restore'," + JSONObject.quote(PAGE) + ",[{\"path\":null,\"x\":0,\"y\":420}])"));
        assertEquals(cacheMode, web.getSettings().getCacheMode());
    }

    @Test
    public void aReloadThatDoesNotFinishStopsAfterSixtySeconds() {
        refreshWithScroll();
        // At 59 s the reload is still pending with LOAD_NO_CACHE; one more second reaches the 60 s
        // limit, which restores the cache mode and shows a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(cacheMode, web.getSettings().getCacheMode());
        assertEquals("Obnovení stránky trvalo příliš dlouho.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Dispatches a single-finger event at x 100 through the WebView, so the app's touch handling
     * sees it, then idles so any work it posted runs.
     */
    private boolean touch(int action, float y) {
        MotionEvent.PointerProperties finger = new MotionEvent.PointerProperties();
        finger.toolType = MotionEvent.TOOL_TYPE_FINGER;
        MotionEvent.PointerCoords point = new MotionEvent.PointerCoords();
        point.x = 100;
        point.y = y;
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates: metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0, edgeFlags 0, source 0, flags 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {finger},
                new MotionEvent.PointerCoords[] {point}, 0, 0, 1, 1, 0, 0, 0, 0);
        boolean consumed = web.dispatchTouchEvent(event);
        idle();
        return consumed;
    }

    /**
     * Touches down at y 40, answers the script that the down evaluated with whether the page is at
     * its top, then moves to the target y and lifts there.
     */
    private void pull(String pageAtTop, float to) {
        touch(MotionEvent.ACTION_DOWN, 40);
        // The answer is JSON text: "true" or "false".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAtTop);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    @Test
    public void pullingDownAtTheTopReloadsFromTheNetworkUnderTheSpinner() {
        pull("true", 400);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
        ViewGroup host = (ViewGroup) web.getParent();
        // The spinner is the parent's last child, drawn above the WebView.
        View spinner = host.getChildAt(host.getChildCount() - 1);
        assertTrue(spinner instanceof ProgressBar);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        loadPage();
        // Once the load finishes, the spinner is hidden within 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void aShortPullOrAScrolledPageDoesNotReload() {
        // A 40 px pull (from 40 to 80) is too short, and a 360 px pull on a page that is not at
        // its top is ignored; neither reloads.
        pull("true", 80);
        pull("false", 400);
        assertEquals(0, shadowOf(web).getReloadInvocations());
    }
}
