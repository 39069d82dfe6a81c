/*
 * Holds the rules the mail host shares with the server: endpoint paths, origin and URL checks,
 * timestamp and Retry-After parsing, ID and token formats, and the shape of a valid snapshot.
 * Every method is static and stateless apart from the shared SecureRandom. `origin` is the
 * canonical form that the other checks compare against: `mailbox` and `logout` accept a URL only
 * when its normalized origin equals the expected one and its raw path is one of a fixed set.
 * `validSnapshot` gates server documents before they are stored.
 */
package cz.brivadex.mmailer.host;

import java.net.URI;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MailProtocol {
    static final String MOBILE = "/ps/plugin-email-klient-schranka-mobil.php";
    // Control endpoint, called with the registration's bearer token.
    static final String API = "/ps/ajax-email-klient-mmailer?akce=";
    /**
     * Cap of 1 MiB on the bytes read from a JSON response.
     */
    static final int MAX_RESPONSE_BYTES = 1_048_576;
    /**
     * Accepts only UTC timestamps with seconds precision, an optional fraction and a trailing "Z"
     * or "+00:00"; group 1 keeps the part without the fraction and zone.
     */
    private static final Pattern UTC = Pattern.compile(
            "([0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2})" +
                    "(?:\\.[0-9]+)?(?:Z|\\+00:00)"
    );
    private static final SecureRandom RANDOM = new SecureRandom();

    private MailProtocol() {
    }

    static String origin(String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            int port = uri.getPort();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null ||
                    uri.getRawUserInfo() != null ||
                    port == 0 || port > 65_535) {
                return "";
            }

            return "https://" + host.toLowerCase(Locale.ROOT) +
                    (port < 0 || port == 443 ? "" : ":" + port);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return "";
        }
    }

    /**
     * Allows http or https URLs of at most 4096 characters that have a host, no user info and a
     * valid port; the host is not compared against any origin.
     */
    static boolean previewWebUrl(String value) {
        if (value == null || value.length() > 4096) {
            return false;
        }

        try {
            URI uri = URI.create(value);
            String scheme = uri.getScheme();
            int port = uri.getPort();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) &&
                    uri.getHost() != null &&
                    uri.getRawUserInfo() == null &&
                    port != 0 && port <= 65_535;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Rejecting an empty expected origin first matters because `origin` also returns "" for a bad
     * URL, and two empty strings would otherwise match.
     */
    static boolean mailbox(String expectedOrigin, String url) {
        if (expectedOrigin.isEmpty() || !expectedOrigin.equals(origin(url))) {
            return false;
        }
        // The raw path is compared exactly, so a trailing slash, a percent-encoded character or a
        // different case fails the match.
        String path = URI.create(url).getRawPath();
        return MOBILE.equals(path) ||
                "/ps/plugin-email-klient-schranka-mobil".equals(path) ||
                "/ps/plugin-email-klient-schranka.php".equals(path) ||
                "/ps/plugin-email-klient-schranka".equals(path);
    }

    static boolean logout(String expectedOrigin, String url) {
        if (expectedOrigin.isEmpty() || !expectedOrigin.equals(origin(url))) {
            return false;
        }
        String path = URI.create(url).getRawPath();
        return "/odhlasit.php".equals(path) ||
                "/odhlasit".equals(path) ||
                "/ps/odhlasit.php".equals(path) ||
                "/ps/odhlasit".equals(path);
    }

    /**
     * Returns 0 for input that doesn't match; callers treat 0 or less as "no valid time". The
     * fraction is dropped, so the result is truncated to whole seconds.
     */
    static long utcMillis(String value) {
        Matcher matcher = UTC.matcher(value);
        if (!matcher.matches()) {
            return 0L;
        }

        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        parser.setLenient(false);

        try {
            return parser.parse(matcher.group(1)).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    /**
     * Returns an absolute time in epoch milliseconds, or 0 when there is no usable value. With
     * "120" and now at 1,000,000 ms the result is 1,120,000; 0 or a negative number gives 0.
     */
    static long retryAt(String value, long nowMillis) {
        if (value == null) {
            return 0L;
        }
        String retry = value.trim();

        try {
            long seconds = Long.parseLong(retry);
            if (seconds <= 0) {
                return 0L;
            }
            // Caps the seconds so that adding them to now cannot overflow a long.
            long bounded = Math.min(seconds, (Long.MAX_VALUE - nowMillis) / 1000L);
            return nowMillis + bounded * 1000L;
        } catch (NumberFormatException ignored) {
        }

        // Falls back to the HTTP-date form with English day and month names; a past date is
        // returned as is, not as 0.
        SimpleDateFormat parser = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss zzz",
                Locale.US
        );
        parser.setLenient(false);

        try {
            return parser.parse(retry).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    /**
     * Hex-encodes 16 random bytes high nibble first, so byte 0xAB becomes "ab", giving 32
     * lowercase characters that `validId` accepts.
     */
    static String randomId() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);

        char[] output = new char[32];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            output[index * 2] = "0123456789abcdef".charAt(value >>> 4);
            output[index * 2 + 1] = "0123456789abcdef".charAt(value & 0x0f);
        }
        return new String(output);
    }

    static boolean validId(String value) {
        return value.matches("[a-f0-9]{32}");
    }

    static boolean validBearer(String value) {
        return value.matches("[a-f0-9]{64}");
    }

    static boolean validFcmToken(String value) {
        // FCM tokens must be non-null, at most 4096 characters, and use only letters, digits,
        // colon, underscore and hyphen; an empty string fails.
        return value != null && value.length() <= 4096 &&
                value.matches("[A-Za-z0-9:_-]+");
    }

    /**
     * Requires "ok" to be the boolean true, "user_id" to equal the expected user, and a valid UTC
     * "fetched_at". Both arrays must be present, and there may be no more than 40 messages.
     */
    static boolean validSnapshot(JSONObject document, String userId) {
        if (document == null || !Boolean.TRUE.equals(document.opt("ok")) ||
                !userId.equals(document.opt("user_id")) ||
                utcMillis(document.optString("fetched_at")) <= 0L) {
            return false;
        }

        JSONArray accounts = document.optJSONArray("accounts");
        JSONArray messages = document.optJSONArray("messages");
        if (accounts == null || messages == null || messages.length() > 40) {
            return false;
        }

        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.optJSONObject(index);
            if (account == null || !(account.opt("id") instanceof String) ||
                    !(account.opt("label") instanceof String) ||
                    !(account.opt("unread") instanceof Number) ||
                    account.optInt("unread", -1) < 0) {
                return false;
            }
        }

        for (int index = 0; index < messages.length(); index++) {
            JSONObject message = messages.optJSONObject(index);
            if (message == null || !(message.opt("id") instanceof String) ||
                    !(message.opt("account_id") instanceof String) ||
                    !message.has("date") ||
                    (!message.isNull("date") && !(message.opt("date") instanceof String)) ||
                    !(message.opt("sender") instanceof String) ||
                    !(message.opt("subject") instanceof String) ||
                    !(message.opt("read") instanceof Boolean)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Common envelope for messages: version 1, a type and the user ID.
     */
    static JSONObject message(String type, String userId) throws JSONException {
        return new JSONObject()
                .put("v", 1)
                .put("type", type)
                .put("user_id", userId);
    }
}
