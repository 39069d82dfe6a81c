/*
 * Hosts the mail web view inside a native activity. Static entry points take the owning Activity,
 * hop to the UI thread and forward to a MailBridge, which is replaced on each attach and detached
 * on destroy. attach stores the settings in MailState and can clear cookies first. It then opens
 * either a pending notification target or the start page, may ask for the notification permission,
 * and syncs Firebase messaging. A static weak reference to the last attached or resumed activity
 * lets background callbacks reach the live bridge through a main-thread handler.
 */
package cz.brivadex.mmailer.host;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import com.embarcadero.firemonkey.FMXNativeActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;

public final class MailActivity extends FMXNativeActivity {
    /**
     * Main-thread handler that the static callbacks post to, so they read and change activity
     * fields only on the UI thread, whatever thread calls them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static final int NOTIFICATION_PERMISSION = 2375;
    static final int REQUEST_OPEN_FILES = 2393;
    /**
     * Weak, so the static field does not keep a destroyed activity alive. attach and onResume set
     * it, and onDestroy clears it only if it still points to that instance.
     */
    private static WeakReference<MailActivity> current = new WeakReference<>(null);
    /**
     * Static, so a target stored before any activity is attached waits until handleNotification
     * reads it and sets it back to null.
     */
    private static String notificationTarget;

    private MailBridge bridge;
    private AppUpdate appUpdate;
    private boolean foreground;
    /**
     * Generation counter: each attach increments it, and its start runnable proceeds only if no
     * later attach happened. For example, attach A gets 1 and attach B gets 2, so A's delayed
     * cookie callback sees 1 != 2 and returns.
     */
    private int opening;
    private boolean permissionRequested;
    private boolean tokenRequested;
    /**
     * Incremented when a token is pushed from outside, so a getToken reply requested under an
     * older value is discarded instead of overwriting the newer token.
     */
    private int tokenVersion;
    private String token;
    /**
     * Empty until attach. canPair treats empty as not pairable, and handleNotification compares it
     * with a binding's origin.
     */
    private String origin = "";

    /**
     * The owner is cast, so it must be a MailActivity.
     */
    public static void open(Activity owner, WebView web, String url, String name, boolean notify, boolean preferPermission, boolean facebook, boolean linkPreview, ValueCallback<Integer> opened) {
        owner.runOnUiThread(() -> ((MailActivity) owner).attach(web, url, name, notify, preferPermission, facebook, linkPreview, opened));
    }

    public static void setPreviewLinksExternally(Activity owner, boolean enabled) {
        owner.runOnUiThread(() -> {
            MailBridge bridge = ((MailActivity) owner).bridge;
            if (bridge != null) bridge.setPreviewLinksExternally(enabled);
        });
    }

    /**
     * If the package info lookup fails, only the release date is shown.
     */
    public static String releaseLabel(Activity owner) {
        String released = owner.getString(R.string.mmailer_release_date);
        try {
            String version = owner.getPackageManager()
                    .getPackageInfo(owner.getPackageName(), 0)
                    .versionName;
            return "Verze " + version + "  ·  Vydáno " + released;
        } catch (PackageManager.NameNotFoundException ignored) {
            return "Vydáno " + released;
        }
    }

    public static String offlineLabel(Activity owner) {
        // Runs on the caller's thread, without a UI-thread hop, and returns a fixed built-in label
        // until a bridge exists.
        MailBridge bridge = ((MailActivity) owner).bridge;
        return bridge == null
                ? "Offline 2026121502 · vestavěno 15.12.2026"
                : bridge.offlineInfo();
    }

    public static void showOffline(Activity owner) {
        owner.runOnUiThread(() -> {
            MailBridge bridge = ((MailActivity) owner).bridge;
            if (bridge != null) bridge.showOffline();
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // File picker results go only to the bridge, are dropped when there is none, and never
        // reach super.
        if (request == REQUEST_OPEN_FILES) {
            if (bridge != null) bridge.picked(result, data);
            return;
        }
        super.onActivityResult(request, result, data);
    }

    public static void downloadLatest(Activity owner) {
        owner.runOnUiThread(() -> ((MailActivity) owner).startUpdate());
    }

    private void startUpdate() {
        // Refused while in the background or finishing. The AppUpdate is created on first use and
        // reused afterwards.
        if (!canPresentUpdate()) return;
        if (appUpdate == null) appUpdate = new AppUpdate(this);
        appUpdate.start();
    }

    boolean canPresentUpdate() {
        return foreground && !isFinishing() && !isDestroyed();
    }

    public static boolean notificationsEnabled(Activity owner) {
        return MailState.get(owner).enabled();
    }

    /**
     * Returns the first failing check in order: 1 below API 24, 2 with no Firebase app, 3 when
     * Play services are unavailable, 4 when the bridge is unsupported, 5 when notifications are
     * not allowed, otherwise 0. For example, API 30 with Firebase and Play services but blocked
     * notifications gives 5.
     */
    public static int notificationsStatus(Activity owner) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return 1;
        if (FirebaseApp.getApps(owner).isEmpty()) return 2;
        if (GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(owner) != ConnectionResult.SUCCESS) return 3;
        if (!MailBridge.supported()) return 4;
        return MailNotifications.allowed(owner) ? 0 : 5;
    }

    public static void refreshPage(Activity owner) {
        owner.runOnUiThread(() -> {
            MailBridge bridge = ((MailActivity) owner).bridge;
            if (bridge != null) bridge.reloadFromNetwork(false);
        });
    }

    private void attach(WebView web, String url, String name, boolean notify,
                        boolean preferPermission, boolean facebook, boolean linkPreview,
                        ValueCallback<Integer> opened) {
        if (isFinishing() || isDestroyed()) return;
        current = new WeakReference<>(this);
        int generation = ++opening;
        // The previous bridge is detached before the field is replaced, since nothing else could
        // reach it after the assignment.
        if (bridge != null) bridge.detach();
        origin = MailProtocol.origin(url);
        bridge = new MailBridge(this, web, origin, name, linkPreview, opened);
        try {
            // A failure to store the settings is only logged, and attach continues.
            MailState.get(this).configure(url, name, notify);
        } catch (IllegalStateException ignored) {
            Log.w("MMailer", "Could not store the notification setting");
        }
        Runnable start = () -> {
            // A newer attach call supersedes this one.
            if (generation != opening || isFinishing() || isDestroyed()) return;
            // A pending notification takes precedence over the start page.
            if (!handleNotification()) bridge.start(url, preferPermission);
            // Resumes only if the activity is already in the foreground; otherwise onResume
            // handles resuming later.
            if (foreground) bridge.resume();
        };
        if (facebook) {
            // Start from a blank page with all cookies removed.
            web.stopLoading();
            bridge.open("about:blank");
            // start runs only inside the removal callback, after flush, so the page never loads
            // with the old cookies.
            CookieManager.getInstance().removeAllCookies(done -> {
                CookieManager.getInstance().flush();
                start.run();
            });
        } else {
            start.run();
        }
        // With notify false the state is 0, which rules out the permission request below.
        int notificationState = notify ? notificationsStatus(this) : 0;
        // Asks only on API 33 and later, when the status is 5, the permission is missing and no
        // request is pending. onRequestPermissionsResult clears the pending flag.
        if (preferPermission && notify && notificationState == 5
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && !permissionRequested) {
            permissionRequested = true;
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION);
        }
        updateMessaging();
        MailWork.recover(this);
    }

    void openWebLink(String url) {
        if (!foreground || isFinishing() || isDestroyed() || !MailProtocol.previewWebUrl(url)) return;
        // Find the default browser among the apps that handle web links.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        PackageManager packages = getPackageManager();
        ResolveInfo preferred = packages.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        List<ResolveInfo> browsers = packages.queryIntentActivities(probe, PackageManager.MATCH_DEFAULT_ONLY);
        String browser = null;
        if (preferred != null && preferred.activityInfo != null) {
            // The resolved default is accepted only if its package is also among the handlers, so
            // a resolver that is not itself a browser is not used.
            for (ResolveInfo candidate : browsers) {
                if (preferred.activityInfo.packageName.equals(candidate.activityInfo.packageName)) {
                    browser = candidate.activityInfo.packageName;
                    break;
                }
            }
        }
        // With no matched default and exactly one handler, that handler is used. With two or more
        // handlers and no default, the user is asked to choose one in the settings.
        if (browser == null && browsers.size() == 1) browser = browsers.get(0).activityInfo.packageName;
        if (browser == null) {
            Toast.makeText(this, "V nastavení Androidu vyberte výchozí prohlížeč.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // The explicit package sends the link to the chosen browser rather than to a chooser
            // or back to this app.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(browser));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            Toast.makeText(this, "Odkaz se nepodařilo otevřít ve výchozím prohlížeči.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    boolean canPair() {
        // Pairing needs an attached origin, notifications enabled in MailState, and a
        // notificationsStatus of 0.
        return !origin.isEmpty() && MailState.get(this).enabled()
                && notificationsStatus(this) == 0;
    }

    String fcmToken() { return token; }

    /**
     * When pairing is impossible, auto-init is turned off and MailState is reset. Otherwise
     * tokenRequested keeps only one getToken request in flight.
     */
    private void updateMessaging() {
        if (FirebaseApp.getApps(this).isEmpty()) return;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        if (!canPair()) {
            messaging.setAutoInitEnabled(false);
            MailState state = MailState.get(this);
            state.reset(state.active(), true);
            return;
        }
        messaging.setAutoInitEnabled(true);
        if (tokenRequested) return;
        tokenRequested = true;
        int version = tokenVersion;
        // The flag is cleared first so later calls can ask again even when this result is dropped.
        // The result is dropped if the activity was destroyed, a newer token was pushed, or
        // pairing is no longer possible.
        messaging.getToken().addOnCompleteListener(task -> {
            tokenRequested = false;
            if (isDestroyed() || version != tokenVersion || !canPair())
                return;
            if (!task.isSuccessful()) return;
            // The token is stored on the activity, passed to MailWork, and then the bridge is
            // asked to register.
            MailWork.updateToken(this, token = task.getResult());
            MailBridge bridge = this.bridge;
            if (bridge != null) bridge.requestRegistration();
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        foreground = true;
        // Resuming also claims the static reference, so background callbacks reach the activity
        // shown last.
        current = new WeakReference<>(this);
        if (appUpdate != null) appUpdate.resume();
        if (bridge == null) return;
        // A pending notification target is opened instead of a plain resume.
        if (!handleNotification()) bridge.resume();
        MailWork.recover(this);
        updateMessaging();
    }

    @Override
    public void onPause() {
        // Cleared before super, so nothing started from here on shows update prompts or opens
        // links.
        foreground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (appUpdate != null) appUpdate.dispose();
        if (bridge != null) bridge.detach();
        bridge = null;
        // A newer activity may already hold the reference, so only this instance's own entry is
        // cleared.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While in the background the target is kept, and onResume opens it.
        if (foreground) handleNotification();
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request == NOTIFICATION_PERMISSION) {
            // Cleared so a later attach may ask again, then messaging is re-evaluated with the new
            // permission state.
            permissionRequested = false;
            updateMessaging();
        }
    }

    /** Remembers the notification target to open when the activity is next handled. */
    static void openFromNotification(String target) {
        notificationTarget = target;
    }

    private boolean handleNotification() {
        if (bridge == null || notificationTarget == null) return false;
        // The target is read and cleared even when no binding matches or the origin differs, so a
        // stale target is never retried.
        MailState.Binding binding = MailState.get(this).active(notificationTarget);
        notificationTarget = null;
        if (binding == null || !origin.equals(binding.origin)) return false;
        bridge.openMailbox(binding);
        return true;
    }

    /**
     * Delivery failures are logged and the snapshot is dropped, and nothing happens when no bridge
     * is attached.
     */
    static void onSnapshotUpdated(String key) {
        UI.post(() -> {
            MailActivity activity = current.get();
            if (activity == null || activity.bridge == null) return;
            try {
                activity.bridge.sendSnapshot(key);
            } catch (JSONException | IllegalStateException ignored) {
                Log.w("MMailer", "Could not deliver a snapshot to SmartAdmin");
            }
        });
    }

    static void onFirebaseTokenChanged(String value) {
        UI.post(() -> {
            MailActivity activity = current.get();
            // Invalid tokens are ignored. Raising tokenVersion makes any getToken reply still in
            // flight be discarded.
            if (activity == null || !MailProtocol.validFcmToken(value)) return;
            activity.tokenVersion++;
            activity.token = value;
            if (activity.bridge != null) activity.bridge.requestRegistration();
        });
    }

    /**
     * The reset flag is passed through unchanged, and the callback does nothing when no activity
     * or bridge is live.
     */
    static void onRegistrationRejected(boolean reset) {
        UI.post(() -> {
            MailActivity activity = current.get();
            if (activity != null && activity.bridge != null)
                activity.bridge.registrationRejected(reset);
        });
    }
}
