/*
 * Robolectric tests that drive MainActivity through the Device helper and check, as observed from
 * outside, its start-up, asset serving, licence activation and error codes, stored session
 * handling, the licensed page, the device-request export, the audio cache and the clock guard.
 * Each test builds its own activity with Device.started or behindChecks, and most swap in a bridge
 * whose config trusts a freshly made EC key, so only licences from that key verify. Requests go
 * through Device.fetch against the WebView asset origin, and bridge answers are read as JSON with
 * ok or err fields.
 */
package nl.ixvilor.app;

import static nl.ixvilor.app.Device.DAY;
import static nl.ixvilor.app.Device.KID;
import static nl.ixvilor.app.Device.body;
import static nl.ixvilor.app.Device.fetch;
import static nl.ixvilor.app.Device.licence;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up wiring, bundled files, the licence and its clock guard. */
@RunWith(RobolectricTestRunner.class)
public final class LicenceTest {
    /**
     * The WebView asset origin that every page request is made against.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net";

    @Test
    public void startUpWiresTheGateAndHidesLoadingAfterTheTimeout() throws Exception {
        MainActivity a = Device.started();
        assertNotNull(shadowOf(a.webView).getJavascriptInterface("RKAndroid"));
        assertEquals(ASSETS + "/gate.html", shadowOf(a.webView).getLastLoadedUrl());
        assertEquals("https://media-api.example", a.serverUrl);
        assertNotNull(a.leaseManager);
        assertEquals(View.VISIBLE, a.loadingView.getVisibility());
        // Advancing the main looper by 3.5 s runs the delayed hide, so its delay is no longer than
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(View.GONE, a.loadingView.getVisibility());
    }

    @Test
    public void startUpWithoutAKeystoreAsksForAReinstall() throws Exception {
        MainActivity a = Device.behindChecks();
        // Removed after the launch-check replay but before the init work, so only the init work
        // finds the provider missing.
        Security.removeProvider("AndroidKeyStore");
        new DelayedTask(a, 6).run();
        Device.idle();
        assertEquals("Initialization failed. Please reinstall the app.",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void bundledFilesAreServedWithTypesRangesAndRefusals() throws Exception {
        MainActivity a = Device.started();
        // The root path serves the gate page, with the headers from buildSecurityHeaders.
        WebResourceResponse gate = fetch(a, ASSETS + "/", "GET", null);
        assertEquals(200, gate.getStatusCode());
        assertEquals("text/html", gate.getMimeType());
        assertEquals("no-store", gate.getResponseHeaders().get("Cache-Control"));
        assertEquals("nosniff", gate.getResponseHeaders().get("X-Content-Type-Options"));
        String html = body(gate);
        assertTrue(html.contains("bridge.saveDeviceRequest()"));

        WebResourceResponse rk2 = fetch(a, ASSETS + "/content.rk2", "GET", null);
        assertEquals("application/octet-stream", rk2.getMimeType());
        // A non-text type gets no encoding, following textCharset.
        assertNull(rk2.getEncoding());

        // Ranges are inclusive: bytes=5-14 is 10 bytes, matching substring(5, 15); the total in
        // Content-Range equals the character count because the page text is compared as
        // single-byte characters.
        WebResourceResponse part = fetch(a, ASSETS + "/gate.html", "GET", Collections.singletonMap("Range", "bytes=5-14"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 5-14/" + html.length(), part.getResponseHeaders().get("Content-Range"));
        assertEquals(html.substring(5, 15), body(part));
        // A suffix range, bytes=-8, returns the last 8 bytes; a start past the end is answered
        // with the full page and 200, not an error.
        WebResourceResponse tail = fetch(a, ASSETS + "/gate.html", "GET", Collections.singletonMap("Range", "bytes=-8"));
        assertEquals(html.substring(html.length() - 8), body(tail));
        assertEquals(200, fetch(a, ASSETS + "/gate.html", "GET", Collections.singletonMap("Range", "bytes=99999-")).getStatusCode());

        // A path that climbs out with ".." gets the same 404 as a file that doesn't exist.
        assertEquals(404, fetch(a, ASSETS + "/../config.json", "GET", null).getStatusCode());
        assertEquals(404, fetch(a, ASSETS + "/missing.js", "GET", null).getStatusCode());
    }

    @Test
    public void activationDecryptsThePageAndIssuesALocalLease() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        JSONObject result = new JSONObject(bridge.activate(licence(a, signer)));
        // The result text is the assert message, so a failure shows the err code.
        assertTrue(result.toString(), result.getBoolean("ok"));
        assertEquals(a.deviceKeys.getPublicKeyFingerprint(), result.getString("dev"));
        // Above 29 days because the licence runs 30 days from now; the stored local lease, by
        // contrast, reaches at most 7 days ahead.
        assertTrue(result.getLong("exp") > System.currentTimeMillis() + 29 * DAY);
        assertTrue(a.leaseManager.sessionToken.contains("const TTS_DIR"));
        JSONObject lease = new JSONObject(a.leaseManager.storage.readSecureString("lease"));
        assertTrue(lease.getBoolean("local"));
        assertTrue(lease.getLong("exp") <= System.currentTimeMillis() + 7 * DAY);
    }

    @Test
    public void activationRefusalsEachAnswerTheirError() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        // The shipped bridge trusts the shipped config key, so a licence from the test key fails
        // with "signature".
        String shippedAnswer = ((JsBridge) shadowOf(a.webView).getJavascriptInterface("RKAndroid")).activate(licence(a, signer));
        assertEquals("signature", new JSONObject(shippedAnswer).getString("err"));

        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        String device = a.deviceKeys.getPublicKeyFingerprint();
        PublicKey key = a.deviceKeys.getDeviceKeyPair().getPublic();
        long now = System.currentTimeMillis();
        // Each licence differs from a valid one in a single field: a foreign signer, another
        // device id, another kid, an expiry already past, an issue time a day ahead, or a
        // three-year span.
        assertEquals("signature", err(bridge, licence(Device.signer(), KID, device, key, now, now + DAY)));
        assertEquals("device", err(bridge, licence(signer, KID, "another-device", key, now, now + DAY)));
        assertEquals("device", err(bridge, licence(signer, "other-kid", device, key, now, now + DAY)));
        assertEquals("expiry", err(bridge, licence(signer, KID, device, key, now - 2 * DAY, now - DAY)));
        assertEquals("clock", err(bridge, licence(signer, KID, device, key, now + DAY, now + 2 * DAY)));
        assertEquals("format", err(bridge, licence(signer, KID, device, key, now, now + 3 * 365 * DAY)));
        assertEquals("format", err(bridge, "{\"v\":1}"));
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(3072);
        // Sealed to an unrelated RSA key, so unwrapping the content key with the device key fails
        // as "keystore".
        assertEquals("keystore", err(bridge, licence(signer, KID, device, rsa.generateKeyPair().getPublic(), now, now + DAY)));
        // A config whose payload hash is "00" makes the bundled payload fail its hash check, so a
        // good licence ends in "content".
        LeaseManager tampered = new LeaseManager(new AppConfig(KID, "https://media-api.example", "00", signer.getPublic(), "", "", new HashMap()),
            a.deviceKeys, a.leaseManager.storage, new AssetLoader(a), null);
        assertEquals("content", tampered.verifyLicense(licence(signer, KID, device, key, now, now + DAY), false).error);
        // A last-seen time a day ahead makes the current clock look set back, so even a fresh
        // licence is refused with "clock".
        a.leaseManager.storage.recordLastSeen(now + DAY);
        assertEquals("clock", err(bridge, licence(signer, KID, device, key, now, now + DAY)));
    }

    @Test
    public void storedLicenceUnlocksLocksAndReportsItsSession() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        // With nothing stored, autoUnlock reports "none" and getLicense returns "".
        assertEquals("none", new JSONObject(bridge.autoUnlock()).getString("err"));
        assertEquals("", bridge.getLicense());
        String licence = licence(a, signer);
        bridge.activate(licence);
        assertEquals(licence, bridge.getLicense());
        assertFalse(a.leaseManager.storage.readSecureString("license") == null);
        // The licence is stored, but the raw preferences value doesn't contain the licence id, so
        // it isn't kept as plain text.
        assertFalse(((SharedPreferences) a.leaseManager.storage.store).getString("license", "").contains("LIC-0001"));

        // lock ends the session; autoUnlock then restores it from the stored licence, with time
        // left positive and no greater than the expiry.
        bridge.lock();
        assertEquals("none", new JSONObject(bridge.sessionState()).getString("err"));
        assertTrue(new JSONObject(bridge.autoUnlock()).getBoolean("ok"));
        JSONObject state = new JSONObject(bridge.sessionState());
        assertTrue(state.getBoolean("ok"));
        assertTrue(state.getLong("left") > 0 && state.getLong("left") <= state.getLong("exp"));
        assertEquals(a.deviceKeys.getPublicKeyFingerprint(), state.getString("dev"));

        // Without the lease the session reports "lease"; after reset, autoUnlock fails the same
        // way.
        a.leaseManager.clearLease();
        assertEquals("lease", new JSONObject(bridge.sessionState()).getString("err"));
        a.leaseManager.reset();
        assertEquals("lease", new JSONObject(bridge.autoUnlock()).getString("err"));
    }

    @Test
    public void licensedPageCarriesTheLicenceMarksAndComesFromTheCache() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        // Before activation the page request is refused with 403.
        WebResourceResponse refused = fetch(a, ASSETS + "/__content__", "GET", null);
        assertEquals(403, refused.getStatusCode());
        bridge.activate(licence(a, signer));
        WebResourceResponse page = fetch(a, ASSETS + "/__content__", "GET", null);
        assertEquals(200, page.getStatusCode());
        String html = body(page);
        String id = a.leaseManager.fingerprint();
        // The page carries the licence fingerprint in a meta tag, the protect style after <head>,
        // a mark built from the first 12 characters of the fingerprint before the protect script,
        // the audio button before the decrypted script text, and the protect script before
        // </body>.
        assertTrue(html.contains("<meta name=\"rk-license\" content=\"" + id + "\">"));
        assertTrue(html.indexOf("<style id=\"rk-protect\">") > html.indexOf("<head>"));
        assertTrue(html.contains(">RK-" + id.substring(0, 12) + "</div><script id=\"rk-protect-js\">"));
        assertTrue(html.indexOf("rk-audio-btn") < html.indexOf("const TTS_DIR"));
        assertTrue(html.indexOf("rk-protect-js") < html.indexOf("</body>"));
        assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("https://media-api.example"));

        // Once lastResponse is set the page is served from it, not decrypted again.
        a.leaseManager.lastResponse = "from memory";
        assertEquals("from memory", body(fetch(a, ASSETS + "/__content__", "GET", null)));
    }

    @Test
    public void deviceRequestIsSavedThroughThePickerOrShared() throws Exception {
        MainActivity a = Device.started();
        JsBridge bridge = (JsBridge) shadowOf(a.webView).getJavascriptInterface("RKAndroid");
        JSONObject device = new JSONObject(bridge.getDevice());
        assertEquals(a.deviceKeys.getPublicKeyFingerprint(), device.getString("id"));
        // spki is the base64url form of the device public key's encoded bytes.
        assertArrayEquals(a.deviceKeys.getDeviceKeyPair().getPublic().getEncoded(), Base64.getUrlDecoder().decode(device.getString("spki")));

        assertTrue(new JSONObject(bridge.saveDeviceRequest()).getBoolean("ok"));
        Device.idle();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri target = Uri.parse("content://documents/request.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(target, written);
        // Request code 1001 is the picker result; the request JSON is written to the chosen
        // document, the page callback is run and pendingRequest is cleared.
        a.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(target));
        JSONObject saved = new JSONObject(written.toString("UTF-8"));
        assertEquals(device.getString("spki"), saved.getString("spki"));
        assertEquals("ixvilor", saved.getString("app"));
        assertEquals("window.RKAndroidOnRequestSaved&&window.RKAndroidOnRequestSaved()", shadowOf(a.webView).getLastEvaluatedJavascript());
        assertNull(a.pendingRequest);

        // With activity checks on, only intents with a registered resolver start; only the chooser
        // is registered, so the second save goes out as shared text holding the same JSON.
        shadowOf(a.getApplication()).checkActivities(true);
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "Chooser";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        bridge.saveDeviceRequest();
        Device.idle();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(saved.toString(), new JSONObject(text.getStringExtra(Intent.EXTRA_TEXT)).toString());
        assertNull(a.pendingRequest);
    }

    @Test
    public void audioCacheKeepsBytesEncryptedOnlyWithALicence() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        String clip = Base64.getEncoder().encodeToString("plain audio bytes".getBytes("UTF-8"));
        // Before activation the cache refuses to store.
        assertFalse(new JSONObject(bridge.audioCachePut("https://media-api.example/a/1.mp3", clip)).getBoolean("ok"));
        bridge.activate(licence(a, signer));
        assertTrue(new JSONObject(bridge.audioCachePut("https://media-api.example/a/1.mp3", clip)).getBoolean("ok"));
        JSONObject hit = new JSONObject(bridge.audioCacheMatch("https://media-api.example/a/1.mp3"));
        assertEquals(clip, hit.getString("data"));
        File[] files = new File(a.getFilesDir(), "rk-audio-cache").listFiles();
        assertEquals(1, files.length);
        // ISO-8859-1 maps each byte to one character, so the search runs over the raw file bytes.
        assertFalse(new String(Files.readAllBytes(files[0].toPath()), "ISO-8859-1").contains("plain audio"));
        assertFalse(new JSONObject(bridge.audioCacheMatch("https://media-api.example/a/2.mp3")).getBoolean("found"));

        // A file overwritten with 40 zero bytes reads as a miss, not an error.
        Files.write(files[0].toPath(), new byte[40]);
        assertFalse(new JSONObject(bridge.audioCacheMatch("https://media-api.example/a/1.mp3")).getBoolean("found"));
        assertTrue(new JSONObject(bridge.audioCacheClear()).getBoolean("ok"));
        assertEquals(0, new File(a.getFilesDir(), "rk-audio-cache").listFiles().length);
    }

    @Test
    public void clockSetBackPastLastSeenIsRefusedAndTheFloorOnlyRises() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, "https://media-api.example");
        bridge.activate(licence(a, signer));
        LeaseManager manager = a.leaseManager;
        assertTrue(manager.getStatus().ok);
        long now = System.currentTimeMillis();
        // A last-seen time 10 minutes ahead is enough for getStatus to report "clock".
        manager.storage.recordLastSeen(now + 10 * 60_000L);
        assertEquals("clock", manager.getStatus().error);

        manager.floor.raiseFloor(now + 3 * DAY);
        long floor = manager.floor.floorMillis;
        // A lower value leaves the floor unchanged, and a new FloorKeyStore reads the same floor
        // back.
        manager.floor.raiseFloor(now);
        assertEquals(floor, manager.floor.floorMillis);
        assertEquals(floor, new FloorKeyStore().floorMillis);
        // lastSeenTime never falls below the floor.
        assertTrue(manager.lastSeenTime() >= floor);
    }

    private static String err(JsBridge bridge, String licence) throws Exception {
        // getString throws when "err" is absent, so an activation that succeeds fails the test
        // here.
        return new JSONObject(bridge.activate(licence)).getString("err");
    }
}
