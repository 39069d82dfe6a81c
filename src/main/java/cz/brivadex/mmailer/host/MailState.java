/*
 * Keeps the app's mail registration state in private SharedPreferences. Secret values are AES-GCM
 * sealed under an Android Keystore key, with the preference name bound in as associated data. One
 * active binding, together with its snapshot, FCM tokens and retry time, lives under fixed names;
 * a binding that was replaced or disabled is parked under "revoke.<key>" until its revocation
 * finishes. Every public method is synchronized on the singleton and reads the binding again
 * through `active`, which resets it once it is disabled or expired. Each write is committed
 * synchronously and throws if the commit fails.
 */
package cz.brivadex.mmailer.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONException;
import org.json.JSONObject;

final class MailState {
    private static final String KEY_ALIAS = "mmailer.smartadmin.v1";
    private static final String REVOKE = "revoke.";
    private static MailState instance;

    private final Context context;
    private final SharedPreferences prefs;
    private SecretKey secretKey;

    private MailState(Context context) {
        // Keeping the application context means the singleton does not hold on to the activity or
        // service that first called `get`.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("smartadmin-mail-v1", Context.MODE_PRIVATE);
    }

    static synchronized MailState get(Context context) {
        if (instance == null) {
            instance = new MailState(context);
        }
        return instance;
    }

    synchronized boolean enabled() {
        return prefs.getBoolean("enabled", false);
    }

    /**
     * The target is a SHA-256 fingerprint of origin and user. A change of target, or disabling,
     * resets the current binding with its revocation queued; when no binding is stored, `reset`
     * returns false and does nothing.
     */
    synchronized void configure(String origin, String user, boolean enabled) {
        String target = fingerprint(origin + '\n' + user);
        if (!target.equals(prefs.getString("target", "")) || !enabled) {
            reset(binding(), true);
        }

        commit(prefs.edit()
                .putString("target", target)
                .putBoolean("enabled", enabled));
    }

    synchronized String installationId() {
        // Replaces a missing or malformed installation ID with a new random one, so the same ID is
        // returned until the preferences are cleared.
        String value = prefs.getString("installation", "");
        if (!MailProtocol.validId(value)) {
            value = MailProtocol.randomId();
            commit(prefs.edit().putString("installation", value));
        }
        return value;
    }

    synchronized Binding active() {
        Binding current = binding();
        if (current == null) {
            return null;
        }
        // An enabled binding past its expiry is also reset, but without a revocation, since
        // `reset` keeps revocations only for unexpired bindings.
        if (enabled() && current.expiry > System.currentTimeMillis()) {
            return current;
        }

        reset(current, !enabled());
        return null;
    }

    synchronized Binding active(String key) {
        Binding current = active();
        // Returns null when another registration has replaced the one that the caller's key refers
        // to.
        return current == null || !current.key.equals(key) ? null : current;
    }

    synchronized void save(Binding registration, String fcmToken)
            throws GeneralSecurityException, JSONException {
        // Sealing comes before any state changes, so a keystore failure throws and leaves the old
        // binding untouched.
        String sealedBinding = seal("binding", registration.encode().toString());
        String sealedToken = seal("current_fcm", fcmToken);

        Binding previous = active();
        if (previous != null) {
            // A revocation is queued only when the new registration differs in origin or
            // registration ID; re-saving the same registration just clears its old data.
            reset(previous, !previous.origin.equals(registration.origin) ||
                    !previous.registrationId.equals(registration.registrationId));
        }

        commit(prefs.edit()
                .putString("binding", sealedBinding)
                .putString("current_fcm", sealedToken)
                .putLong("requested", 1L));
    }

    /**
     * Does nothing and returns false unless the stored binding still has the expected key, so a
     * caller working from an outdated binding cannot wipe a newer one.
     */
    synchronized boolean reset(Binding expected, boolean queueRevocation) {
        if (expected == null) {
            return false;
        }

        Binding current = binding();
        if (current == null || !current.key.equals(expected.key)) {
            return false;
        }

        SharedPreferences.Editor editor = prefs.edit()
                .remove("binding")
                .remove("snapshot")
                .remove("current_fcm")
                .remove("pending_fcm")
                .remove("requested")
                .remove("completed")
                .remove("active_retry");

        // Already expired bindings are dropped without a revocation.
        boolean keepRevocation = queueRevocation &&
                expected.expiry > System.currentTimeMillis();
        if (keepRevocation) {
            String revokeKey = REVOKE + expected.key;
            try {
                // The parked copy is sealed with its own preference name as associated data, so it
                // cannot be opened as the active "binding" or under another key.
                editor.putString(
                        revokeKey,
                        seal(revokeKey, expected.encode().toString())
                );
            } catch (GeneralSecurityException | JSONException ignored) {
                keepRevocation = false;
                Log.w("MMailer", "Could not retain the revocation request");
            }
        }

        // State is committed before the notification and work are cancelled and the revocation is
        // queued, so that work sees the cleared binding.
        commit(editor);
        MailNotifications.cancel(context);
        MailWork.cancelActive(context, expected.key);
        if (keepRevocation) {
            MailWork.enqueueRevocation(context, expected.key);
        }
        return true;
    }

    /**
     * Returns null when the key is no longer active, no snapshot is stored, or the stored value
     * fails to decrypt or parse.
     */
    synchronized JSONObject snapshot(String expectedKey) {
        Binding current = active(expectedKey);
        if (current == null) {
            return null;
        }

        String value = open("snapshot");
        if (value == null) {
            return null;
        }

        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return null;
        }
    }

    synchronized boolean requestSnapshot(String expectedKey) {
        if (active(expectedKey) == null) {
            return false;
        }
        // Each request raises the serial by one; workers compare it with "completed" to see
        // whether a newer request is still pending.
        commit(prefs.edit().putLong("requested", prefs.getLong("requested", 0) + 1L));
        return true;
    }

    /**
     * Returns the pending serial, or 0 when nothing is pending. With requested 3 and completed 2
     * it returns 3; once `saveSnapshot` or `discardSnapshotRequest` stores 3 as completed, it
     * returns 0.
     */
    synchronized long requestedSnapshot(String expectedKey) {
        return active(expectedKey) == null ||
                prefs.getLong("requested", 0) ==
                prefs.getLong("completed", 0)
                ? 0L
                : prefs.getLong("requested", 0);
    }

    synchronized boolean saveSnapshot(Binding claimed, long serial, JSONObject document)
            throws GeneralSecurityException {
        Binding current = active(claimed.key);
        // The user is compared as well, so a worker that holds an older binding object with the
        // same key cannot store a snapshot for another user.
        if (current == null || !current.user.equals(claimed.user)) {
            return false;
        }

        commit(prefs.edit()
                .putString("snapshot", seal("snapshot", document.toString()))
                .putLong("completed", serial));
        return true;
    }

    synchronized void discardSnapshotRequest(String expectedKey, long serial) {
        if (active(expectedKey) != null) {
            commit(prefs.edit().putLong("completed", serial));
        }
    }

    synchronized boolean requestToken(String expectedKey, String token)
            throws GeneralSecurityException {
        if (active(expectedKey) == null || !MailProtocol.validFcmToken(token)) {
            return false;
        }

        String pending = open("pending_fcm");
        // Returns false when the token is already pending, or when nothing is pending and it
        // equals the current token, so an unchanged token queues no upload.
        if (token.equals(pending) || pending == null && token.equals(open("current_fcm"))) {
            return false;
        }

        commit(prefs.edit().putString("pending_fcm", seal("pending_fcm", token)));
        return true;
    }

    synchronized String pendingToken(String expectedKey) {
        return active(expectedKey) == null ? null : open("pending_fcm");
    }

    synchronized void finishToken(String expectedKey, String token, boolean current)
            throws GeneralSecurityException {
        if (active(expectedKey) == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        // Removes the pending token only if it is still the one being finished; a newer token
        // queued in the meantime stays pending.
        if (token.equals(open("pending_fcm"))) {
            editor.remove("pending_fcm");
        }
        if (current) {
            editor.putString("current_fcm", seal("current_fcm", token));
        }
        commit(editor);
    }

    synchronized long retryAt(String expectedKey, boolean revocation) {
        // Revocations keep one retry time per key under "retry.<key>"; the active binding uses one
        // shared value. A missing value reads as 0.
        return prefs.getLong(revocation ? "retry." + expectedKey : "active_retry", 0L);
    }

    synchronized void retryAt(String expectedKey, boolean revocation, long retryAt) {
        // The time is stored only while the matching active binding or parked revocation still
        // exists, so a late worker cannot leave an entry behind.
        Binding current = revocation ? revocation(expectedKey) : active(expectedKey);
        if (current != null) {
            commit(prefs.edit().putLong(
                    revocation ? "retry." + expectedKey : "active_retry",
                    retryAt
            ));
        }
    }

    /**
     * Scans every preference name with the revocation prefix; `revocation` removes entries that
     * are expired or unreadable, so only live keys are returned.
     */
    synchronized List<String> revocations() {
        List<String> keys = new ArrayList<>();
        for (String name : prefs.getAll().keySet()) {
            if (name.startsWith(REVOKE)) {
                String key = name.substring(REVOKE.length());
                if (revocation(key) != null) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    synchronized Binding revocation(String expectedKey) {
        Binding current = readBinding(REVOKE + expectedKey);
        // A parked binding that cannot be opened or has expired is removed together with its retry
        // time.
        if (current == null || current.expiry <= System.currentTimeMillis()) {
            finishRevocation(expectedKey);
            return null;
        }
        return current;
    }

    synchronized void finishRevocation(String expectedKey) {
        commit(prefs.edit()
                .remove(REVOKE + expectedKey)
                .remove("retry." + expectedKey));
    }

    private Binding binding() {
        return readBinding("binding");
    }

    /**
     * Returns null both when the field is missing and when it cannot be decrypted or lacks a
     * required JSON field.
     */
    private Binding readBinding(String field) {
        String value = open(field);
        if (value == null) {
            return null;
        }

        try {
            return new Binding(new JSONObject(value));
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static String fingerprint(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Missing SHA-256 support", exception);
        }
    }

    /**
     * The record is the cipher's IV followed by the ciphertext with its GCM tag, Base64 encoded
     * without line breaks. The field name goes in as associated data, so a value copied under
     * another preference name fails to open.
     */
    private String seal(String field, String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        cipher.updateAAD(field.getBytes(StandardCharsets.UTF_8));

        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] record = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, record, iv.length, encrypted.length);
        return Base64.encodeToString(record, Base64.NO_WRAP);
    }

    private String open(String field) {
        String encoded = prefs.getString(field, null);
        if (encoded == null) {
            return null;
        }

        try {
            byte[] record = Base64.decode(encoded, Base64.NO_WRAP);
            // Expects a 12-byte IV followed by at least the 16-byte tag; anything shorter cannot
            // be a sealed record.
            if (record.length < 12 + 16) {
                throw new GeneralSecurityException("Truncated record");
            }

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKey(),
                    new GCMParameterSpec(128, record, 0, 12)
            );
            cipher.updateAAD(field.getBytes(StandardCharsets.UTF_8));

            // A failed tag check throws AEADBadTagException, a GeneralSecurityException, so
            // tampered data and data sealed under another field both come back as null.
            byte[] plain = cipher.doFinal(record, 12, record.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            Log.w("MMailer", "Could not open protected mail data");
            return null;
        }
    }

    /**
     * Loads the key from the Android Keystore on first use, or creates it as an AES key for GCM
     * without padding, then caches it for the life of the singleton.
     */
    private SecretKey secretKey() throws GeneralSecurityException {
        if (secretKey != null) {
            return secretKey;
        }

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(KEY_ALIAS)) {
                secretKey = (SecretKey) keyStore.getKey(KEY_ALIAS, null);
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore"
                );
                generator.init(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
                secretKey = generator.generateKey();
            }
            return secretKey;
        } catch (IOException exception) {
            throw new GeneralSecurityException("Could not open Android Keystore", exception);
        }
    }

    private static void commit(SharedPreferences.Editor editor) {
        // `commit` writes synchronously and reports failure, so a failed save throws instead of
        // leaving memory and disk out of step.
        if (!editor.commit()) {
            throw new IllegalStateException("Could not save mail state");
        }
    }

    /**
     * One registration: a local key that names it in preferences and work, the server origin and
     * user, the server's registration ID, the bearer token for API calls, and an expiry in epoch
     * milliseconds.
     */
    static final class Binding {
        final String key;
        final String origin;
        final String user;
        final String registrationId;
        final String bearer;
        final long expiry;

        Binding(
                String key,
                String origin,
                String user,
                String registrationId,
                String bearer,
                long expiry
        ) {
            this.key = key;
            this.origin = origin;
            this.user = user;
            this.registrationId = registrationId;
            this.bearer = bearer;
            this.expiry = expiry;
        }

        /**
         * Every field is required; a missing one throws JSONException, which `readBinding` turns
         * into null.
         */
        Binding(JSONObject value) throws JSONException {
            this(
                    value.getString("key"),
                    value.getString("origin"),
                    value.getString("user"),
                    value.getString("registration_id"),
                    value.getString("bearer"),
                    value.getLong("expiry")
            );
        }

        JSONObject encode() throws JSONException {
            return new JSONObject()
                    .put("key", key)
                    .put("origin", origin)
                    .put("user", user)
                    .put("registration_id", registrationId)
                    .put("bearer", bearer)
                    .put("expiry", expiry);
        }
    }
}
