/*
 * Exposes license, device, audio cache and host UI operations to page script as JavaScript
 * interface methods that return JSON strings. License calls go to the shared LeaseManager, device
 * identity comes from the deviceKeys SecureStorage, and cached audio goes through the audioCache
 * SecureStorage only while the license status is ok. Work that touches views or starts activities
 * is wrapped in a Runnable and posted to the activity's UI thread, and failures are turned into
 * small fixed JSON error objects rather than exceptions.
 */
package nl.ixvilor.app;

import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Page script calls these methods off the UI thread. View work is therefore posted to the UI
 * thread, and license checks lock on the LeaseManager instance.
 */
public final class JsBridge {
    public final MainActivity activity;
    public final LeaseManager licenses;
    public final SecureStorage deviceKeys;
    public final SecureStorage audioCache;

    public JsBridge(MainActivity activity, LeaseManager licenses, SecureStorage deviceKeys,
        SecureStorage audioCache) {
        this.activity = activity;
        this.licenses = licenses;
        this.deviceKeys = deviceKeys;
        this.audioCache = audioCache;
    }

    @JavascriptInterface
    public String activate(String license) {
        // activate and applyLicense both verify the given text with the second argument false,
        // while autoUnlock passes true for the stored copy.
        synchronized (licenses) { return toJson(licenses.verifyLicense(license, false)); }
    }

    @JavascriptInterface
    public String autoUnlock() {
        synchronized (licenses) {
            String stored = licenses.storage.readSecureString("license");
            // With no stored license the result is a failure with error none, which toJson renders
            // as ok false with err none.
            return toJson(stored == null ? new LicenseResult(false, 0L, null, null, "none")
                : licenses.verifyLicense(stored, true));
        }
    }

    @JavascriptInterface
    public String applyLicense(String license) {
        synchronized (licenses) { return toJson(licenses.verifyLicense(license, false)); }
    }

    @JavascriptInterface
    public void lock() {
        licenses.reset();
    }

    @JavascriptInterface
    public String sessionState() {
        // Reads the current status and copies only the non-null device and error fields into the
        // reply.
        LicenseStatus status = licenses.getStatus();
        try {
            JSONObject result = new JSONObject();
            result.put("ok", status.ok);
            result.put("exp", status.expiry);
            result.put("left", status.left);
            if (status.device != null) result.put("dev", status.device);
            if (status.error != null) result.put("err", status.error);
            return result.toString();
        } catch (Exception ignored) {
            return "{\"ok\":false,\"err\":\"unknown\"}";
        }
    }

    @JavascriptInterface
    public String getLicense() {
        try { String stored = licenses.storedLicense(); return stored == null ? "" : stored; }
        catch (Exception ignored) { return ""; }
    }

    @JavascriptInterface
    public String getDevice() {
        try {
            JSONObject result = new JSONObject();
            // id is the public key fingerprint and spki its Base64 encoding; any keystore failure
            // yields an error of keystore.
            result.put("id", deviceKeys.getPublicKeyFingerprint());
            result.put("spki", deviceKeys.getPublicKeyBase64());
            return result.toString();
        } catch (Exception ignored) {
            return "{\"error\":\"keystore\"}";
        }
    }

    @JavascriptInterface
    public String saveDeviceRequest() {
        try {
            JSONObject request = new JSONObject();
            request.put("v", 2);
            request.put("app", "ixvilor");
            request.put("device", deviceKeys.getPublicKeyFingerprint());
            request.put("spki", deviceKeys.getPublicKeyBase64());
            // The same version 2 device request that AudioSession sends is handed to an
            // UpdateCheckTask on the UI thread; ok true only means it was queued.
            activity.runOnUiThread(new UpdateCheckTask(activity, request.toString(), 1));
            return "{\"ok\":true}";
        } catch (Exception ignored) {
            return "{\"ok\":false,\"err\":\"keystore\"}";
        }
    }

    @JavascriptInterface
    public String version() {
        return "1.0.56";
    }

    @JavascriptInterface
    public String audioCacheMatch(String key) {
        try {
            // Cache reads and writes are refused while the license status is not ok; any failure,
            // including a bad key, reads as not found.
            if (audioCache == null || !licenses.getStatus().ok) return "{\"found\":false}";
            byte[] data = audioCache.readAudio(key);
            if (data == null) return "{\"found\":false}";
            JSONObject result = new JSONObject();
            result.put("found", true);
            // Audio bytes cross to script as single-line Base64, while audioCachePut accepts
            // anything the default Base64 decoder takes.
            result.put("data", Base64.encodeToString(data, Base64.NO_WRAP));
            return result.toString();
        } catch (Exception ignored) {
            return "{\"found\":false}";
        }
    }

    @JavascriptInterface
    public String audioCachePut(String key, String data) {
        try {
            if (audioCache == null || !licenses.getStatus().ok) return "{\"ok\":false}";
            audioCache.writeAudio(key, Base64.decode(data, Base64.DEFAULT));
            return "{\"ok\":true}";
        } catch (Exception ignored) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public String audioCacheClear() {
        try {
            if (audioCache != null) {
                synchronized (audioCache) {
                    // Delete every plain file in the cache directory.
                    File[] files = ((File) audioCache.store).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile()) file.delete();
                        }
                    }
                }
            }
            return "{\"ok\":true}";
        } catch (Exception ignored) {
            return "{\"ok\":false}";
        }
    }

    @JavascriptInterface
    public void contentReady() {
        // contentReady and exitApp post a DelayedTask with codes 3 and 8; both return before the
        // task runs.
        activity.runOnUiThread(new DelayedTask(activity, 3));
    }

    @JavascriptInterface
    public void openExternal(String url) {
        if (url == null || url.trim().isEmpty()) return;
        // Blank URLs are dropped; others are trimmed and opened through UiAction mode 0.
        activity.runOnUiThread(new UiAction(this, url.trim(), 0));
    }

    /** Persists the language choice and updates the host chrome to match. */
    @JavascriptInterface
    public void setLang(String lang) {
        if (lang == null || activity.prefs == null) return;
        // Lowercasing with the root locale turns, for example, EN into en regardless of device
        // locale before the support check.
        String code = lang.trim().toLowerCase(Locale.ROOT);
        if (!MainActivity.isSupportedLanguage(code)) return;   // ignore unknown codes
        activity.prefs.edit().putString("lang", code).apply();
        // The choice is saved even before the UI is ready, but the chrome text is only refreshed
        // once the overlay is shown, on the UI thread. The update line changes only when a
        // non-empty version name exists.
        activity.runOnUiThread(() -> {
            if (activity.overlayShown) {   // refresh the platform chrome for the new language
                // Indexes 0, 2, 3, 7 and 9 of updateStrings fill the title, message, primary
                // button, secondary button and hint label.
                String[] text = activity.updateStrings();
                if (activity.overlayTitle != null) activity.overlayTitle.setText(text[0]);
                if (activity.overlayMessage != null) activity.overlayMessage.setText(text[2]);
                if (activity.overlayHint != null && activity.updateInfo != null
                    && activity.updateInfo.versionName != null && !activity.updateInfo.versionName.isEmpty()) {
                    activity.overlayHint.setText(text[9] + ": " + activity.updateInfo.versionName);
                }
                if (activity.primaryButton != null) activity.primaryButton.setText(text[3]);
                if (activity.secondaryButton != null) activity.secondaryButton.setText(text[7]);
            }
        });
    }

    @JavascriptInterface
    public void shareText(String text) {
        // A null share text is sent as an empty string so UiAction always has a value.
        activity.runOnUiThread(new UiAction(this, text == null ? "" : text, 1));
    }

    @JavascriptInterface
    public void exitApp() {
        activity.runOnUiThread(new DelayedTask(activity, 8));
    }

    public static String toJson(LicenseResult result) {
        // Successful results carry exp plus optional dev and license; failures carry only err,
        // defaulting to unknown.
        boolean ok = result.ok;
        try {
            JSONObject object = new JSONObject();
            object.put("ok", ok);
            if (ok) {
                object.put("exp", result.expiry);
                if (result.device != null) object.put("dev", result.device);
                if (result.license != null) object.put("license", result.license);
            } else {
                object.put("err", result.error != null ? result.error : "unknown");
            }
            return object.toString();
        } catch (Exception ignored) {
            return "{\"ok\":false,\"err\":\"unknown\"}";
        }
    }
}
