/*
 * Runs the jobs queued by MailWork, choosing by the "action" input. Expiry jobs keep retrying
 * while the key is still active. Revoke jobs unregister with the server. Any other action syncs
 * the active binding by first sending a pending token and then fetching a requested snapshot.
 * Before each network call the sync rereads MailState and checks isStopped, so a reset binding or
 * a stopped job ends the work early. interruption handles the responses shared by the token and
 * snapshot calls: 401, 403 and 409 drop the registration, temporary failures store a retry time,
 * and anything else clears it.
 */
package cz.brivadex.mmailer.host;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class MailWorker extends Worker {
    public MailWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        return MailNotifications.foreground(getApplicationContext());
    }

    @NonNull
    @Override
    public Result doWork() {
        String key = getInputData().getString("key");
        String action = getInputData().getString("action");
        // Malformed input returns success so that WorkManager does not keep retrying a job that
        // can never run.
        if (key == null || !MailProtocol.validId(key) || action == null) return Result.success();

        MailState state = MailState.get(getApplicationContext());
        if ("expiry".equals(action)) {
            // The expiry job finishes only once the key has no active binding; until then it
            // retries with backoff.
            return state.active(key) == null ? Result.success() : Result.retry();
        }
        boolean revoke = "revoke".equals(action);
        // Any action other than expiry or revoke is handled as a sync. The revoke flag also
        // selects which of the two stored retry times applies.
        MailState.Binding binding = revoke ? state.revocation(key) : state.active(key);
        if (binding == null) return Result.success();
        // Wait out the stored retry time without blocking the worker thread.
        if (System.currentTimeMillis() < state.retryAt(key, revoke)) return Result.retry();

        try {
            return revoke ? revoke(state, binding) : sync(state, binding);
        } catch (IOException error) {
            // Network failures are retried without logging.
            return Result.retry();
        } catch (GeneralSecurityException | IllegalStateException error) {
            Log.w("MMailer", "Work could not access protected mail data");
            return Result.retry();
        }
    }

    private Result revoke(MailState state, MailState.Binding binding) throws IOException {
        MailNetwork.Response response = MailNetwork.call(binding, "unregister", null);
        // A 401, 403 or 409 response ends the revocation just like a success, because the server
        // has already refused the registration.
        if (response.ok() || response.status == 401 || response.status == 403
                || response.status == 409) {
            state.finishRevocation(binding.key);
            return Result.success();
        }
        // Retry until the server confirms or rejects the unregistration.
        state.retryAt(binding.key, true, response.retryAt);
        return Result.retry();
    }

    private Result sync(MailState state, MailState.Binding binding) throws IOException, GeneralSecurityException {
        if (!MailNotifications.allowed(getApplicationContext())) {
            // Notifications are no longer allowed, so drop the registration.
            state.reset(binding, true);
            return Result.success();
        }
        String token = state.pendingToken(binding.key);
        // Activity is rechecked here because the binding may have been reset after doWork read it.
        if (token != null && !isStopped() && state.active(binding.key) != null) {
            MailNetwork.Response response = MailNetwork.call(binding, "update_token", token);
            Result interruption = interruption(state, binding, response);
            if (interruption != null) return interruption;
            // A non-temporary failure gets here with ok false, so the token is finished with that
            // result instead of being retried.
            state.finishToken(binding.key, token, response.ok());
        }

        long serial = state.requestedSnapshot(binding.key);
        // A zero serial means no snapshot was requested. A stopped or inactive job also ends here
        // with success.
        if (serial == 0L || isStopped() || state.active(binding.key) == null) return Result.success();
        MailNetwork.Response response = MailNetwork.call(binding, "snapshot", null);
        Result interruption = interruption(state, binding, response);
        if (interruption != null) return interruption;
        if (response.ok() && MailProtocol.validSnapshot(response.json, binding.user)) {
            // The serial is passed to saveSnapshot, and the activity is notified only when that
            // call returns true.
            if (state.saveSnapshot(binding, serial, response.json)) {
                Log.i("MMailer", "Mail snapshot updated");
                MailActivity.onSnapshotUpdated(binding.key);
            }
        } else if (response.ok() && response.json.opt("user_id") instanceof String
                && !binding.user.equals(response.json.opt("user_id"))) {
            // The snapshot belongs to a different user.
            if (state.reset(binding, true)) MailActivity.onRegistrationRejected(false);
        } else {
            // Any other response drops this snapshot request without a retry.
            state.discardSnapshotRequest(binding.key, serial);
            Log.w("MMailer", "Snapshot rejected, HTTP " + response.status);
        }
        return Result.success();
    }

    private Result interruption(
            MailState state, MailState.Binding binding, MailNetwork.Response response) {
        // Both the token and snapshot calls treat these codes as a final rejection. The activity
        // is told only if reset returns true, and a 409 is reported separately.
        if (response.status == 401 || response.status == 403 || response.status == 409) {
            // The server rejected the registration, so drop it.
            if (state.reset(binding, false)) {
                MailActivity.onRegistrationRejected(response.status == 409);
            }
            return Result.success();
        }
        if (response.temporary()) {
            state.retryAt(binding.key, false, response.retryAt);
            return Result.retry();
        }
        // A non-temporary response clears the stored retry time, and null tells the caller to go
        // on with the response.
        state.retryAt(binding.key, false, 0L);
        return null;
    }
}
