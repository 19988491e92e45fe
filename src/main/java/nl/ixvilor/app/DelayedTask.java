/*
 * Runs one of several MainActivity actions chosen by an integer mode, and is posted to the
 * activity's handler, sometimes by another DelayedTask. Mode 6 does the startup work. It loads the
 * config, builds the key stores and the LeaseManager, and posts a LeaseTask that sets up the
 * WebView. It then schedules mode 0 for 3.5 seconds later and tries to refresh a stored lease from
 * the server. Mode 4 posts mode 7 when instrumentation is detected, and a setup failure in mode 6
 * posts mode 1; both end in showFatal. Any mode outside 0 to 7 finishes the activity's task
 * affinity.
 */
package nl.ixvilor.app;

import android.view.View;

public final class DelayedTask implements Runnable {
    public final MainActivity activity;
    public final int mode;

    public DelayedTask(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.activity.onStartupTimeout();
                break;
            }
            case 1: {
                this.activity.showFatal("Initialization failed. Please reinstall the app.");
                break;
            }
            case 2: {
                // The script calls RKAndroidResume only if the page defines it, because of the &&
                // guard. A null webView skips the call entirely.
                if (this.activity.webView != null) {
                    this.activity.webView.evaluateJavascript(
                            "window.RKAndroidResume&&window.RKAndroidResume()",
                            null);
                }
                break;
            }
            case 3: {
                if (this.activity.loadingView != null) {
                    this.activity.loadingView.setVisibility(View.GONE);
                }
                break;
            }
            case 4: {
                // Detection runs inside this task, but the fatal message is not shown here; it is
                // posted through the handler as mode 7.
                if (SecurityHelper.detectInstrumentation()) {
                    activity.handler.post(new DelayedTask(activity, 7));
                }
                break;
            }
            case 5: {
                this.activity.showWebView();
                break;
            }
            case 6: {
                // This is the start time for every "RkTime" line below. Each prints the elapsed
                // nanoseconds divided by 1,000,000, so 12,500,000 ns prints 12 ms.
                long nanoTime = System.nanoTime();
                try {
                    // Both static cache directories are set before anything else, so that
                    // SecurityHelper and LeaseManager.servedFile have them by the time later code
                    // runs.
                    SecurityHelper.cacheDir = activity.getCacheDir();
                    LeaseManager.cacheDir = activity.getCacheDir();
                    AppConfig config = AppConfig.load(activity);
                    System.err.println(
                            "RkTime config " + ((System.nanoTime() - nanoTime) / 1000000) + " ms");
                    activity.serverUrl = config.apiBase;
                    // This no-argument SecureStorage holds the device key pair. Its fingerprint
                    // becomes LeaseManager.deviceId, and its public key is sent with lease
                    // requests.
                    SecureStorage deviceInfo = new SecureStorage();
                    deviceInfo.getDeviceKeyPair();
                    SecureStorage storage = new SecureStorage(activity, 2);
                    // FloorKeyStore is optional. If its constructor throws, floor stays null, and
                    // LeaseManager then skips every floor read and update.
                    FloorKeyStore floor = null;
                    try {
                        floor = new FloorKeyStore();
                    } catch (Throwable ignored) {
                    }
                    LeaseManager leaseManager = new LeaseManager(
                            config,
                            deviceInfo,
                            storage,
                            new AssetLoader(activity),
                            floor);
                    System.err.println(
                            "RkTime license manager "
                                    + ((System.nanoTime() - nanoTime) / 1000000)
                                    + " ms");
                    // The stored license is read here, before the UI is posted, so that the
                    // refresh below can choose between recording server time and requesting a
                    // lease.
                    String storedLicense = leaseManager.storedLicense();
                    // This stays null if construction throws, and is handed to LeaseTask and on to
                    // the JsBridge as null.
                    SecureStorage secondaryStorage = null;
                    try {
                        secondaryStorage = new SecureStorage(activity, 1);
                    } catch (Throwable ignored) {
                    }
                    AudioSession audioSession = new AudioSession(
                            config.apiBase,
                            leaseManager,
                            deviceInfo);
                    LeaseTask leaseTask = new LeaseTask(
                            activity,
                            deviceInfo,
                            leaseManager,
                            audioSession,
                            secondaryStorage);
                    // This LeaseTask is the mode-1 form: it puts these objects on the activity and
                    // loads gate.html.
                    activity.handler.post(leaseTask);
                    activity.handler.postDelayed(new DelayedTask(activity, 0), 3500L);
                    System.err.println(
                            "RkTime ui posted " + ((System.nanoTime() - nanoTime) / 1000000) + " ms");
                    boolean leaseRevoked = false;
                    try {
                        // Without a stored license there is no lease to renew, so only the server
                        // time is saved. saveLastSeen records it minus five minutes.
                        if (storedLicense == null) {
                            leaseManager.saveLastSeen(SecurityHelper.fetchServerTime(config.apiBase));
                        } else {
                            try {
                                leaseManager.applyLicense(
                                        SecurityHelper.requestLease(
                                                config.apiBase,
                                                storedLicense,
                                                leaseManager.deviceId(),
                                                deviceInfo.getPublicKeyBase64()));
                            } catch (LeaseRevokedException ignored) {
                                // A revoked lease is only flagged here; every other refresh error
                                // is swallowed by the catch below and leaves the stored lease as
                                // it is.
                                leaseRevoked = true;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                    // Clearing happens outside the refresh try, so an exception from clearLease
                    // reaches the outer catch and shows the reinstall message.
                    if (leaseRevoked) {
                        leaseManager.clearLease();
                    }
                    System.err.println(
                            "RkTime init total "
                                    + ((System.nanoTime() - nanoTime) / 1000000)
                                    + " ms");
                } catch (Throwable ignored) {
                    // Failures in config loading, key stores or LeaseManager setup end here as
                    // mode 1. Network errors during the refresh are caught above and do not.
                    activity.handler.post(new DelayedTask(activity, 1));
                }
                break;
            }
            case 7: {
                this.activity.showFatal("Hooking framework detected.");
                break;
            }
            default: {
                this.activity.finishAffinity();
                break;
            }
        }
    }
}
