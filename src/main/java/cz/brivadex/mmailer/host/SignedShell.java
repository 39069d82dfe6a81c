/*
 * Holds the verified bundle of offline UI files and replaces it with newer signed releases fetched
 * from the server. A release is a release.json envelope whose payload, a JSON manifest, is signed
 * with ECDSA over SHA-256. verify checks the signature, the manifest fields, and the size and
 * SHA-256 of each of the four named files. The constructor verifies the built-in copy, then adopts
 * the highest-numbered valid cache directory. check runs update on a background thread; update
 * verifies a download, writes it to a pending directory, verifies it again from disk and renames
 * it into the cache before switching the active bundle.
 */
package cz.brivadex.mmailer.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class SignedShell {
    /**
     * Upper bound of 4 MiB on any single file listed in a manifest.
     */
    static final int MAX = 4 * 1024 * 1024;
    static final String PATH = "/ps/posta-offline/";
    static final String[] NAMES = {"index.html", "mail.css", "sync.js", "mail.js"};

    /**
     * Returns a named file's bytes, at most maximum of them; the built-in source, a cache
     * directory and download all take this form.
     */
    interface Reader { byte[] read(String name, int maximum) throws Exception; }
    interface Decoder { byte[] decode(String value) throws Exception; }

    static final class Bundle {
        final long number;
        final long installed;
        final Map<String, byte[]> files;

        Bundle(long number, long installed, Map<String, byte[]> files) {
            this.number = number;
            this.installed = installed;
            this.files = Collections.unmodifiableMap(files);
        }

        /**
         * Built-in bundles (installed 0) show a fixed text; others show the install time formatted
         * in the device's default time zone.
         */
        String label() {
            return "Offline " + number + " · " + (installed == 0
                    ? "vestavěno 15.12.2026"
                    : "aktualizováno " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ROOT)
                    .format(new Date(installed)));
        }
    }

    private final PublicKey key;
    private final Decoder decoder;
    private final File cache;
    private final String origin;
    private final AtomicBoolean updating = new AtomicBoolean();
    /**
     * Volatile so that current on any thread sees the bundle last set by the constructor or by
     * update.
     */
    private volatile Bundle active;

    SignedShell(Reader source, Decoder decoder, File cache, String origin) throws Exception {
        this.decoder = decoder;
        this.origin = origin;
        this.cache = cache;
        byte[] spki = source.read("MMailer-UI.spki", 91);
        // The key file must be exactly 91 bytes and begin with a fixed 27-byte encoding prefix
        // before it is parsed as an X.509 public key.
        require(spki.length == 91 && hex(Arrays.copyOf(spki, 27))
                .equals("3059301306072a8648ce3d020106082a8648ce3d03010703420004"));
        key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(spki));
        // The built-in bundle needs a release number above 0 and is marked with install time 0.
        active = verify(source, 0, 0);
        // A corrupt sibling directory must not hide valid larger builds.
        File[] children = cache.listFiles();
        if (children != null) for (File child : children) try {
            // Only directories named number-UUID, the form update creates, are considered; pending
            // directories do not match.
            if (!child.getName().matches("[0-9]{1,16}-[a-f0-9-]{36}") || !child.isDirectory()) continue;
            long candidate = Long.parseLong(child.getName().split("-")[0]);
            if (candidate > active.number) {
                Bundle bundle = verify(from(child), active.number,
                        new File(child, "release.json").lastModified());
                // The number in the directory name must match the release inside it; any failure
                // only skips that directory.
                if (bundle.number == candidate) active = bundle;
            }
        } catch (Exception ignored) {
        }
    }

    static void require(boolean ok) throws IOException {
        if (!ok) throw new IOException("Invalid offline UI");
    }

    /**
     * Lowercase hex with two digits per byte, so 0x0f becomes 0f and 0xa0 becomes a0.
     */
    static String hex(byte[] data) {
        StringBuilder value = new StringBuilder(data.length * 2);
        for (byte part : data) {
            value.append(Character.forDigit((part & 0xff) >>> 4, 16));
            value.append(Character.forDigit(part & 0x0f, 16));
        }
        return value.toString();
    }

    static String digest(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static byte[] read(InputStream source, int maximum) throws IOException {
        try (InputStream input = source; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked before writing, so the total never exceeds maximum: exactly maximum
                // bytes pass, and one more fails.
                require(read <= maximum - output.size());
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    static Reader from(File directory) {
        return (name, maximum) -> read(new FileInputStream(new File(directory, name)), maximum);
    }

    private static long integer(JSONObject value, String key) throws Exception {
        Object field = value.get(key);
        // Only integral JSON numbers are accepted; 1.0 or a numeric string fails.
        require(field instanceof Integer || field instanceof Long);
        return ((Number) field).longValue();
    }

    Bundle verify(Reader source, long minimum, long installed) throws Exception {
        byte[] envelopeBytes = source.read("release.json", 16 * 1024);
        require(envelopeBytes.length <= 16 * 1024);
        JSONObject envelope = new JSONObject(new String(envelopeBytes, StandardCharsets.UTF_8));
        byte[] payload = decoder.decode(envelope.getString("payload"));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(key);
        signature.update(payload);
        // The signature covers the decoded payload bytes, and the manifest is parsed only after it
        // verifies.
        require(signature.verify(decoder.decode(envelope.getString("signature"))));
        JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        long release = integer(manifest, "release");
        require("SmartAdmin-MMailer".equals(manifest.getString("product"))
                && integer(manifest, "format") == 1
                && integer(manifest, "bridge") == 1
                && release > minimum && release <= 9_007_199_254_740_991L);
        JSONArray manifestFiles = manifest.getJSONArray("files");
        require(manifestFiles.length() == NAMES.length);
        Map<String, byte[]> files = new HashMap<>();
        files.put("release.json", envelopeBytes);
        for (int index = 0; index < NAMES.length; index++) {
            JSONObject item = manifestFiles.getJSONObject(index);
            String name = item.getString("name");
            long size = integer(item, "bytes");
            // Each name must be one of NAMES and may appear only once; as the count equals
            // NAMES.length, every file is then present exactly once.
            require(Arrays.asList(NAMES).contains(name) && !files.containsKey(name)
                    && size > 0 && size <= MAX);
            // Reading at most the declared size and then requiring that exact length rejects both
            // short and over-long files.
            byte[] data = source.read(name, (int) size);
            require(data.length == size && digest(data).equals(item.getString("sha256")));
            files.put(name, data);
        }
        return new Bundle(release, installed, files);
    }

    private byte[] download(String name, int maximum) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + PATH + name).openConnection();
        try {
            // Redirects are not followed and any status other than 200 fails; a declared length
            // above maximum fails early, while an unknown length of -1 passes and is capped by
            // read.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-cache");
            require(connection.getResponseCode() == 200
                    && connection.getContentLength() <= maximum);
            return read(connection.getInputStream(), maximum);
        } finally {
            connection.disconnect();
        }
    }

    synchronized void update(Reader source) throws Exception {
        // minimum is the active number, so only a strictly newer release is written to disk.
        Bundle next = verify(source, active.number, 0);
        String token = UUID.randomUUID().toString();
        File pending = new File(cache, "pending-" + token);
        require(pending.mkdirs());
        try {
            // Each file is synced to disk before the second verify reads the whole set back from
            // the pending directory.
            for (Map.Entry<String, byte[]> entry : next.files.entrySet()) try (FileOutputStream output = new FileOutputStream(new File(pending, entry.getKey()))) {
                output.write(entry.getValue());
                output.getFD().sync();
            }
            Bundle committed = verify(from(pending), active.number,
                    new File(pending, "release.json").lastModified());
            require(committed.number == next.number);
            // The rename gives the number-UUID name that the constructor scans for; active changes
            // only after it succeeds.
            require(pending.renameTo(new File(cache, committed.number + "-" + token)));
            active = committed;
        } finally {
            // After a successful rename these deletes find nothing; after a failure they empty and
            // remove the pending directory.
            for (String name : next.files.keySet()) new File(pending, name).delete();
            pending.delete();
        }
    }

    void check() {
        // compareAndSet lets only one update thread start at a time; calls made while one runs
        // return at once.
        if (!updating.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                // A failed download or verification leaves the active bundle unchanged.
                update(this::download);
            } catch (Exception ignored) {
            } finally {
                updating.set(false);
            }
        }, "MMailer-OfflineUI").start();
    }

    Bundle current() {
        return active;
    }
}
