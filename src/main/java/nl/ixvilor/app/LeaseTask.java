/*
 * A Runnable whose constructor picks the mode. Mode 1, created during DelayedTask startup, puts
 * the device keys, lease manager and audio session on the activity, exposes a JsBridge to page
 * JavaScript as "RKAndroid", and loads gate.html. Mode 0 requests a lease for the given server and
 * license and applies it. A revoked lease clears the stored lease and posts DelayedTask mode 2 to
 * the UI thread. Every mode-0 path resets activity.leaseRequested, including the one that
 * rethrows.
 */
package nl.ixvilor.app;

public final class LeaseTask implements Runnable {
    /**
     * These fields hold different types per mode: the server and license strings in mode 0, and
     * the AudioSession and secondary SecureStorage in mode 1. run casts them to match.
     */
    public final Object primary;
    public final Object secondary;
    public final LeaseManager leaseManager;
    public final SecureStorage storage;
    public final MainActivity activity;
    public final int mode;

    public LeaseTask(
        MainActivity mainActivity,
        String server,
        String license,
        LeaseManager leaseManager,
        SecureStorage storage
    ) {
        this.mode = 0;
        this.activity = mainActivity;
        this.primary = server;
        this.secondary = license;
        this.leaseManager = leaseManager;
        this.storage = storage;
    }

    public LeaseTask(
        MainActivity mainActivity,
        SecureStorage storage,
        LeaseManager leaseManager,
        AudioSession audioSession,
        SecureStorage audioCache
    ) {
        this.mode = 1;
        this.activity = mainActivity;
        this.storage = storage;
        this.leaseManager = leaseManager;
        this.primary = audioSession;
        this.secondary = audioCache;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1: {
                activity.deviceKeys = this.storage;
                activity.leaseManager = this.leaseManager;
                activity.audioSession = (AudioSession) this.primary;
                JsBridge jsBridge = new JsBridge(
                        activity,
                        this.leaseManager,
                        this.storage,
                        (SecureStorage) this.secondary
                );
                // The interface is added before loadUrl, since WebView applies added interfaces to
                // pages loaded after the call.
                activity.webView.addJavascriptInterface(jsBridge, "RKAndroid");
                // Stamped just before the load starts, so that the load time can be measured from
                // this point.
                activity.gateLoadStartNanos = System.nanoTime();
                activity.webView.loadUrl("https://appassets.androidplatform.net/gate.html");
                return;
            }
            default: {
                String server = (String) this.primary;
                String license = (String) this.secondary;
                LeaseManager manager = this.leaseManager;
                SecureStorage keyStorage = this.storage;
                try {
                    String leaseJson = SecurityHelper.requestLease(
                        server,
                        license,
                        manager.deviceId(),
                        keyStorage.getPublicKeyBase64()
                    );
                    manager.applyLicense(leaseJson);
                } catch (LeaseRevokedException ignored) {
                    try {
                        manager.clearLease();
                        // On the UI thread, mode 2 calls the page's RKAndroidResume if the page
                        // defines it.
                        activity.runOnUiThread(new DelayedTask(activity, 2));
                    } catch (Throwable err) {
                        // The flag is also reset on this path before the error propagates.
                        activity.leaseRequested = false;
                        throw err;
                    }
                } catch (Throwable ignored) {
                }
                // Reached after success, after a handled revocation and after any other swallowed
                // error.
                activity.leaseRequested = false;
            }
        }
    }
}
