/*
 * Gathers static helpers for the licence, page and update code: whole-asset reading, URL-safe
 * base64, reshaping a raw ECDSA signature into DER, undoing SHA-256 OAEP padding, opening a
 * hash-checked AES-GCM payload, building WebView responses with fixed security headers, probing
 * for hooking frameworks, and three JSON calls to a licence server. The three server methods all
 * go through call, which turns a 403 into LeaseRevokedException and any other non-2xx code into
 * IOException. readAll backs both asset and network reads. The crypto failures all surface as
 * ContentException with the reason "keystore" or "content".
 */
package nl.ixvilor.app;

import android.content.Context;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** Asset, crypto, response and API helpers shared by the licence, page and update code. */
public final class SecurityHelper {
    /** Set by start-up before anything else runs. */
    public static File cacheDir;

    /**
     * Only static members, so the class is never instantiated.
     */
    private SecurityHelper() {
    }

    /** The whole asset; a missing one throws FileNotFoundException. */
    public static byte[] readAsset(Context context, String path) throws IOException {
        // try-with-resources closes the asset stream even when reading fails part way.
        try (InputStream input = context.getAssets().open(path)) {
            return readAll(input);
        }
    }

    public static byte[] base64UrlDecode(String text) {
        // URL_SAFE makes '-' and '_' stand for '+' and '/'.
        return Base64.decode(text, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /** A 64-byte r||s signature as a DER SEQUENCE of two INTEGERs. */
    public static byte[] rawEcdsaToDer(byte[] rs) {
        // Signum 1 reads each 32-byte half as unsigned; toByteArray then gives the minimal
        // two's-complement form DER wants, e.g. a half starting 0x80 becomes 33 bytes with a
        // leading 0x00, and one starting 0x00 0x7f shrinks to 31 bytes.
        byte[] r = new BigInteger(1, Arrays.copyOfRange(rs, 0, 32)).toByteArray();
        byte[] s = new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)).toByteArray();
        // At most 2 + 33 + 2 + 33 = 70, below 128, so a single short-form length byte is enough
        // here and for each INTEGER.
        int length = 2 + r.length + 2 + s.length;
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // 0x30 is the SEQUENCE tag; 0x02 below tags each INTEGER.
        der.write(0x30);
        der.write(length);
        der.write(0x02);
        der.write(r.length);
        der.write(r, 0, r.length);
        der.write(0x02);
        der.write(s.length);
        der.write(s, 0, s.length);
        return der.toByteArray();
    }

    /** EME-OAEP decoding (RFC 8017, 7.1.2) with SHA-256 and MGF1-SHA-256. */
    public static byte[] unwrapOaep(byte[] em, byte[] label) throws ContentException {
        // hLen is the SHA-256 output size; the smallest valid block is 0x00, a 32-byte seed, a
        // 32-byte label hash and the 0x01 separator, i.e. 66 bytes.
        int hLen = 32;
        if (em.length < 2 * hLen + 2 || em[0] != 0) throw new ContentException("keystore");
        // Layout: 0x00 || maskedSeed (32 bytes) || maskedDB (the rest).
        byte[] maskedSeed = Arrays.copyOfRange(em, 1, 1 + hLen);
        byte[] maskedDb = Arrays.copyOfRange(em, 1 + hLen, em.length);
        // The seed must come first, since the mask over DB is derived from the unmasked seed.
        byte[] seed = xor(maskedSeed, mgf1(maskedDb, hLen));
        byte[] db = xor(maskedDb, mgf1(seed, maskedDb.length));
        // DB must begin with the hash of the label, so a key wrapped under a different label fails
        // here.
        if (!MessageDigest.isEqual(Hashing.sha256(label), Arrays.copyOfRange(db, 0, hLen))) {
            throw new ContentException("keystore");
        }
        // Skips the zero padding after the label hash; the next byte must be 0x01, and everything
        // after it is the message. Example: DB = lHash || 00 00 01 || M stops at i = 34 and
        // returns M from 35 on; a DB with no 0x01 reaches the end and throws.
        int i = hLen;
        while (i < db.length && db[i] == 0) i++;
        if (i == db.length || db[i] != 1) throw new ContentException("keystore");
        return Arrays.copyOfRange(db, i + 1, db.length);
    }

    /**
     * MGF1: concatenates SHA-256(seed || counter) for counter 0, 1, 2 … and truncates to length;
     * length 80 takes blocks of 32, 32 and 16 bytes.
     */
    private static byte[] mgf1(byte[] seed, int length) {
        byte[] mask = new byte[length];
        for (int counter = 0, done = 0; done < length; counter++) {
            byte[] input = Arrays.copyOf(seed, seed.length + 4);
            // Shifts 24, 16, 8, 0 write the counter as four big-endian bytes.
            for (int k = 0; k < 4; k++) input[seed.length + k] = (byte) (counter >>> (24 - 8 * k));
            byte[] block = Hashing.sha256(input);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, mask, done, n);
            done += n;
        }
        return mask;
    }

    /**
     * Output length follows a; b must be at least as long, which both mgf1 calls in unwrapOaep
     * meet by asking for exactly a's length.
     */
    private static byte[] xor(byte[] a, byte[] b) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }

    /**
     * Reads the payload, checks its hex SHA-256 and opens it: a 12-byte IV, then AES-GCM
     * ciphertext and tag, with the kid as AAD.
     */
    public static String fetchContent(AssetLoader loader, String url, String hash, String kid, byte[] key)
        throws IOException, ContentException {
        byte[] blob = loader.readAsset(url);
        // The hash is compared as an exact string before any decryption, so its case must match
        // sha256Hex; a blob of 12 bytes or fewer holds no ciphertext beyond the IV.
        if (!Hashing.sha256Hex(blob).equals(hash) || blob.length <= 12) throw new ContentException("content");
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit tag; the IV is the first 12 bytes of the blob, and doFinal checks the tag at
            // the end of the rest.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, blob, 0, 12));
            // With the kid as AAD, a payload sealed under another kid fails the tag check just
            // like a wrong key or an altered byte.
            cipher.updateAAD(kid.getBytes(StandardCharsets.UTF_8));
            return new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every cipher failure, including a key of the wrong length, is reported as "content".
            throw new ContentException("content", e);
        }
    }

    public static HashMap<String, String> buildSecurityHeaders(String mime, String cacheControl) {
        // A mutable map, so callers can add headers such as Content-Length.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", mime);
        headers.put("Cache-Control", cacheControl);
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Referrer-Policy", "no-referrer");
        return headers;
    }

    public static String textCharset(String mime) {
        // startsWith lets "text/plain; charset=…" match, but the other types must match exactly;
        // anything else gets null, so binary files carry no encoding.
        return mime.startsWith("text/") || mime.equals("application/javascript")
            || mime.equals("application/json") || mime.equals("image/svg+xml") ? "UTF-8" : null;
    }

    public static WebResourceResponse plainTextResponse(int status, String reason, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        HashMap<String, String> headers = buildSecurityHeaders("text/plain; charset=UTF-8", "no-store");
        // The length is in UTF-8 bytes, not characters.
        headers.put("Content-Length", Integer.toString(body.length));
        return new WebResourceResponse("text/plain", "UTF-8", status, reason, headers,
            new ByteArrayInputStream(body));
    }

    /** True when the Xposed bridge loads or the process maps name a hooking framework. */
    public static boolean detectInstrumentation() {
        try {
            // Any Throwable from the lookup means the class is absent, and the maps file is tried
            // next.
            ClassLoader.getSystemClassLoader().loadClass("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (Throwable ignored) {
        }
        try {
            // Lower-cased so the names match in any case; a failure to read the maps counts as no
            // instrumentation.
            String maps = new String(Files.readAllBytes(Paths.get("/proc/self/maps")), StandardCharsets.UTF_8)
                .toLowerCase(Locale.ROOT);
            return maps.contains("frida") || maps.contains("xposed") || maps.contains("substrate");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** The server's clock in milliseconds. */
    public static long fetchServerTime(String base) throws Exception {
        // getLong throws when "now" is missing, so a reply without it fails the call.
        return new JSONObject(call("GET", base + "/v2/time", null)).getLong("now");
    }

    /** The lease JSON for a licence; the server's refusal (403) is LeaseRevokedException. */
    public static String requestLease(String base, String license, String device, String spki) throws Exception {
        JSONObject deviceRequest = new JSONObject();
        deviceRequest.put("v", 2);
        deviceRequest.put("app", "ixvilor");
        deviceRequest.put("device", device);
        deviceRequest.put("spki", spki);
        JSONObject request = new JSONObject();
        // The licence text must parse as a JSON object; it is nested as an object, not sent as a
        // string.
        request.put("license", new JSONObject(license));
        request.put("device", deviceRequest);
        return call("POST", base + "/v2/lease", request.toString());
    }

    /** Release info: versionCode, forcedVersion, versionName, url, sha256 and size. */
    public static AppState checkForUpdate(String base) throws Exception {
        JSONObject release = new JSONObject(call("GET", base + "/v2/update", null));
        AppState state = new AppState();
        // Missing numeric fields read as 0 and missing strings as "".
        state.versionCode = release.optInt("versionCode");
        state.forcedVersion = release.optInt("forcedVersion");
        state.versionName = release.optString("versionName", "");
        state.url = release.optString("url", "");
        state.sha256 = release.optString("sha256", "");
        state.size = release.optLong("size");
        return state;
    }

    private static String call(String method, String url, String body) throws IOException, LeaseRevokedException {
        // The cast only holds for https URLs; an http base throws ClassCastException here.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length mode streams the body without buffering it and sets Content-Length.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }
        try {
            // getResponseCode sends the request; 403 is checked before the general range test so a
            // refusal is never reported as plain "http 403".
            int code = connection.getResponseCode();
            if (code == 403) throw new LeaseRevokedException("refused");
            if (code < 200 || code >= 300) throw new IOException("http " + code);
            try (InputStream input = connection.getInputStream()) {
                return new String(readAll(input), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on success and on every exception thrown inside the try.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        // Reads 16 KiB at a time until end of stream; an empty stream yields an empty array.
        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
        return output.toByteArray();
    }
}
