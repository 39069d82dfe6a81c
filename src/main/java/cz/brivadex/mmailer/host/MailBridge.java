/*
 * Connects one WebView to a single mail origin: it tracks the main-frame page load, reports linear
 * progress, drives pull-to-refresh and forced network reloads, and runs a message channel with the
 * mailbox page. Page callbacks (onPageStarted, onPageFinished, doUpdateVisitedHistory, errors)
 * move the shared loading flags, and each new document calls resetDocument so that earlier reply
 * proxies, users and tokens stop matching. Messages from the page drive device pairing: "ready"
 * stores the reply proxy and user, sends the stored snapshot and requests registration, and
 * "registered" saves a binding and starts MailWork. An optional OfflineBridge takes over request
 * interception, file choosing and shell refreshes when the WebView supports document-start
 * scripts.
 */
package cz.brivadex.mmailer.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MailBridge extends WebViewClient {
    private static final String BRIDGE = "SmartAdminMMailer";
    /**
     * A forced network reload that has not finished after 60 s is stopped by onReloadTimeout.
     */
    private static final long RELOAD_TIMEOUT_MS = 60_000;
    /**
     * Used only when a forced reload must go through loadUrl instead of reload.
     */
    private static final Map<String, String> RELOAD_HEADERS = reloadHeaders();
    /**
     * The main-thread handler that holds the reload timeout and the delayed pull-to-refresh
     * finish; finishPageLoad removes the timeout.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable reloadTimeout = this::onReloadTimeout;
    private final MailActivity activity;
    private final WebView view;
    private final ReloadScroll reloadScroll;
    private final MailState state;
    private final String origin;
    private final PullToRefresh pullToRefresh;
    private final ValueCallback<Integer> progressCallback;
    private final boolean listenerInstalled;
    /**
     * Volatile because shouldInterceptRequest runs off the main thread while detach can set it to
     * null.
     */
    private volatile OfflineBridge offline;
    /**
     * The URL the bridge believes the main frame is loading or showing; it is compared with
     * view.getUrl() to tell stale callbacks apart.
     */
    private String navigationUrl = "";
    /**
     * The last value sent to progressCallback; -1 means hidden, and repeated values are not sent
     * again.
     */
    private int displayedProgress = -1;
    /**
     * A random token baked into the page's preview-link function; while it is empty, every
     * open_preview_link message is rejected.
     */
    private String previewToken = "";
    private JavaScriptReplyProxy reply;
    private String user = "";
    /**
     * Bumped by resetDocument; async script callbacks compare their captured copy to detect that
     * the document has changed.
     */
    private int navigation;
    private boolean openPreviewLinksExternally;
    /**
     * The FCM token of a pending register request; while it is non-null, no new request is sent
     * and "registered" is accepted.
     */
    private String registeringToken;
    private boolean retriedConflict;
    /**
     * An elapsedRealtime value before which requestRegistration does nothing; errors set it 30 s
     * ahead.
     */
    private long retryRegistrationAt;
    private String deliveredSnapshotKey = "";
    private String deliveredSnapshot = "";
    /**
     * Set when an app-resume mailbox refresh still has to run on the current page.
     */
    private boolean resumePending;
    private boolean loading;
    /**
     * True from beginPageLoad until onPageStarted, so that finish and error callbacks from the
     * previous page are ignored.
     */
    private boolean awaitingPageStart;
    private boolean hideLinearProgress;
    /**
     * Non-null exactly while a forced network reload runs; it holds the cache mode that
     * finishPageLoad restores.
     */
    private Integer originalCacheMode;

    /**
     * Installs itself and a chrome client on the view. The message listener is added only for a
     * non-empty origin on a WebView with WEB_MESSAGE_LISTENER, and OfflineBridge only when
     * document-start scripts are also supported; any exception while creating it leaves offline
     * null.
     */
    MailBridge(final MailActivity activity, final WebView view, final String origin, final String tenant,
               final boolean openPreviewLinksExternally, final ValueCallback<Integer> progressCallback) {
        this.progressCallback = progressCallback;
        this.openPreviewLinksExternally = openPreviewLinksExternally;
        this.activity = activity;
        this.view = view;
        reloadScroll = new ReloadScroll(view, ui);
        state = MailState.get(activity);
        this.origin = origin;
        view.setWebViewClient(this);
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(final WebView view, final ValueCallback<Uri[]> callback,
                    final FileChooserParams params) {
                // Returning false leaves the chooser unhandled, which happens whenever there is no
                // offline bridge.
                return offline != null && view == MailBridge.this.view && offline.choose(callback);
            }
            @Override public void onProgressChanged(final WebView webView, final int progress) {
                // Progress is shown only for an http(s) load that has already started; it is
                // capped at 99 and never moves backwards, so with 40 shown a report of 30 keeps 40
                // and a report of 100 shows 99, and finishPageLoad hides the bar.
                if (loading && !awaitingPageStart && isPageUrl(navigationUrl)) {
                    reportProgress(Math.max(displayedProgress, Math.min(99, progress)));
                }
            }
        });
        pullToRefresh = new PullToRefresh(view, this);
        view.setOnTouchListener(pullToRefresh);
        listenerInstalled = !origin.isEmpty() && supported();
        if (listenerInstalled) {
            // The page sees an object named by BRIDGE, and only frames whose origin equals origin
            // can post to it.
            WebViewCompat.addWebMessageListener(view, BRIDGE, Collections.singleton(origin), this::receive);
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                try {
                    offline = new OfflineBridge(activity, view, origin, tenant);
                } catch (final Exception ignored) {
                    offline = null;
                }
            }
        }
    }

    static boolean supported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    @Override public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        // Read once into a local so that a concurrent detach cannot null it between the check and
        // the call.
        final OfflineBridge current = offline;
        return current != null && view == this.view ? current.intercept(request) : null;
    }

    void picked(final int resultCode, final Intent data) {
        if (offline != null) offline.picked(resultCode, data);
    }

    void showOffline() {
        if (offline != null) offline.settings();
        else Toast.makeText(activity, "Offline pošta vyžaduje aktuální Android WebView.", Toast.LENGTH_LONG).show();
    }

    String offlineInfo() {
        return offline == null ? "Offline rozhraní není dostupné" : offline.info();
    }

    void start(final String url, final boolean fallback) {
        if (offline != null) offline.start(url, fallback, this::open);
        else open(url);
    }

    /**
     * Order matters: offline is detached first, then the load is ended (restoring the cache mode
     * and cancelling the timeout), the touch and chrome handlers are replaced, and the listener is
     * removed.
     */
    void detach() {
        if (offline != null) {
            offline.detach();
            offline = null;
        }
        finishPageLoad();
        pullToRefresh.dispose();
        view.setOnTouchListener(null);
        view.setWebChromeClient(new WebChromeClient());
        resetDocument();
        if (listenerInstalled) WebViewCompat.removeWebMessageListener(view, BRIDGE);
    }

    void open(final String url) {
        // Ends any current load first so that its cache mode and timeout do not leak into the new
        // one.
        finishPageLoad();
        beginPageLoad(url);
        view.loadUrl(url);
    }

    boolean canPullToRefresh() {
        return !loading && !reloadScroll.isCapturing() && isPageUrl(view.getUrl());
    }

    /**
     * Skipped while a forced reload already runs or a scroll capture is pending. In offline shell
     * mode the refresh is delegated and the indicator hides after 1 s. A manual reload of an idle,
     * already shown page first captures the scroll position and reloads in the capture callback; a
     * pull reload or a reload of a pending navigation goes straight to the network.
     */
    void reloadFromNetwork(final boolean fromPull) {
        if (originalCacheMode != null || reloadScroll.isCapturing()) return;
        if (offline != null && offline.isShell()) {
            pullToRefresh.showRefresh(fromPull);
            offline.refresh(fromPull ? "pull-to-refresh" : "manual");
            ui.postDelayed(pullToRefresh::finishRefresh, 1_000);
            return;
        }
        final String currentUrl = view.getUrl();
        final String url = isPageUrl(currentUrl) ? currentUrl : navigationUrl;
        if (!isPageUrl(url)) return;
        if (!fromPull && !loading && url.equals(currentUrl)) {
            reloadScroll.capture(url, () -> startNetworkReload(url, false));
            return;
        }
        startNetworkReload(url, fromPull);
    }

    /**
     * Switches the WebView to LOAD_NO_CACHE until finishPageLoad restores the saved mode. A reload
     * that does not come from a pull hides the linear bar. The current URL uses reload(), and any
     * other URL loads with the no-cache headers.
     */
    private void startNetworkReload(final String url, final boolean fromPull) {
        if (loading) view.stopLoading();
        originalCacheMode = view.getSettings().getCacheMode();
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        resumePending = false;
        pullToRefresh.showRefresh(fromPull);
        hideLinearProgress = !fromPull;
        beginPageLoad(url);
        ui.postDelayed(reloadTimeout, RELOAD_TIMEOUT_MS);
        if (url.equals(view.getUrl())) view.reload();
        else view.loadUrl(url, RELOAD_HEADERS);
    }

    private static Map<String, String> reloadHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache, no-store");
        headers.put("Pragma", "no-cache");
        return Collections.unmodifiableMap(headers);
    }

    /**
     * Only http or https URLs with a host count; null, empty, about: or data: values give false.
     */
    private static boolean isPageUrl(final String value) {
        if (value == null || value.isEmpty()) return false;
        final Uri uri = Uri.parse(value);
        return ("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) && uri.getHost() != null;
    }

    private void beginPageLoad(final String url) {
        pullToRefresh.cancel();
        // Resets the document before the load starts, so messages from the old page no longer
        // match sameDocument.
        resetDocument();
        navigationUrl = url;
        loading = true;
        awaitingPageStart = true;
        reportProgress(isPageUrl(url) ? 0 : -1);
    }

    private void reportProgress(int value) {
        // While hideLinearProgress is set, every value becomes -1, so the bar stays hidden.
        if (hideLinearProgress) value = -1;
        if (displayedProgress == value) return;
        displayedProgress = value;
        if (progressCallback != null) progressCallback.onReceiveValue(value);
    }

    /**
     * Can run more than once; it ends the load, cancels the timeout, restores the cache mode and
     * hides the progress before clearing hideLinearProgress, so the final -1 is still reported.
     */
    private void finishPageLoad() {
        loading = false;
        awaitingPageStart = false;
        ui.removeCallbacks(reloadTimeout);
        if (originalCacheMode != null) {
            view.getSettings().setCacheMode(originalCacheMode);
            originalCacheMode = null;
        }
        reportProgress(-1);
        hideLinearProgress = false;
        pullToRefresh.finishRefresh();
        reloadScroll.clear();
    }

    private void onReloadTimeout() {
        view.stopLoading();
        finishPageLoad();
        Toast.makeText(activity, "Obnovení stránky trvalo příliš dlouho.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Never resends POST data. During a forced reload it instead posts a fresh GET with no-cache
     * headers, and checks originalCacheMode again because the load may have ended before the post
     * runs.
     */
    @Override public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        dontResend.sendToTarget();
        final String url = view.getUrl();
        if (originalCacheMode != null && isPageUrl(url)) {
            view.post(() -> {
                if (originalCacheMode != null) {
                    beginPageLoad(url);
                    view.loadUrl(url, RELOAD_HEADERS);
                }
            });
        }
    }

    void openMailbox(final MailState.Binding binding) {
        // Bindings for another origin are ignored. When the idle view already shows the mobile
        // mailbox over https, only a resume refresh runs; otherwise the mailbox page is opened.
        if (!origin.equals(binding.origin)) return;
        final String current = view.getUrl();
        final boolean showingMailbox = !loading && isMailbox()
                && "https".equals(Uri.parse(current).getScheme())
                && MailProtocol.MOBILE.equals(Uri.parse(current).getEncodedPath());
        if (showingMailbox) resume();
        else open(origin + MailProtocol.MOBILE);
    }

    /**
     * Never overrides a navigation; main-frame URLs are only checked for logout.
     */
    @Override public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
        if (request.isForMainFrame()) checkLogout(request.getUrl().toString());
        return false;
    }

    @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        // While a bridge-started http(s) load waits for its start, a start event for a non-http(s)
        // URL is ignored.
        if (awaitingPageStart && isPageUrl(navigationUrl) && !isPageUrl(url)) return;
        // The start of the bridge's own blank page is no navigation for offline, so it does not
        // drop the start that follows it.
        if (offline != null && !(awaitingPageStart && "about:blank".equals(url) && url.equals(navigationUrl))) offline.navigate(url);
        reloadScroll.pageStarted(url);
        pullToRefresh.cancel();
        resetDocument();
        navigationUrl = url;
        loading = true;
        awaitingPageStart = false;
        // Shows 0 only when no progress is visible, so a redirect does not reset a bar that is
        // already moving.
        if (isPageUrl(url) && displayedProgress < 0) reportProgress(0);
        checkLogout(url);
    }

    @Override public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
        final String url = request.getUrl().toString();
        // Errors from subresources do not end the page load.
        if (request.isForMainFrame()) finishFailedLoad(url);
    }

    @Override public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        // The default WebViewClient cancels the request on an SSL error; the load is then ended as
        // failed.
        super.onReceivedSslError(view, handler, error);
        finishFailedLoad(error.getUrl());
    }

    private void finishFailedLoad(final String url) {
        // Ends the load only if it has started and the failing URL is the pending or current one.
        if (loading && !awaitingPageStart && url != null && (url.equals(navigationUrl) || url.equals(view.getUrl()))) {
            finishPageLoad();
        }
    }

    @Override public void onPageFinished(final WebView view, final String url) {
        // Ignores finishes from stale or intermediate pages. Scroll is restored before
        // finishPageLoad clears reloadScroll, and the preview handler is installed after loading
        // becomes false because it needs that.
        if (!loading || awaitingPageStart || !url.equals(view.getUrl())) return;
        navigationUrl = url;
        if (offline != null) offline.finished(url);
        reloadScroll.restore(url);
        finishPageLoad();
        installPreviewLinkHandler();
        if (resumePending) refreshMailboxOnResume();
    }

    @Override public void doUpdateVisitedHistory(final WebView view, final String url, final boolean reload) {
        // A same-document history change while idle: leaving the mailbox clears per-document
        // state, while a mailbox-to-mailbox change keeps the reply proxy and user. Logout is
        // checked on every update.
        if (!loading && !url.equals(navigationUrl)) {
            if (!MailProtocol.mailbox(origin, url)) resetDocument();
            navigationUrl = url;
            installPreviewLinkHandler();
        }
        checkLogout(url);
    }

    void setPreviewLinksExternally(final boolean value) {
        openPreviewLinksExternally = value;
        installPreviewLinkHandler();
    }

    private void installPreviewLinkHandler() {
        // Cleared first so that an old token stops working even when no handler is installed.
        previewToken = "";
        if (!listenerInstalled || loading || !isMailbox()) return;
        if (openPreviewLinksExternally) previewToken = MailProtocol.randomId();
        final String path = Uri.parse(navigationUrl).getEncodedPath();
        // Defines the preview-link function only in the top frame on the same origin and path.
        // Values are embedded as quoted JSON string literals. With an empty token the function
        // returns false; it also rejects URLs longer than 4096 characters and calls without user
        // activation where that API exists.
        view.evaluateJavascript("(function(origin,path,token){if(window!==window.top||location.origin!==origin||location.pathname!==path)return;"
                + "window.SmartAdminMMailerOpenPreviewLink=function(url){if(!token||location.origin!==origin||location.pathname!==path"
                + "||typeof url!=='string'||url.length>4096"
                + "||(navigator.userActivation&&!navigator.userActivation.isActive))return false;"
                + "try{window.SmartAdminMMailer.postMessage(JSON.stringify({v:1"
                + ",type:'open_preview_link',token:token,url:url}));return true;}catch(e){return false;}};})("
                + JSONObject.quote(origin) + "," + JSONObject.quote(path) + "," + JSONObject.quote(previewToken) + ");", null);
    }

    private void checkLogout(final String url) {
        if (!MailProtocol.logout(origin, url)) return;
        // A logout URL resets the active binding through the state and drops any pending resume
        // refresh.
        state.reset(state.active(), true);
        resetDocument();
        resumePending = false;
    }

    private void resetDocument() {
        // Every per-document field is cleared here, and the navigation bump invalidates pending
        // script callbacks.
        navigation++;
        previewToken = "";
        reply = null;
        user = "";
        registeringToken = null;
        retriedConflict = false;
        retryRegistrationAt = 0;
        deliveredSnapshot = "";
        deliveredSnapshotKey = "";
    }

    private boolean isMailbox() {
        // Both the tracked and the actual URL must be mailbox pages, so a page that is half
        // navigated away is rejected.
        return MailProtocol.mailbox(origin, navigationUrl) && MailProtocol.mailbox(origin, view.getUrl());
    }

    private void receive(final WebView webView, final WebMessageCompat message, final Uri sourceOrigin,
                         final boolean isMainFrame, final JavaScriptReplyProxy replyProxy) {
        // Accepts only string messages from the top frame of this view, from the configured
        // origin, while a mailbox page is shown; data over 16384 characters is dropped.
        if (webView != view || !isMainFrame || !origin.equals(MailProtocol.origin(sourceOrigin.toString()))
                || !isMailbox() || message.getType() != WebMessageCompat.TYPE_STRING) return;
        final String data = message.getData();
        if (data == null || data.length() > 16_384) return;
        try {
            final JSONObject object = new JSONObject(data);
            // The version must be the number 1, so a string "1" is rejected; a user_id that is not
            // a string is treated as empty.
            if (!(object.opt("v") instanceof Number) || object.optInt("v") != 1) return;
            final String sender = object.opt("user_id") instanceof String ? object.getString("user_id") : "";
            switch (object.optString("type")) {
                case "ready":
                    // A ready message needs a user id of 1 to 128 characters.
                    if (!sender.isEmpty() && sender.length() <= 128) ready(sender, replyProxy);
                    break;
                case "registered":
                    // Accepted only from the current document's proxy and user while a register
                    // request is pending.
                    if (sameDocument(replyProxy) && user.equals(sender) && registeringToken != null) saveRegistration(object);
                    break;
                case "registration_error":
                    if (sameDocument(replyProxy) && registeringToken != null && (sender.isEmpty() || user.equals(sender))) {
                        registeringToken = null;
                        // Clears the pending request and backs off for 30 s before the next
                        // attempt.
                        retryRegistrationAt = SystemClock.elapsedRealtime() + 30_000L;
                        Log.w("MMailer", "SmartAdmin pairing returned status " + object.optInt("status"));
                    }
                    break;
                case "access_lost":
                    if (sameDocument(replyProxy) && (sender.isEmpty() || user.equals(sender))) {
                        state.reset(state.active(), true);
                        resetDocument();
                    }
                    break;
                case "open_preview_link":
                    // Needs external opening enabled, an idle page and the exact token installed
                    // for the current document.
                    if (openPreviewLinksExternally && !loading && !previewToken.isEmpty()
                            && previewToken.equals(object.optString("token")) && object.opt("url") instanceof String) {
                        activity.openWebLink(object.getString("url"));
                    }
                    break;
            }
        } catch (JSONException | GeneralSecurityException | IllegalStateException ignored) {
            Log.w("MMailer", "Could not process a SmartAdmin message");
        }
    }

    /**
     * An active binding for another user or origin is reset. A new proxy or user means a new
     * document, so the state is cleared and the preview handler is installed again with a fresh
     * token.
     */
    private void ready(final String userId, final JavaScriptReplyProxy replyProxy) throws JSONException {
        final MailState.Binding active = state.active();
        if (active != null && (!active.user.equals(userId) || !active.origin.equals(origin))) {
            state.reset(active, true);
        }
        if (reply != replyProxy || !user.equals(userId)) {
            resetDocument();
            installPreviewLinkHandler();
        }
        reply = replyProxy;
        user = userId;
        if (resumePending) refreshMailboxOnResume();
        sendSnapshot(null);
        requestRegistration();
    }

    void requestRegistration() {
        // Sends nothing unless this document is ready, pairing is allowed, no request is pending,
        // the back-off has passed and no binding is active.
        if (!sameDocument(reply) || !activity.canPair() || registeringToken != null
                || SystemClock.elapsedRealtime() < retryRegistrationAt || state.active() != null) return;
        final String token = activity.fcmToken();
        if (!MailProtocol.validFcmToken(token)) return;
        try {
            final JSONObject message = MailProtocol.message("register", user)
                    .put("installation_id", state.installationId())
                    .put("fcm_token", token);
            reply.postMessage(message.toString());
            // Set only after postMessage succeeds, so a failed post leaves registration open to
            // another try.
            registeringToken = token;
        } catch (final JSONException | IllegalStateException ignored) {
            Log.w("MMailer", "Could not request pairing with SmartAdmin");
        }
    }

    private void saveRegistration(final JSONObject message) throws JSONException, GeneralSecurityException {
        if (!activity.canPair()) return;
        final String registrationId = message.getString("registration_id");
        final String deviceToken = message.getString("device_token");
        final long expiresAt = MailProtocol.utcMillis(message.getString("expires_at"));
        // An invalid id or bearer, or an expiry already past, backs off for 30 s like a
        // registration error.
        if (!MailProtocol.validId(registrationId) || !MailProtocol.validBearer(deviceToken)
                || expiresAt <= System.currentTimeMillis()) {
            registeringToken = null;
            retryRegistrationAt = SystemClock.elapsedRealtime() + 30_000L;
            return;
        }
        // The binding gets a new random key; saving it makes state.active() non-null, which stops
        // further registration requests.
        final MailState.Binding binding = new MailState.Binding(MailProtocol.randomId(), origin, user,
                registrationId, deviceToken, expiresAt);
        state.save(binding, registeringToken);
        registeringToken = null;
        MailWork.start(activity, binding);
        MailWork.updateToken(activity, activity.fcmToken());
    }

    /**
     * Ignored once paired or while a request is pending. A conflict retries at once, only once per
     * document because resetDocument clears retriedConflict; any other rejection clears the
     * document state, which also drops the reply proxy.
     */
    void registrationRejected(final boolean conflict) {
        if (state.active() != null || registeringToken != null) return;
        if (conflict && sameDocument(reply) && !retriedConflict) {
            retriedConflict = true;
            retryRegistrationAt = 0;
            requestRegistration();
        } else if (!conflict) {
            resetDocument();
        }
    }

    private boolean sameDocument(final JavaScriptReplyProxy candidate) {
        // Matches only the current reply proxy of a ready mailbox page with a known user.
        return reply != null && reply == candidate && !user.isEmpty() && isMailbox();
    }

    void sendSnapshot(final String key) throws JSONException {
        // A null key accepts any active binding; otherwise the key must match, and the user and
        // origin must belong to this page.
        if (!sameDocument(reply)) return;
        final MailState.Binding binding = state.active();
        if (binding == null || key != null && !key.equals(binding.key)
                || !user.equals(binding.user) || !origin.equals(binding.origin)) return;
        final JSONObject data = state.snapshot(binding.key);
        if (data == null) return;
        final String json = data.toString();
        // Skips a snapshot identical to the one already delivered for the same key.
        if (deliveredSnapshotKey.equals(binding.key) && deliveredSnapshot.equals(json)) return;
        final String message = MailProtocol.message("snapshot", user).put("data", data).toString();
        // An oversized message is skipped without recording it as delivered, so a later call tries
        // again.
        if (message.length() > 150_000) return;
        reply.postMessage(message);
        deliveredSnapshotKey = binding.key;
        deliveredSnapshot = json;
    }

    void resume() {
        if (offline != null) {
            offline.check();
            if (offline.isShell()) {
                offline.refresh("app-resume");
                return;
            }
        }
        resumePending = true;
        // While a new page loads and has not sent ready, the refresh waits; onPageFinished or
        // ready runs it.
        if (loading && !sameDocument(reply)) return;
        refreshMailboxOnResume();
    }

    private void refreshMailboxOnResume() {
        if (!isMailbox()) {
            // Outside the mailbox the pending flag is dropped only when idle, since a load in
            // progress may still reach the mailbox.
            if (!loading) resumePending = false;
            return;
        }
        final int expectedNavigation = navigation;
        final String originLiteral = JSONObject.quote(origin);
        // The script returns 'stale' off the mailbox page, 'missing' when refreshMailbox is not
        // defined, and 'started' otherwise; evaluateJavascript reports these JSON-encoded, hence
        // the quoted comparison.
        final String script = "(function(){if(window!==window.top||location.origin!==" + originLiteral
                + "||!/^\\/ps\\/plugin-email-klient-schranka(?:-mobil)?(?:\\.php)?$/.test(location.pathname)) return 'stale';"
                + "var web=window.SmartAdmin;if(!web||typeof web.refreshMailbox!=='function') return 'missing';"
                + "try{Promise.resolve(web.refreshMailbox({reason:'app-resume'})).catch(function(){});}catch(e){} return 'started';})()";
        // Cleared before the script runs; the callback sets it again only for 'missing' on the
        // same document.
        resumePending = false;
        view.evaluateJavascript(script, result -> {
            // The page script is not ready yet; retry once the page reports ready or finishes loading.
            if (expectedNavigation == navigation && isMailbox() && "\"missing\"".equals(result)
                    && (loading || reply == null)) {
                resumePending = true;
            }
        });
    }

    @Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        return false;
    }
}
