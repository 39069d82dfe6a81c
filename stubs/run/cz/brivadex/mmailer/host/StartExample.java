/*
 * Start example: plays the Delphi (FireMonkey) host's part only. Under Robolectric it builds
 * MailActivity, puts a WebView in its layout, calls MailActivity.open(...) with the URL given on
 * the command line and the other static calls, runs the looper and prints what the app did. Its
 * downloadLatest reaches updates.example through the stub server's proxy (port 8444, set in the
 * pom), lets the app install packages when it asks, and prints the installer it starts.
 * Run: mvn -q test-compile exec:java -Dexec.args="https://localhost:8443/ps/plugin-email-klient-schranka-mobil.php"
 */
package cz.brivadex.mmailer.host;

import android.os.Looper;
import android.app.Activity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    public static void main(String[] args) {
        System.setProperty("mmailer.url", args.length > 0 ? args[0] : "https://localhost:8443/ps/plugin-email-klient-schranka-mobil.php");
        Result result = JUnitCore.runClasses(StartExample.class);
        result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String url = System.getProperty("mmailer.url");
        if (url == null) return;
        HostStandIns.install();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MailActivity> controller = Robolectric.buildActivity(MailActivity.class).setup();
        MailActivity activity = controller.get();
        WebView web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        List<Integer> progress = new ArrayList<>();
        MailActivity.open(activity, web, url, "demo", true, false, false, true, progress::add);
        HostStandIns.awaitPage(web);
        System.out.println("page:                " + shadowOf(web).getLastLoadedUrl());
        System.out.println("opened progress:     " + progress);
        System.out.println("releaseLabel:        " + MailActivity.releaseLabel(activity));
        System.out.println("offlineLabel:        " + MailActivity.offlineLabel(activity));
        System.out.println("notificationsStatus: " + MailActivity.notificationsStatus(activity));
        System.out.println("notificationsEnabled:" + MailActivity.notificationsEnabled(activity));
        MailActivity.downloadLatest(activity);
        awaitUpdate();
        System.out.println("update asks for:     " + shadowOf(activity).getNextStartedActivity());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        System.out.println("update installer:    " + shadowOf(activity).getNextStartedActivity());
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the update's progress dialog is gone: its download and check have ended. */
    static void awaitUpdate() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && dialog != null && dialog.isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The Delphi side's layout: the WebView fills a RelativeLayout, the activity's content. */
    static void placeWebView(Activity activity, WebView web) {
        RelativeLayout layout = new RelativeLayout(activity);
        layout.addView(web, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        activity.setContentView(layout);
    }
}
