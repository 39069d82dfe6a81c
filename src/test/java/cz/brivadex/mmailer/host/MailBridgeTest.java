package cz.brivadex.mmailer.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Page messages from the mailbox page, through the WebView glue stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MailBridgeTest {
    private static final String ORIGIN = "https://mail.test";
    private static final String PAGE = ORIGIN + "/ps/plugin-email-klient-schranka-mobil.php";
    private static final String TOKEN = "fcm:token_1";

    private MailActivity activity;
    private WebView web;
    private List<String> replies;

    @Before
    public void openMailbox() throws Exception {
        HostStandIns.install();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity = Robolectric.buildActivity(MailActivity.class).setup().get();
        web = new WebView(activity);
        StartExample.placeWebView(activity, web);
        MailActivity.open(activity, web, PAGE, "demo", true, false, false, true, value -> {});
        HostStandIns.awaitPage(web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, web.getUrl(), null);
        client.onPageFinished(web, web.getUrl());
        Robolectric.buildService(MailMessagingService.class).create().get().onNewToken(TOKEN);
        idle();
        replies = SupportLibReflectionUtil.page(web).replies;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean post(String json) {
        boolean delivered = SupportLibReflectionUtil.post(web, "SmartAdminMMailer", ORIGIN, json);
        idle();
        return delivered;
    }

    private long registerRequests() throws Exception {
        long count = 0;
        for (String reply : replies) if (new JSONObject(reply).getString("type").equals("register")) count++;
        return count;
    }

    @Test
    public void readyRegisteredAndAccessLostPairAndUnpair() throws Exception {
        assertTrue(post("{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}"));
        JSONObject register = new JSONObject(replies.get(replies.size() - 1));
        assertEquals("register", register.getString("type"));
        assertEquals(TOKEN, register.getString("fcm_token"));

        post("{\"v\":1,\"type\":\"registered\",\"user_id\":\"u1\",\"registration_id\":\"" + "ab".repeat(16)
                + "\",\"device_token\":\"" + "cd".repeat(32) + "\",\"expires_at\":\"2099-01-01T00:00:00Z\"}");
        MailState.Binding binding = MailState.get(activity).active();
        assertNotNull(binding);
        assertEquals("u1", binding.user);

        post("{\"v\":1,\"type\":\"access_lost\",\"user_id\":\"u1\"}");
        assertNull(MailState.get(activity).active());
    }

    @Test
    public void registrationErrorBacksOffAndOtherOriginsAreNotHeard() throws Exception {
        assertTrue(!SupportLibReflectionUtil.post(web, "SmartAdminMMailer", "https://evil.test", "{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}"));
        post("{\"v\":\"1\",\"type\":\"ready\",\"user_id\":\"u1\"}");
        assertEquals(0, registerRequests());
        post("{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}");
        assertEquals(1, registerRequests());
        post("{\"v\":1,\"type\":\"registration_error\",\"user_id\":\"u1\",\"status\":500}");
        post("{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}");
        assertEquals(1, registerRequests());
        assertNull(MailState.get(activity).active());
    }

    @Test
    public void openPreviewLinkStartsTheDefaultBrowserWithTheInstalledToken() throws Exception {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(probe, browser);
        MailActivity.setPreviewLinksExternally(activity, true);
        idle();
        post("{\"v\":1,\"type\":\"ready\",\"user_id\":\"u1\"}");
        Matcher token = Pattern.compile("\"([a-f0-9]{32})\"").matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(token.find());

        post("{\"v\":1,\"type\":\"open_preview_link\",\"user_id\":\"u1\",\"token\":\"" + "0".repeat(32) + "\",\"url\":\"https://example.com/a\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        post("{\"v\":1,\"type\":\"open_preview_link\",\"user_id\":\"u1\",\"token\":\"" + token.group(1) + "\",\"url\":\"javascript:alert(1)\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        post("{\"v\":1,\"type\":\"open_preview_link\",\"user_id\":\"u1\",\"token\":\"" + token.group(1) + "\",\"url\":\"https://example.com/a\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.browser", started.getPackage());
        assertEquals("https://example.com/a", started.getDataString());
    }
}
