/*
 * Handles taps on the new-mail notification. The registration key comes from the intent extra and
 * is checked against the currently active binding. The mailbox screen opens only when the two
 * match; in every case the activity then finishes.
 */
package cz.brivadex.mmailer.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the mailbox from a new-mail notification while its registration is
 * still active, then finishes.
 */
public final class MailNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String key = getIntent().getStringExtra(MailNotifications.REGISTRATION);
        // `active(key)` also resets an expired or disabled binding, so a stale notification opens
        // nothing.
        if (key != null && MailState.get(this).active(key) != null) {
            MailActivity.openFromNotification(key);
            // CLEAR_TOP together with SINGLE_TOP brings an existing MailActivity to the front
            // instead of stacking a second one.
            startActivity(
                    new Intent(this, MailActivity.class).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            );
        }

        finish();
    }
}
