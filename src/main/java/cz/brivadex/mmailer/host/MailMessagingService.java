/*
 * Handles Firebase Cloud Messaging: a version-1 mail_changed push with a valid registration id is
 * passed to MailWork with its high-priority flag, a deleted-messages notice triggers a mail check
 * with no registration id, and a new token is passed to both MailWork and MailActivity.
 */
package cz.brivadex.mmailer.host;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class MailMessagingService extends FirebaseMessagingService {
    @Override public void onMessageReceived(final RemoteMessage message) {
        final Map<String, String> data = message.getData();
        final String registrationId = data.get("registration_id");
        if ("mail_changed".equals(data.get("type")) && "1".equals(data.get("v"))
                && registrationId != null && MailProtocol.validId(registrationId)) {
            MailWork.mailChanged(this, registrationId, message.getPriority() == RemoteMessage.PRIORITY_HIGH);
        }
    }

    @Override public void onDeletedMessages() {
        MailWork.mailChanged(this, null, false);
    }

    @Override public void onNewToken(final String token) {
        MailWork.updateToken(this, token);
        MailActivity.onFirebaseTokenChanged(token);
    }
}
