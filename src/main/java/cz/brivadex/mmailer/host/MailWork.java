/*
 * Schedules and cancels the WorkManager jobs behind a mail registration: an expiry job, a
 * network-bound sync job and a revocation job, each unique per key and each run by MailWorker with
 * the key and an action string as input. start and recover set up the expiry job and queue syncs.
 * mailChanged and updateToken record a snapshot or token request in MailState while holding its
 * lock, and queue a sync only when that record call returns true. recover also re-enqueues a
 * revocation job for each key that MailState still lists as revoked.
 */
package cz.brivadex.mmailer.host;

import android.content.Context;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

final class MailWork {
    private MailWork() {}

    static void start(Context context, MailState.Binding binding) {
        scheduleExpiry(context, binding);
        enqueueActive(context, binding.key, false);
    }

    private static void scheduleExpiry(Context context, MailState.Binding binding) {
        // Clamping at zero means a past expiry runs the job at once. For example, an expiry 5000
        // ms ahead gives a delay of 5000, and one 2000 ms past gives 0.
        long delay = Math.max(0L, binding.expiry - System.currentTimeMillis());
        // KEEP leaves an already queued expiry job for this key as it is, so repeated start or
        // recover calls do not restart its delay.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "mail-expiry-" + binding.key,
                ExistingWorkPolicy.KEEP,
                request(binding.key, "expiry").setInitialDelay(delay, TimeUnit.MILLISECONDS).build());
    }

    static void recover(Context context) {
        MailState state = MailState.get(context);
        for (String key : state.revocations()) {
            enqueueRevocation(context, key);
        }
        MailState.Binding binding = state.active();
        if (binding == null) return;
        scheduleExpiry(context, binding);
        // A sync is only needed while a snapshot request or a token is still pending;
        // otherwise the sync job would have nothing to send.
        if (state.requestedSnapshot(binding.key) != 0L || state.pendingToken(binding.key) != null) {
            enqueueActive(context, binding.key, false);
        }
    }

    static void mailChanged(Context context, String key, boolean visible) {
        MailState state = MailState.get(context);
        synchronized (state) {
            MailState.Binding binding = state.active();
            // A null key skips the registration id match and the notification and only requests a
            // snapshot. A non-null key that differs from the active registrationId is ignored.
            if (binding == null || key != null && !key.equals(binding.registrationId)) return;
            if (!MailNotifications.allowed(context)) {
                // Notifications are no longer allowed, so drop the registration.
                state.reset(binding, true);
                return;
            }
            if (key != null) MailNotifications.showMail(context, binding);
            // No sync is queued when requestSnapshot returns false.
            if (state.requestSnapshot(binding.key)) {
                enqueueActive(context, binding.key, visible);
            }
        }
    }

    static void updateToken(Context context, String token) {
        MailState state = MailState.get(context);
        synchronized (state) {
            MailState.Binding binding = state.active();
            if (binding == null) return;
            try {
                if (state.requestToken(binding.key, token)) {
                    enqueueActive(context, binding.key, false);
                }
            } catch (GeneralSecurityException | IllegalStateException error) {
                Log.w("MMailer", "Could not queue a Firebase token change");
            }
        }
    }

    static void enqueueRevocation(Context context, String key) {
        WorkManager.getInstance(context).enqueueUniqueWork(
                "mail-revoke-" + key,
                ExistingWorkPolicy.KEEP,
                request(key, "revoke").setConstraints(network()).build());
    }

    private static void enqueueActive(
            Context context, String key, boolean expedite) {
        OneTimeWorkRequest.Builder builder = request(key, "active").setConstraints(network());
        // Visible mail asks for expedited work, and if the expedited quota is used up the job
        // still runs as ordinary work.
        if (expedite) builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        // APPEND_OR_REPLACE runs queued sync requests for this key in order.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "mail-sync-" + key, ExistingWorkPolicy.APPEND_OR_REPLACE, builder.build());
    }

    /**
     * Only the sync and expiry jobs are cancelled; a queued revocation job for the key keeps
     * running.
     */
    static void cancelActive(Context context, String key) {
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork("mail-sync-" + key);
        manager.cancelUniqueWork("mail-expiry-" + key);
    }

    /**
     * Exponential backoff from 30 s means each Result.retry from MailWorker waits about 30 s, then
     * 60 s, then 120 s and so on.
     */
    private static OneTimeWorkRequest.Builder request(String key, String action) {
        return new OneTimeWorkRequest.Builder(MailWorker.class)
                .setInputData(new Data.Builder().putString("key", key).putString("action", action).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS);
    }

    private static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }
}
