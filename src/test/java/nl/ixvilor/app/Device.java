/*
 * Test helper that builds MainActivity under Robolectric and replays the start-up steps that
 * follow the launch checks, then supplies licences signed by a key the test generates.
 * behindChecks sets up the views, web view and preferences; started adds the init work and drains
 * the main looper. licensedBridge must run after one of them, since it reads the activity's device
 * keys and web view. licence builds the payload, OAEP-wraps the content key to the device key and
 * signs it; fetch, body, idle and await drive requests and the looper.
 */
package nl.ixvilor.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import nl.ixvilor.stubs.AndroidKeyStoreStandIn;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Test helper: a device behind the release checks, and licences signed by a key the test makes. */
final class Device {
    /** The content key of www/content.rk2; a licence still needs the config key's signature. */
    static final byte[] CONTENT_KEY = HexFormat.of().parseHex("48440e0c88a6af6707c0c517d1a3e70f81db53f8e99a41dd4b24dd43d7a49012");
    static final String KID = "ixv-2026-1";
    static final long DAY = 86_400_000L;

    private Device() {
    }

    /** The launcher starts MainActivity; the test goes on where onCreate goes on after the checks. */
    static MainActivity behindChecks() throws Exception {
        // Runs before the activity is created, so everything the activity builds during create
        // sees it.
        AndroidKeyStoreStandIn.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        // create() leaves a dialog up; dismissing it and clearing fatalShown lets the test go on
        // as if the checks had passed, and makes later dialogs the latest one.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        a.fatalShown = false;
        WebView.setWebContentsDebuggingEnabled(false);
        a.root = new FrameLayout(a);
        a.webView = new WebView(a);
        // setupWebView is private, so it is reached by reflection, after webView has been
        // assigned.
        Method setup = MainActivity.class.getDeclaredMethod("setupWebView");
        setup.setAccessible(true);
        setup.invoke(a);
        a.loadingView = new TextView(a);
        a.loadingView.setText(R.string.loading);
        // -1 is MATCH_PARENT; the loading view is added second so it lies over the web view.
        a.root.addView(a.webView, new FrameLayout.LayoutParams(-1, -1));
        a.root.addView(a.loadingView, new FrameLayout.LayoutParams(-1, -1));
        a.setContentView(a.root);
        a.root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        a.root.requestApplyInsets();
        a.prefs = a.getSharedPreferences("rk_update", MainActivity.MODE_PRIVATE);
        a.checkForcedUpdate();
        return a;
    }

    /** behindChecks, then the "rk-init" thread's work. */
    static MainActivity started() throws Exception {
        MainActivity a = behindChecks();
        // The init work runs synchronously on the test thread; idle then runs whatever it posted
        // to the main looper.
        new DelayedTask(a, 6).run();
        idle();
        return a;
    }

    /** Wires a LeaseManager around the test's own config key, as LeaseTask mode 1 does. */
    static JsBridge licensedBridge(MainActivity a, KeyPair signer, String api) throws Exception {
        AppConfig shipped = AppConfig.load(a);
        // Keeps the shipped payload hash so the bundled page still passes its check, but swaps in
        // the test's public key, so only licences from signer verify.
        AppConfig config = new AppConfig(KID, api, shipped.payloadHash, signer.getPublic(), "", "", new HashMap());
        LeaseManager manager = new LeaseManager(config, a.deviceKeys, new SecureStorage(a, 2), new AssetLoader(a), new FloorKeyStore());
        // The task runs synchronously; afterwards the RKAndroid interface on the web view is the
        // one the task left there, which the cast reads back.
        new LeaseTask(a, a.deviceKeys, manager, new AudioSession(api, manager, a.deviceKeys), new SecureStorage(a, 1)).run();
        return (JsBridge) shadowOf(a.webView).getJavascriptInterface("RKAndroid");
    }

    static KeyPair signer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A 256-bit EC key pair.
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A licence as the maker issues it: the payload signed (raw r||s), the content key sealed to the device. */
    static String licence(KeyPair signer, String kid, String device, PublicKey deviceKey, long iat, long exp) throws Exception {
        // SHA-256 OAEP with MGF1-SHA-256 and the label "ixvilor-v2|" + kid, the same scheme
        // unwrapOaep undoes, so a different kid gives a label whose hash no longer matches; the
        // provider is named to pin which OAEP implementation is used.
        Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "SunJCE");
        oaep.init(Cipher.ENCRYPT_MODE, deviceKey, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            new PSource.PSpecified(("ixvilor-v2|" + kid).getBytes(StandardCharsets.UTF_8))));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // data is the base64url form of the payload JSON; the signature below covers these base64
        // characters, not the decoded JSON.
        String data = b64.encodeToString(new JSONObject().put("v", 2).put("app", "ixvilor").put("kid", kid)
            .put("device", device).put("iat", iat).put("exp", exp).put("licenseId", "LIC-0001").put("ckid", "")
            .put("wrapped", b64.encodeToString(oaep.doFinal(CONTENT_KEY))).toString().getBytes(StandardCharsets.UTF_8));
        // P1363 output is the raw 64-byte r||s form that rawEcdsaToDer accepts.
        Signature sign = Signature.getInstance("SHA256withECDSAinP1363Format");
        sign.initSign(signer.getPrivate());
        sign.update(data.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("v", 2).put("data", data).put("sig", b64.encodeToString(sign.sign())).toString();
    }

    /** A licence for this device, valid from now for 30 days. */
    static String licence(MainActivity a, KeyPair signer) throws Exception {
        long now = System.currentTimeMillis();
        // Valid from now for 30 days, bound to this device's fingerprint and sealed to its public
        // key.
        return licence(signer, KID, a.deviceKeys.getPublicKeyFingerprint(), a.deviceKeys.getDeviceKeyPair().getPublic(), now, now + 30 * DAY);
    }

    static WebResourceResponse fetch(MainActivity a, String url, String method, Map<String, String> headers) {
        // A fresh client each call; headers may be null, as several tests pass.
        return new AppWebViewClient(a).shouldInterceptRequest(a.webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        });
    }

    static String body(WebResourceResponse response) throws Exception {
        // Drains the response stream, so each response body can be read only once.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a background job has handed its result back. */
    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds, idling the looper between;
        // the assert fails if the job never finished, and the last idle runs anything posted after
        // it did.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
        idle();
    }
}
