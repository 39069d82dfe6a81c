/*
 * Keeps a page's scroll positions across a reload by running the asset script reload-scroll.js in
 * the WebView. capture asks the script for a snapshot and stores it with its URL. It then runs the
 * follow-up action, if the same page is still shown, on the script reply or after
 * CAPTURE_TIMEOUT_MS, whichever comes first. pageStarted drops the snapshot when navigation leads
 * elsewhere, and restore hands the stored positions back to the script for the same URL.
 */
package cz.brivadex.mmailer.host;

import android.os.Handler;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReloadScroll {
    private static final long CAPTURE_TIMEOUT_MS = 350;
    private static final int MAX_SNAPSHOT_LENGTH = 24_000;

    private final WebView view;
    private final Handler ui;
    /**
     * The finish action of the capture in progress; comparing against it tells a late reply from
     * the current one.
     */
    private Runnable pending;
    private String snapshotUrl;
    private JSONArray positions;
    private String script;

    ReloadScroll(WebView view, Handler ui) {
        this.view = view;
        this.ui = ui;
    }

    boolean isCapturing() {
        return pending != null;
    }

    void capture(String url, Runnable afterCapture) {
        String source = source();
        // Without the script the reload goes ahead at once, with no snapshot.
        if (source.isEmpty()) {
            afterCapture.run();
            return;
        }
        Runnable finish = () -> {
            cancelCapture();
            // Runs after the capture result or on timeout; continues only
            // while the same page is still shown.
            if (url.equals(view.getUrl())) {
                afterCapture.run();
            }
        };
        pending = finish;
        // The timeout makes afterCapture run even if the page never replies; cancelCapture removes
        // it when the reply comes first.
        ui.postDelayed(finish, CAPTURE_TIMEOUT_MS);
        view.evaluateJavascript(source + "('capture'," + JSONObject.quote(url) + ",null)", result -> {
            if (pending != finish) {
                return;
            }
            // Replies over 24000 characters, replies arriving after the URL changed, and empty
            // arrays leave any earlier snapshot as it was.
            if (url.equals(view.getUrl()) && result != null
                    && result.length() <= MAX_SNAPSHOT_LENGTH) {
                try {
                    JSONArray parsed = new JSONArray(result);
                    if (parsed.length() > 0) {
                        positions = parsed;
                        snapshotUrl = url;
                    }
                } catch (JSONException ignored) {
                }
            }
            finish.run();
        });
    }

    void pageStarted(String url) {
        // A page start cancels a pending capture, so neither its timeout nor its reply runs the
        // follow-up action.
        cancelCapture();
        // A different page: drop the snapshot so a later restore cannot
        // apply it to the wrong location.
        if (!url.equals(snapshotUrl)) {
            clear();
        }
    }

    void restore(String url) {
        if (url.equals(snapshotUrl) && positions != null) {
            view.evaluateJavascript(
                    source() + "('restore'," + JSONObject.quote(url) + "," + positions + ")",
                    null);
        }
    }

    void clear() {
        cancelCapture();
        snapshotUrl = null;
        positions = null;
    }

    private void cancelCapture() {
        if (pending != null) {
            ui.removeCallbacks(pending);
        }
        pending = null;
    }

    /**
     * The script is loaded once and cached; a read failure caches an empty string, so capture
     * skips it and restore has nothing to run.
     */
    private String source() {
        if (script != null) {
            return script;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(view.getContext().getAssets().open("reload-scroll.js"),
                        StandardCharsets.UTF_8))) {
            StringBuilder value = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                value.append(line).append('\n');
            }
            script = value.toString();
        } catch (IOException error) {
            script = "";
        }
        return script;
    }
}
