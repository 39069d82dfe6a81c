/*
 * The offline engine's storage on the device: one SQLite database per vault scope in the app's
 * no-backup folder. Each value is sealed with AES-GCM under a key kept in the Android Keystore,
 * the way MailState seals its fields, with scope, account, kind and key as associated data, so a
 * row copied elsewhere does not open. Rows keep their insertion order; an update stays in place.
 * begin, commit and end wrap one transaction; a full disk surfaces as SQLiteFullException.
 */
package cz.brivadex.mmailer.host;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class AndroidVault implements OfflineEngine.Vault {
    private static final String KEY_ALIAS = "mmailer.offline.v1";

    private final String scope;
    private final SQLiteDatabase db;
    private final SecretKey key;

    AndroidVault(Activity activity, String scope) throws Exception {
        this.scope = scope;
        key = secretKey();
        File file = new File(activity.getNoBackupFilesDir(), "vault-" + scope + ".db");
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS accounts (account TEXT PRIMARY KEY)");
        db.execSQL("CREATE TABLE IF NOT EXISTS entries (account TEXT NOT NULL, kind TEXT NOT NULL,"
                + " key TEXT NOT NULL, value BLOB NOT NULL, PRIMARY KEY (account, kind, key))");
    }

    @Override
    public JSONObject get(String account, String kind, String key) throws Exception {
        try (Cursor cursor = db.rawQuery("SELECT value FROM entries WHERE account = ? AND kind = ? AND key = ?",
                new String[] {account, kind, key})) {
            return cursor.moveToFirst() ? open(account, kind, key, cursor.getBlob(0)) : null;
        }
    }

    @Override
    public void put(String account, String kind, String key, JSONObject value) throws Exception {
        String[] where = {account, kind, key};
        if (value == null) {
            db.delete("entries", "account = ? AND kind = ? AND key = ?", where);
            return;
        }
        ContentValues row = new ContentValues();
        row.put("value", seal(account, kind, key, value));
        if (db.update("entries", row, "account = ? AND kind = ? AND key = ?", where) > 0) return;
        row.put("account", account);
        row.put("kind", kind);
        row.put("key", key);
        db.insertOrThrow("entries", null, row);
    }

    @Override
    public List<JSONObject> all(String account, String kind) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT key, value FROM entries WHERE account = ? AND kind = ? ORDER BY rowid",
                new String[] {account, kind})) {
            while (cursor.moveToNext()) result.add(open(account, kind, cursor.getString(0), cursor.getBlob(1)));
        }
        return result;
    }

    @Override
    public void drop(String account, String kind) {
        db.delete("entries", "account = ? AND kind = ?", new String[] {account, kind});
    }

    @Override
    public void removeAccount(String account) {
        db.delete("entries", "account = ?", new String[] {account});
        db.delete("accounts", "account = ?", new String[] {account});
    }

    @Override
    public void createAccount(String account) {
        ContentValues row = new ContentValues();
        row.put("account", account);
        db.insertWithOnConflict("accounts", null, row, SQLiteDatabase.CONFLICT_IGNORE);
    }

    @Override
    public long bytes() {
        try (Cursor cursor = db.rawQuery("SELECT COALESCE(SUM(LENGTH(value)), 0) FROM entries", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    @Override
    public void clear() {
        db.delete("entries", null, null);
        db.delete("accounts", null, null);
    }

    void begin() {
        db.beginTransaction();
    }

    void commit() {
        db.setTransactionSuccessful();
    }

    void end() {
        db.endTransaction();
    }

    void close() {
        db.close();
    }

    private byte[] aad(String account, String kind, String key) {
        return (scope + "\n" + account + "\n" + kind + "\n" + key).getBytes(StandardCharsets.UTF_8);
    }

    /** The record is the 12-byte IV followed by the ciphertext with its GCM tag. */
    private byte[] seal(String account, String kind, String key, JSONObject value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, this.key);
        cipher.updateAAD(aad(account, kind, key));
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.toString().getBytes(StandardCharsets.UTF_8));
        byte[] record = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, record, iv.length, encrypted.length);
        return record;
    }

    private JSONObject open(String account, String kind, String key, byte[] record) throws Exception {
        if (record.length < 12 + 16) throw new GeneralSecurityException("Truncated record");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, this.key, new GCMParameterSpec(128, record, 0, 12));
        cipher.updateAAD(aad(account, kind, key));
        return new JSONObject(new String(cipher.doFinal(record, 12, record.length - 12), StandardCharsets.UTF_8));
    }

    private static SecretKey secretKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
