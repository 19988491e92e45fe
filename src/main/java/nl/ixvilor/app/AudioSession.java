/*
 * Gets a short-lived audio session token from the HTTPS API through a challenge and proof
 * exchange, and reuses it until it nears expiry. fetchSession builds a request from the license
 * JSON and device identity, attaches a stored or freshly requested lease, and posts it for a
 * challenge. It then unwraps the encrypted challenge with the device key from SecureStorage and
 * posts the proof back for a token. Token and expiry are kept on the instance, and because the
 * method is synchronized, concurrent callers run the exchange one at a time.
 */
package nl.ixvilor.app;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/** Obtains and caches short-lived audio session tokens from the API. */
public final class AudioSession {
    /**
     * Margin in milliseconds: a cached token is reused only while it has more than ten seconds
     * left.
     */
    private static final long SKEW = 10_000;
    public static final byte[] AUDIO_CONTEXT = "ixvilor-audio-v1".getBytes(StandardCharsets.UTF_8);

    public final LeaseManager licenses;
    public final SecureStorage keyStore;
    public final String origin;
    public final String host;
    public String token;
    public long expiry;

    public AudioSession(String apiBase, LeaseManager licenses, SecureStorage keyStore) {
        this.licenses = licenses;
        this.keyStore = keyStore;
        // origin and host stay null when apiBase is malformed or not https.
        String perimeter = null;
        String apiHost = null;
        try {
            URL api = new URL(apiBase);
            if ("https".equalsIgnoreCase(api.getProtocol())) {
                apiHost = api.getHost();
                // The port is added only when the URL names one explicitly; getPort returns -1
                // otherwise.
                perimeter = api.getProtocol() + "://" + api.getHost()
                    + (api.getPort() == -1 ? "" : ":" + api.getPort());
            }
        } catch (Exception ignored) { }
        origin = perimeter;
        host = apiHost;
    }

    /** Builds a plain-text error response with the given status. */
    public static WebResourceResponse unavailableResponse(int status) {
        byte[] message = "audio unavailable".getBytes(StandardCharsets.UTF_8);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/plain; charset=UTF-8");
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Length", Integer.toString(message.length));
        headers.put("Access-Control-Allow-Origin", "*");
        // Only 401 and 404 get their standard reason phrases; any other status, such as 500, is
        // sent with Error.
        String reason = status == 401 ? "Unauthorized" : status == 404 ? "Not Found" : "Error";
        return new WebResourceResponse("text/plain", "UTF-8", status, reason, headers,
            new ByteArrayInputStream(message));
    }

    public synchronized String fetchSession(String license, String device, String spki)
        throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException, UnrecoverableKeyException, ContentException, JSONException {
        long now = System.currentTimeMillis();
        if (token != null && expiry > now + SKEW) return token;

        JSONObject request = new JSONObject();
        request.put("license", new JSONObject(license));
        JSONObject deviceRequest = new JSONObject();
        deviceRequest.put("v", 2);
        deviceRequest.put("app", "ixvilor");
        deviceRequest.put("device", device);
        deviceRequest.put("spki", spki);
        request.put("device", deviceRequest);
        String lease;
        // The lease is read under the LeaseManager monitor, the same one JsBridge takes for its
        // license checks.
        synchronized (licenses) { lease = licenses.storage.readSecureString("lease"); }
        if (lease == null || lease.isEmpty()) {
            try {
                // Any failure while requesting or applying a first lease is swallowed, and the
                // request then goes out without a lease field.
                lease = SecurityHelper.requestLease(origin, license, device, spki);
                licenses.applyLicense(lease);
            } catch (Throwable ignored) { }
        }
        if (lease != null && !lease.isEmpty()) request.put("lease", new JSONObject(lease));

        JSONObject challenge;
        try {
            challenge = new JSONObject(post(origin + "/v2/audio/challenge", request.toString()));
        } catch (IOException retry) {
            try {
                lease = SecurityHelper.requestLease(origin, license, device, spki);
                licenses.applyLicense(lease);
                request.put("lease", new JSONObject(lease));
                challenge = new JSONObject(post(origin + "/v2/audio/challenge", request.toString()));
            } catch (Exception ignored) { throw retry; }
        }
        String id = challenge.getString("id");
        // The encrypted challenge is decoded from Base64url and passed to rsaUnwrap together with
        // the AUDIO_CONTEXT label.
        byte[] proofBytes = keyStore.rsaUnwrap(
            SecurityHelper.base64UrlDecode(challenge.getString("encrypted")), AUDIO_CONTEXT);
        String proof;
        try {
            proof = new String(proofBytes, StandardCharsets.UTF_8);
        } finally {
            // The raw proof bytes are zeroed once copied into the String, even if building the
            // String throws.
            Arrays.fill(proofBytes, (byte) 0);
        }

        JSONObject proofRequest = new JSONObject();
        proofRequest.put("id", id);
        proofRequest.put("proof", proof);
        JSONObject session = new JSONObject(post(origin + "/v2/audio/session", proofRequest.toString()));
        token = session.getString("token");
        // Expiry is capped at five minutes from the start of the call and defaults to that when
        // exp is absent; for example, an exp ten minutes ahead is cut to now plus 300000.
        expiry = Math.min(session.optLong("exp", now + 300_000), now + 300_000);
        return token;
    }

    /** POSTs a JSON body to the given HTTPS URL and returns the response body. */
    public static String post(String url, String body) throws IOException {
        HttpsURLConnection connection =
            (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Fixed-length streaming sends the body with a known Content-Length instead of buffering
        // or chunking it.
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(bytes);
        }

        int code = connection.getResponseCode();
        // For non-2xx codes the error stream is still drained, then the body is dropped and an
        // IOException carrying the status code is thrown.
        InputStream stream = code < 200 || code >= 300
            ? connection.getErrorStream() : connection.getInputStream();
        String text;
        if (stream == null) text = "";
        else {
            try (ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                 InputStream source = stream) {
                byte[] buffered = new byte[16_384];
                for (int read; (read = source.read(buffered)) != -1;) {
                    buffer.write(buffered, 0, read);
                }
                text = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        connection.disconnect();
        if (code < 200 || code >= 300) throw new IOException("audio http " + code);
        return text;
    }
}
