/*
 * Sends one authenticated HTTPS request for a stored mail registration and reduces the reply to a
 * status code, a retry deadline and an optional JSON body. `call` checks the binding, builds the
 * URL from its origin, the API path and the action name, then uses GET for "snapshot" and a form
 * POST for every other action. `readJson` reads the body with a byte cap, and `Response` lets
 * callers tell success from a temporary failure.
 */
package cz.brivadex.mmailer.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class MailNetwork {
    private MailNetwork() {
    }

    /**
     * The action is appended to the URL unencoded, so callers must pass a plain action name.
     */
    static Response call(
            MailState.Binding binding,
            String action,
            String fcmToken
    ) throws IOException {
        // Rejects the binding unless its origin is already in the canonical form that
        // `MailProtocol.origin` produces and its bearer is exactly 64 lowercase hex characters.
        if (!binding.origin.equals(MailProtocol.origin(binding.origin)) ||
                !MailProtocol.validBearer(binding.bearer)) {
            throw new IllegalArgumentException("Invalid mail registration");
        }

        URL url = new URL(binding.origin + MailProtocol.API + action);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        try {
            // A redirect is reported as its 3xx status rather than followed, so the bearer header
            // is only sent to the checked origin.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(15_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + binding.bearer);

            if (!"snapshot".equals(action)) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty(
                        "Content-Type",
                        "application/x-www-form-urlencoded"
                );

                // A null token still produces a POST, with an empty body and a Content-Length of
                // 0.
                String body = fcmToken == null
                        ? ""
                        : "fcm_token=" + URLEncoder.encode(fcmToken, "UTF-8");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);

                // Fixing the length before opening the stream sends a Content-Length header
                // instead of chunked encoding.
                connection.setFixedLengthStreamingMode(bytes.length);

                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }

            int status = connection.getResponseCode();
            // The Retry-After header is read for every status; the result is 0 when the header is
            // absent or cannot be parsed.
            long retryAt = MailProtocol.retryAt(
                    connection.getHeaderField("Retry-After"),
                    System.currentTimeMillis()
            );

            String contentType = connection.getContentType();
            JSONObject json = null;

            // Only a 200 reply whose media type, ignoring parameters such as charset, is
            // application/json gets parsed; for example "Application/JSON; charset=utf-8" passes.
            if (status == HttpURLConnection.HTTP_OK && contentType != null &&
                    contentType.split(";", 2)[0].trim()
                            .toLowerCase(Locale.ROOT)
                            .equals("application/json")) {
                try (InputStream input = connection.getInputStream()) {
                    // Malformed or oversized JSON leaves `json` null, so `ok()` reports failure
                    // without an exception.
                    json = readJson(input);
                } catch (JSONException ignored) {
                }
            }

            return new Response(status, retryAt, json);
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject readJson(InputStream input)
            throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];

        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                break;
            }
            // Checks the limit before each write, so the buffer never grows past
            // MAX_RESPONSE_BYTES; a body of 1,048,577 bytes fails on its last chunk.
            if (output.size() + read > MailProtocol.MAX_RESPONSE_BYTES) {
                throw new JSONException("Snapshot exceeds the size limit");
            }
            output.write(buffer, 0, read);
        }

        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }

    static final class Response {
        final int status;
        final long retryAt;
        final JSONObject json;

        Response(int status, long retryAt, JSONObject json) {
            this.status = status;
            this.retryAt = retryAt;
            this.json = json;
        }

        boolean temporary() {
            // True for 429 and for any 5xx status; other failures such as 401 count as permanent.
            return status == 429 || status >= 500 && status <= 599;
        }

        boolean ok() {
            // Success needs both HTTP 200 and a JSON body whose "ok" value is the boolean true; a
            // string "true" does not count.
            return status == HttpURLConnection.HTTP_OK && json != null &&
                    Boolean.TRUE.equals(json.opt("ok"));
        }
    }
}
