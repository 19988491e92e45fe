/*
 * Hosts the app's single screen: a WebView showing the web front end, with a native loading cover,
 * a fatal-error dialog and an update overlay stacked over it in one FrameLayout. onCreate runs
 * release, debugger, signature and instrumentation checks and stops at the first failure, before
 * any view exists; otherwise it builds the WebView, shows any persisted forced update, and starts
 * startup work on a background thread plus a delayed task on the main Handler. onResume repeats
 * the debugger check, resumes the WebView, asks for a lease, reschedules the periodic task and may
 * start an update check; onPause and onDestroy cancel the scheduled work. The fields are public
 * and the helper classes are handed this activity, so they share state such as serverUrl, the
 * lease objects and the overlay views, and the flags other threads touch are volatile.
 */
package nl.ixvilor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
    /**
     * Shared zero constant, used for flag masks, preference defaults and the first array index
     * throughout the class.
     */
    public static final int ZERO = 0;
    /**
     * Language codes that have update strings; updateStrings falls back to the device language and
     * then to English when a code is not in this list.
     */
    private static final String[] SUPPORTED_LANGUAGES = {"fa","nl","en","ar","tr","ru"};
    /**
     * Preference keys in the "rk_update" file under which a mandatory update is persisted;
     * checkForcedUpdate reads all five and clearOverlay removes all five together.
     */
    static final String FORCE_VERSION = "force_version";
    static final String FORCE_NAME = "force_name";
    static final String FORCE_URL = "force_url";
    static final String FORCE_SHA = "force_sha";
    static final String FORCE_SIZE = "force_size";
    /**
     * Delay before the second startup task runs on the main handler: 10,000 ms.
     */
    private static final long INITIAL_INTEGRITY_DELAY_MS = 10_000L;
    /**
     * Interval of the periodic task: 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours; onResume
     * re-posts it and onPause cancels it.
     */
    static final long PERIODIC_CHECK_MS = 2L * 60L * 60L * 1000L;
    /**
     * An update check on resume starts only when the stored "last_check" time is more than
     * 21,600,000 ms (six hours) old.
     */
    private static final long MIN_MANUAL_CHECK_MS = 6L * 60L * 60L * 1000L;
    /**
     * Bound to the main looper, so Runnables posted here run on the UI thread and may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One reusable instance, so removeCallbacks can find and cancel the same Runnable that was
     * posted.
     */
    public final PeriodicReloadTask periodicCheck = new PeriodicReloadTask(this);
    /**
     * Stays null when onCreate refuses to start and is set back to null in onDestroy, which is why
     * every caller tests it first.
     */
    public WebView webView;
    /**
     * Full-screen cover over the WebView; onStartupTimeout and showFatal hide it.
     */
    public TextView loadingView;
    public FrameLayout root;
    /**
     * Update overlay views: they exist only while overlayShown is true, and clearOverlay nulls
     * them all together. overlayHint stays null when the update has no version name.
     */
    public FrameLayout overlay;
    public TextView overlayStatus;
    public Button primaryButton;
    public Button secondaryButton;
    public TextView overlayTitle;
    public TextView overlayMessage;
    public TextView overlayHint;
    /**
     * Null when onCreate stops at a security check, so every reader tests it first.
     */
    public SharedPreferences prefs;
    public AppState updateInfo;
    public boolean overlayShown;
    /**
     * Set before an update-check thread starts so a second startUpdateCheck returns early;
     * volatile because it is shared with other threads.
     */
    public volatile boolean updateChecking;
    public long lastCheckTime;
    /**
     * Held from the WebView's file-chooser request; answered and dropped when the request-code
     * 1002 result arrives.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Base server address. startUpdateCheck and openAppPage do nothing while it is null or empty;
     * requestLease tests only for null.
     */
    public volatile String serverUrl;
    public LeaseManager leaseManager;
    public SecureStorage deviceKeys;
    public volatile boolean leaseRequested;
    /**
     * Text written to the document the user picks for request code 1001; cleared after that
     * result, whatever its outcome.
     */
    public String pendingRequest;
    public IntegrityMonitor integrityMonitor;
    /**
     * Makes showFatal show at most one dialog.
     */
    public boolean fatalShown;
    public AudioSession audioSession;
    public long gateLoadStartNanos;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resizes the window when the keyboard opens, so focused fields in the page stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Asks for dark status-bar and navigation-bar icons, to suit the light background colour
        // used below.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        // Refuse to run as a debuggable build, under a debugger or with a foreign signature.
        boolean releaseArtifact = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ZERO;
        // Each failed check shows the fatal dialog and returns before the views and prefs exist,
        // so webView, loadingView and prefs stay null. onResume still runs afterward and copes
        // with this through its own null tests.
        if (!releaseArtifact) {
            showFatal("Debug build refused.");
            return;
        }
        if (Debug.isDebuggerConnected()) {
            showFatal("Debugger detected.");
            return;
        }
        if (!releaseSignatureValid()) {
            showFatal("App signature check failed.");
            return;
        }
        if (SecurityHelper.detectInstrumentation()) {
            showFatal("Hooking framework detected.");
            return;
        }
        // Turns off remote inspection for every WebView in this process; it is set before the
        // first WebView is created.
        WebView.setWebContentsDebuggingEnabled(false);

        // Children stack in the order they are added: the WebView at the bottom, the loading cover
        // above it, and later the update overlay on top.
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(238, 243, 249));
        webView = new WebView(this);
        setupWebView();
        loadingView = new TextView(this);
        loadingView.setText(R.string.loading);
        loadingView.setTextColor(Color.rgb(23, 43, 70));
        loadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        loadingView.setGravity(Gravity.CENTER);
        loadingView.setBackgroundColor(Color.rgb(238, 243, 249));

        root.addView(webView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        root.addView(loadingView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(root);
        // Insets are requested again after the listener is set, so it runs for the current system
        // bars at once rather than on the next layout change.
        root.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        root.requestApplyInsets();

        // Private preference file used by the update code. It must be assigned before
        // checkForcedUpdate, which returns early on null prefs.
        prefs = getSharedPreferences("rk_update", MODE_PRIVATE);
        checkForcedUpdate();             // show any persisted mandatory update immediately
        // One DelayedTask starts at once on a background thread named rk-init; another is posted
        // to the main handler to run after 10 s. onDestroy's removeCallbacksAndMessages cancels
        // the posted one if the activity is destroyed first.
        new Thread(new DelayedTask(this, 6), "rk-init").start();
        handler.postDelayed(new DelayedTask(this, 3), INITIAL_INTEGRITY_DELAY_MS);
    }

    /**
     * Scripts and DOM storage are on; file and content access are off, including from file URLs;
     * mixed content is always blocked; new windows are allowed, so the page's window-open requests
     * reach MainChromeClient.
     */
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false); s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setSupportMultipleWindows(true);
        s.setGeolocationEnabled(false); s.setSaveFormData(false);
        s.setSavePassword(false);
        // Text zoom is pinned at 100 % and all zoom is off, so system font scaling and pinch
        // gestures do not change the page layout.
        s.setTextZoom(100); s.setDefaultTextEncodingName("UTF-8"); s.setLoadsImagesAutomatically(true);
        s.setBlockNetworkImage(false); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false); s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setSafeBrowsingEnabled(true);
        // Appends a client token to the WebView's default user-agent string, so requests carry it
        // alongside the usual browser fields.
        s.setUserAgentString(s.getUserAgentString() + " VeloraAndroid/1.0.56");
        // The force-dark setting exists only from API 29, hence the version gate before the helper
        // call.
        if (Build.VERSION.SDK_INT >= 29) WebSettingsTuner.disableForceDark(s);

        // Same colour as root and the loading cover, so the screen stays one colour until the page
        // paints.
        webView.setBackgroundColor(Color.rgb(238, 243, 249));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Navigation, browser-chrome events and downloads each go to a handler that receives this
        // activity to reach its shared fields.
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new MainChromeClient(this));
        webView.setDownloadListener(new DownloadHandler(this));
    }

    /**
     * Compares the first signing certificate with one fixed digest. From API 28 it reads
     * signingInfo and the APK content signers; older releases use the legacy signatures array. A
     * null signingInfo, an empty signer list or any exception, such as a missing package entry,
     * gives false, so onCreate refuses to start.
     */
    private boolean releaseSignatureValid() {
        try {
            PackageManager packageManager = getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                android.content.pm.PackageInfo packageInfo = packageManager.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageInfo.signingInfo == null) return false;
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(
                        getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == ZERO) return false;
            // Both sides are lower-cased, so a difference only in the case of hex letters still
            // matches.
            String actual = Hashing.sha256Hex(signatures[ZERO].toByteArray()).toLowerCase(Locale.ROOT);
            String expected = "b46978960e76c88ac032c1ec41d855c7c4d2afd15eac16c9ffd1a61f7a195cff".toLowerCase(Locale.ROOT);
            // Compares the ASCII bytes of the two strings; a length difference gives false.
            return MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), actual.getBytes(StandardCharsets.US_ASCII));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs after every onCreate, including one that refused to start, so each step tests its own
     * preconditions.
     */
    @Override
    public final void onResume() {
        super.onResume();
        // The debugger check repeats on every resume, because a debugger can attach after launch.
        if (Debug.isDebuggerConnected()) { showFatal("Debugger detected."); return; }
        // A new rk-integrity background thread starts on each resume.
        new Thread(new DelayedTask(this, 4), "rk-integrity").start();
        // Resumes the WebView, forces it visible, posts a follow-up task 180 ms later on the
        // view's queue, and calls the page's resume hook. The && guard makes the script do nothing
        // when the page has not defined that hook.
        if (webView != null) { webView.onResume(); showWebView(); webView.postDelayed(new DelayedTask(this, 5), 180L); webView.evaluateJavascript("window.RKAndroidResume&&window.RKAndroidResume()", null); }
        // Returns early while leaseManager, deviceKeys or serverUrl is unset, or while a lease
        // request is already in flight.
        requestLease();
        // Cancelling first means repeated resumes leave exactly one pending periodic task, due two
        // hours from now.
        handler.removeCallbacks(periodicCheck);
        // In the check below, a missing last_check defaults to 0, so the elapsed time is huge and
        // the first resume with a server URL starts a check.
        handler.postDelayed(periodicCheck, PERIODIC_CHECK_MS);
        // Passive update check on resume too
        if (prefs != null && System.currentTimeMillis() - prefs.getLong("last_check", ZERO) > MIN_MANUAL_CHECK_MS)
            startUpdateCheck();
    }

    /**
     * Cancels the periodic task while in the background and pauses the WebView before the
     * superclass call; onResume schedules a fresh task.
     */
    @Override
    public final void onPause() { handler.removeCallbacks(periodicCheck); if (webView != null) webView.onPause(); super.onPause(); }
    /**
     * Regaining window focus, for example after a dialog or another app, makes the WebView visible
     * again.
     */
    @Override
    public final void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); if (hasFocus) showWebView(); }
    /**
     * Drops every message and Runnable posted to handler and resets the lease manager. It then
     * detaches the RKAndroid script bridge, blanks the page and destroys the WebView. Nulling
     * webView afterward makes later callbacks that test it do nothing.
     */
    @Override
    public final void onDestroy() {
        handler.removeCallbacksAndMessages(null); integrityMonitor = null; if (leaseManager != null) leaseManager.reset();
        if (webView != null) { webView.removeJavascriptInterface("RKAndroid"); webView.loadUrl("about:blank"); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    /**
     * Shows one non-cancelable dialog that back and outside taps cannot dismiss, leaving only the
     * close button, whose listener receives this activity. The loading cover goes away and the
     * WebView becomes invisible behind it. A second call, or a call while finishing, does nothing.
     */
    public final void showFatal(String message) {
        if (isFinishing() || fatalShown) return;
        fatalShown = true;
        if (loadingView != null) loadingView.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(this).setTitle(R.string.fatal_title).setMessage(message).setCancelable(false)
                .setPositiveButton(R.string.fatal_close, new FinishClickListener(this)).show();
    }

    public final void showWebView() {
        if (webView == null) return;
        // Any throwable from the visibility and layout calls is swallowed.
        try { webView.setVisibility(View.VISIBLE); webView.requestLayout(); webView.invalidate(); } catch (Throwable ignored) {}
    }

    /** The gate page has had 3.5 s to call contentReady; the loading view goes anyway. */
    public final void onStartupTimeout() {
        if (loadingView != null) loadingView.setVisibility(View.GONE);
    }

    /** A failed update check is told in the overlay's status line, when the overlay is up. */
    public final void onUpdateCheckFailed() {
        // Entry 12 of updateStrings holds the no-connection message (in English, "Connect to the
        // internet…").
        if (overlayShown && overlayStatus != null) overlayStatus.setText(updateStrings()[12]);
    }

    // ── Navigate to landing page /app ────────────────────────────────
    public final void openAppPage() {
        // Reads the volatile field once, so the test and the use see the same value. Trailing
        // slashes are stripped before appending, so a base ending in one, two or no slashes always
        // gives base + "/app". The result is opened outside the app through openExternalLink.
        String su = serverUrl;
        if (su == null || su.isEmpty()) return;
        openExternalLink(su.replaceAll("/+$", "") + "/app");
    }

    /**
     * While the update overlay is visible, back is swallowed. Without a WebView the default back
     * handling runs. Otherwise the page's back hook is asked, wrapped so that a missing hook or a
     * thrown error yields false, and that boolean goes to JsResultCallback.
     */
    @Override
    public final void onBackPressed() {
        if (isUpdateOverlayActive()) return;
        if (webView == null) { super.onBackPressed(); return; }
        webView.evaluateJavascript("(function(){try{return !!(window.RKAndroidBack&&window.RKAndroidBack());}catch(e){return false;}})()", new JsResultCallback(this));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1002: file chooser result; 1001: destination for a saved device request.
        if (requestCode == 1002) {
            if (filePathCallback != null) {
                // parseResult gives null on cancel, and the callback is answered either way; it is
                // then dropped so it is never answered twice.
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                filePathCallback = null;
            }
            return;
        }
        if (requestCode == 1001) {
            // Writes only when the user picked a document and a request is waiting; a cancel skips
            // straight to clearing pendingRequest.
            if (resultCode == RESULT_OK && data != null && data.getData() != null && pendingRequest != null) {
                try {
                    Uri target = data.getData();
                    OutputStream stream = null;
                    try {
                        // Mode "wt" truncates any existing content. If the provider throws or
                        // returns null for it, plain "w" is tried, and a second null counts as
                        // failure.
                        stream = getContentResolver().openOutputStream(target, "wt");
                    } catch (Exception ignored) {}
                    if (stream == null) stream = getContentResolver().openOutputStream(target, "w");
                    if (stream == null) throw new IllegalStateException("no output stream");
                    // try-with-resources closes the stream even if the write throws; the toast and
                    // the page hook come only after the whole write.
                    try (OutputStream os = stream) {
                        os.write(pendingRequest.getBytes(StandardCharsets.UTF_8));
                        Toast.makeText(this, "Device request saved.", Toast.LENGTH_LONG).show();
                        if (webView != null) webView.evaluateJavascript("window.RKAndroidOnRequestSaved&&window.RKAndroidOnRequestSaved()", null);
                    }
                } catch (Exception ignored) {
                    // Any failure, whether opening, writing or closing, shows this toast;
                    // pendingRequest is still cleared below.
                    Toast.makeText(this, "Could not save the device request.", Toast.LENGTH_LONG).show();
                }
            }
            pendingRequest = null;
            return;
        }
        // Other request codes get the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true when the WebView must not load the URI itself. The bundled
     * asset origin and blob URLs stay in the WebView; data URIs are refused;
     * web, mail and phone links are handed to other apps.
     */
    public static boolean handleNavigation(MainActivity activity, Uri uri) {
        // A missing URI or scheme blocks the load.
        if (uri == null) return true;
        String scheme = uri.getScheme();
        if (scheme == null) return true;
        // The scheme is lower-cased, so "HTTPS" and "https" match alike; the host is compared as
        // given.
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (("https".equals(scheme) || "http".equals(scheme)) && "appassets.androidplatform.net".equals(uri.getHost())) return false;
        if ("blob".equals(scheme)) return false;
        if ("data".equals(scheme)) { Toast.makeText(activity, "Inline data navigation is not allowed.", Toast.LENGTH_SHORT).show(); return true; }
        // An http or https link to any other host leaves the WebView through openExternalLink, and
        // the load is still blocked.
        if ("http".equals(scheme) || "https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
            activity.openExternalLink(uri.toString());
            return true;
        }
        // Every other scheme, such as javascript or file, is blocked without opening anything.
        return true;
    }

    /**
     * Exact, case-sensitive match against the list; null or "EN" is not supported.
     */
    public static boolean isSupportedLanguage(String code) {
        for (String supported : SUPPORTED_LANGUAGES) if (supported.equals(code)) return true;
        return false;
    }

    public final void openExternalLink(String url) {
        // A null or blank URL does nothing; otherwise the trimmed text is used for both the
        // rewrite and the fallback.
        if (url == null || url.trim().isEmpty()) return;
        String clean = url.trim();
        Uri source;
        try { source = Uri.parse(clean); } catch (Exception ignored) { source = null; }
        // Scheme, host and path are lower-cased, and a missing one becomes an empty string, so the
        // equals tests below never see null.
        String scheme = source == null || source.getScheme() == null ? "" : source.getScheme().toLowerCase(Locale.ROOT);
        String target = null;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            String host = source == null || source.getHost() == null ? "" : source.getHost().toLowerCase(Locale.ROOT);
            String path = source == null || source.getPath() == null ? "" : source.getPath().toLowerCase(Locale.ROOT);
            try {
                // Known share links are rewritten to open the matching native app.
                if (host.equals("wa.me") || host.equals("api.whatsapp.com") || host.equals("web.whatsapp.com")) {
                    // Only the text query parameter is carried over, percent-encoded, and a link
                    // without it gives an empty message; for example, "hi there" becomes
                    // hi%20there in the native URI.
                    String text = source.getQueryParameter("text");
                    target = "whatsapp://send?text=" + Uri.encode(text == null ? "" : text);
                } else if (host.equals("t.me") || host.equals("telegram.me") || host.equals("telegram.dog")) {
                    String text = source.getQueryParameter("text");
                    String shared = source.getQueryParameter("url");
                    // This rewrite carries both the url and text parameters, each encoded on its
                    // own, with a missing one sent as empty.
                    target = "tg://msg_url?url=" + Uri.encode(shared == null ? "" : shared)
                            + "&text=" + Uri.encode(text == null ? "" : text);
                } else if ((host.equals("x.com") || host.equals("twitter.com")) && path.startsWith("/intent/tweet")) {
                    // Only links on the tweet-intent path qualify; other pages on these hosts keep
                    // their web URL.
                    String text = source.getQueryParameter("text");
                    target = "twitter://post?message=" + Uri.encode(text == null ? "" : text);
                }
            } catch (Exception ignored) {}
        }
        // If no installed app handles the rewritten URI, startActivity throws, the error is
        // dropped, and the original link is tried instead.
        if (target != null) {
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target))); return; }
            catch (Exception ignored) {}
        }
        // The last attempt opens the trimmed URL as given; when nothing can handle it, a short
        // toast says so.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clean))); }
        catch (Exception e) { Toast.makeText(this, "No app can open this link.", Toast.LENGTH_SHORT).show(); }
    }


    /**
     * Checks the flag, the view and its visibility together, so a hidden overlay no longer blocks
     * the back button.
     */
    private boolean isUpdateOverlayActive() {
        return overlayShown && overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    // ── Passive update check ─────────────────────────────────────────
    public final void startUpdateCheck() {
        // Returns early while a check is running, while finishing, or with no server URL. The flag
        // is set on the calling thread before the rk-update-check thread starts, so a second call
        // in between also returns early. The copied server string is the value the task receives.
        if (updateChecking || isFinishing() || serverUrl == null || serverUrl.isEmpty()) return;
        updateChecking = true;
        String server = serverUrl;
        new Thread(new UpdateCheckTask(this, server, 0), "rk-update-check").start();
    }

    /**
     * Reads a persisted forced update and shows the update overlay when it is
     * newer than this build; a stale marker is cleared instead.
     */
    public final void checkForcedUpdate() {
        // Does nothing without prefs or while an overlay is already up. For example, a stored
        // version of 0 returns at once; 40 is at or below 57, so clearOverlay wipes the markers;
        // 60 builds an AppState from the five keys and shows the overlay.
        if (prefs == null || overlayShown) return;
        int forceVer = prefs.getInt(FORCE_VERSION, ZERO);
        if (forceVer <= 57) {
            if (forceVer > ZERO) clearOverlay();
            return;
        }
        // versionCode and forcedVersion both get the stored value; missing strings default to
        // empty and a missing size to 0.
        AppState info = new AppState();
        info.versionCode   = forceVer;
        info.forcedVersion = forceVer;
        info.versionName   = prefs.getString(FORCE_NAME, "");
        info.url           = prefs.getString(FORCE_URL, "");
        info.sha256        = prefs.getString(FORCE_SHA, "");
        info.size          = prefs.getLong(FORCE_SIZE, ZERO);
        showUpdateOverlay(info);
    }

    // Clears the persisted forced-update markers and removes the update overlay.
    public final void clearOverlay() {
        // The markers are removed even when no overlay is showing; apply writes them to disk in
        // the background.
        if (prefs != null) prefs.edit().remove(FORCE_VERSION).remove(FORCE_NAME).remove(FORCE_URL).remove(FORCE_SHA).remove(FORCE_SIZE).apply();
        if (!overlayShown) return;
        overlayShown = false;
        // Removing the view and nulling every reference lets the next showUpdateOverlay build a
        // fresh overlay.
        if (overlay != null) root.removeView(overlay);
        overlay = null; overlayStatus = null; primaryButton = null; secondaryButton = null;
        overlayTitle = null; overlayMessage = null; overlayHint = null; updateInfo = null;
    }

    /**
     * Converts dp to pixels using the display density, rounded to the nearest pixel: at density
     * 2.75, dp(24) is 66 and dp(3) is round(8.25) = 8.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // ── Leases ──────────────────────────────────────────────────────
    public final void requestLease() {
        // The fields are read once into locals because other threads may change them.
        // leaseRequested is set before the thread starts, so only one request is in flight. With no
        // stored licence the flag stays unset, so a later call can retry.
        LeaseManager manager = leaseManager; SecureStorage keys = deviceKeys; String server = serverUrl;
        if (manager == null || keys == null || server == null || leaseRequested) return;
        String license = manager.storedLicense(); if (license == null) return;
        leaseRequested = true;
        new Thread(new LeaseTask(this, server, license, manager, keys), "rk-lease").start();
    }

    // ── UI ────────────────────────────────────────────────
    public final void showUpdateOverlay(AppState info) {
        // Returns while finishing. If an overlay already exists, it only clears the status text
        // and re-enables the install button, keeping the earlier updateInfo rather than the new
        // info.
        if (isFinishing()) return;
        if (overlayShown && overlay != null) {
            if (overlayStatus != null) overlayStatus.setText("");
            if (primaryButton != null) primaryButton.setEnabled(true);
            return;
        }
        // Strings are picked by fixed index: 0 is the title, 2 the message, 3 the install button,
        // 7 the second button and 9 the version label.
        String[] s = updateStrings();
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER_HORIZONTAL);
        panel.setPadding(dp(24), dp(30), dp(24), dp(30));
        panel.setBackgroundColor(Color.rgb(238, 243, 249));

        TextView title = new TextView(this);
        title.setText(s[0]); title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTextColor(Color.rgb(22, 77, 137)); title.setGravity(Gravity.CENTER);
        panel.addView(title, topMargin(ZERO));

        TextView message = new TextView(this);
        message.setText(s[2]); message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        message.setTextColor(Color.rgb(51, 65, 85)); message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(3), 1f);
        panel.addView(message, topMargin(10));

        // The version line exists only when the version name is non-empty, so overlayHint
        // may be null.
        TextView hint = null;
        if (info.versionName != null && !info.versionName.isEmpty()) {
            hint = new TextView(this);
            hint.setText(s[9] + ": " + info.versionName); hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            hint.setTextColor(Color.rgb(100, 116, 139)); hint.setGravity(Gravity.CENTER);
            panel.addView(hint, topMargin(6));
        }

        // Horizontal bar with a range of 0 to 100, hidden until made visible.
        ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setVisibility(View.GONE);
        panel.addView(progress, topMargin(16));

        TextView status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); status.setTextColor(Color.rgb(71, 85, 105));
        status.setGravity(Gravity.CENTER);
        panel.addView(status, topMargin(8));

        Button install = new Button(this);
        install.setText(s[3]); install.setAllCaps(false); install.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        install.setTextColor(Color.rgb(59, 38, 0));
        GradientDrawable installBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.rgb(251,191,36), Color.rgb(245,158,11)});
        installBg.setCornerRadius(dp(14)); install.setBackground(installBg); install.setPadding(dp(18), dp(12), dp(18), dp(12));
        panel.addView(install, topMargin(18));

        Button later = new Button(this);
        later.setText(s[7]); later.setAllCaps(false); later.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        later.setTextColor(Color.rgb(22, 77, 137));
        GradientDrawable laterBg = new GradientDrawable(); laterBg.setColor(Color.WHITE); laterBg.setCornerRadius(dp(14));
        laterBg.setStroke(dp(1), Color.rgb(181, 197, 216)); later.setBackground(laterBg); later.setPadding(dp(14), dp(10), dp(14), dp(10));
        panel.addView(later, topMargin(10));

        // The panel scrolls, so every control stays reachable on short screens or with large
        // fonts; fillViewport stretches it to at least the screen height.
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(panel);
        overlay = new FrameLayout(this); overlay.setBackgroundColor(Color.rgb(238, 243, 249));
        // Clickable and focusable, so touches on empty overlay space are consumed instead of
        // reaching the WebView below.
        overlay.setClickable(true); overlay.setFocusable(true); overlay.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Added last to root, so it sits above both the WebView and the loading cover.
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The fields are set only after the view is attached, with overlayShown last, so
        // clearOverlay and the early-return branch above always find the full set.
        overlayStatus = status; primaryButton = install; secondaryButton = later;
        overlayTitle = title; overlayMessage = message; overlayHint = hint; updateInfo = info; overlayShown = true;

        // Both listeners get this activity; the install listener also keeps this info.
        install.setOnClickListener(new InstallClickListener(this, info));
        later.setOnClickListener(new LaterClickListener(this));
    }

    /**
     * Full width and content height, with the top margin given in dp.
     */
    public final LinearLayout.LayoutParams topMargin(int dpValue) {
        // For example, topMargin(10) at density 2 gives a 20 px top margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(dpValue); return params;
    }

    /**
     * The language is chosen in three steps: the saved "lang" preference, then the device locale's
     * language, then English. For example, no saved value together with a German device locale
     * fails the list twice, so the English array is returned. Every array has fourteen entries,
     * read by fixed index, and a new array is built on each call.
     */
    public final String[] updateStrings() {
        String lang = prefs == null ? "" : prefs.getString("lang", "");
        if (!isSupportedLanguage(lang)) lang = Locale.getDefault().getLanguage();
        if (!isSupportedLanguage(lang)) lang = "en";
        // Persian array.
        if ("fa".equals(lang)) return new String[]{"\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc Velora",
                "\u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a. \u0628\u0631\u0627\u06cc \u0631\u0641\u0639 \u0645\u0634\u06a9\u0644\u0627\u062a\u060c \u0627\u067e \u0631\u0627 \u0628\u0647\u200c\u0631\u0648\u0632 \u06a9\u0646.",
                "\u0627\u06cc\u0646 \u0646\u0633\u062e\u0647 \u0628\u0627\u06cc\u062f \u0628\u0647\u200c\u0631\u0648\u0632 \u0634\u0648\u062f. \u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f \u0631\u0627 \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u06a9\u0646 \u062a\u0627 \u0628\u062a\u0648\u0627\u0646\u06cc \u0627\u062f\u0627\u0645\u0647 \u0628\u062f\u0647\u06cc.",
                "\u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
                "\u0628\u0639\u062f\u0627\u064b",
                "\u062f\u0631 \u062d\u0627\u0644 \u062f\u0627\u0646\u0644\u0648\u062f\u2026",
                "\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0634\u062f. \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646 \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646.",
                "\u0628\u0627\u0632 \u06a9\u0631\u062f\u0646 \u0635\u0641\u062d\u0647\u0654 \u062f\u0627\u0646\u0644\u0648\u062f",
                "\u0627\u062c\u0627\u0632\u0647\u0654 \u0646\u0635\u0628 \u0627\u0632 Velora \u0631\u0627 \u0628\u062f\u0647\u060c \u0628\u0639\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u00bb \u0631\u0627 \u0628\u0632\u0646.",
                "\u0646\u0633\u062e\u0647",
                "\u0641\u0627\u06cc\u0644 \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0639\u062a\u0628\u0631 \u0646\u06cc\u0633\u062a. \u0627\u0632 \u0635\u0641\u062d\u0647\u0654 \u0631\u0633\u0645\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0646.",
                "\u062f\u0627\u0646\u0644\u0648\u062f \u06a9\u0627\u0645\u0644 \u0634\u062f. \u0646\u0635\u0628\u200c\u06a9\u0646\u0646\u062f\u0647 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f\u2026",
                "\u0628\u0631\u0627\u06cc \u062f\u0627\u0646\u0644\u0648\u062f \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648\u0635\u0644 \u0634\u0648.",
                "\u0627\u06af\u0631 Play Protect \u0647\u0634\u062f\u0627\u0631 \u062f\u0627\u062f\u060c \u00abScan app\u00bb \u0631\u0627 \u0628\u0632\u0646."};
        // Dutch array.
        if ("nl".equals(lang)) return new String[]{"Velora bijwerken", "Er is een nieuwe versie. Werk bij voor de nieuwste oplossingen.",
                "Deze versie moet worden bijgewerkt. Download en installeer de nieuwe versie om door te gaan.",
                "Update downloaden", "Later", "Downloaden\u2026",
                "Download mislukt. Controleer je internet en probeer opnieuw.", "Downloadpagina openen",
                "Sta installeren vanaf Velora toe en tik daarna opnieuw op Update downloaden.", "Versie",
                "Het updatebestand is ongeldig. Download het van de offici\u00eble pagina.",
                "Download voltooid. Installatie wordt geopend\u2026",
                "Maak verbinding met internet om de update te downloaden.",
                "Als Play Protect waarschuwt, tik op Scan app."};
        // Arabic array.
        if ("ar".equals(lang)) return new String[]{"\u062a\u062d\u062f\u064a\u062b Velora",
                "\u064a\u062a\u0648\u0641\u0631 \u0625\u0635\u062f\u0627\u0631 \u062c\u062f\u064a\u062f. \u062d\u062f\u0651\u062b \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0644\u0644\u062d\u0635\u0648\u0644 \u0639\u0644\u0649 \u0623\u062d\u062f\u062b \u0627\u0644\u0625\u0635\u0644\u0627\u062d\u0627\u062a.",
                "\u064a\u062c\u0628 \u062a\u062d\u062f\u064a\u062b \u0647\u0630\u0627 \u0627\u0644\u0625\u0635\u062f\u0627\u0631. \u0646\u0632\u0651\u0644 \u0627\u0644\u0625\u0635\u062f\u0627\u0631 \u0627\u0644\u062c\u062f\u064a\u062f \u0648\u062b\u0628\u0651\u062a\u0647 \u0644\u0644\u0645\u062a\u0627\u0628\u0639\u0629.",
                "\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b",
                "\u0644\u0627\u062d\u0642\u064b\u0627",
                "\u062c\u0627\u0631\u064d \u0627\u0644\u062a\u0646\u0632\u064a\u0644\u2026",
                "\u0641\u0634\u0644 \u0627\u0644\u062a\u0646\u0632\u064a\u0644. \u062a\u062d\u0642\u0642 \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0648\u062d\u0627\u0648\u0644 \u0645\u062c\u062f\u062f\u064b\u0627.",
                "\u0641\u062a\u062d \u0635\u0641\u062d\u0629 \u0627\u0644\u062a\u0646\u0632\u064a\u0644",
                "\u0627\u0633\u0645\u062d \u0628\u0627\u0644\u062a\u062b\u0628\u064a\u062a \u0645\u0646 Velora \u062b\u0645 \u0627\u0636\u063a\u0637 \u00ab\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b\u00bb \u0645\u0631\u0629 \u0623\u062e\u0631\u0649.",
                "\u0627\u0644\u0625\u0635\u062f\u0627\u0631",
                "\u0645\u0644\u0641 \u0627\u0644\u062a\u062d\u062f\u064a\u062b \u063a\u064a\u0631 \u0635\u0627\u0644\u062d. \u0646\u0632\u0651\u0644\u0647 \u0645\u0646 \u0627\u0644\u0635\u0641\u062d\u0629 \u0627\u0644\u0631\u0633\u0645\u064a\u0629.",
                "\u0627\u0643\u062a\u0645\u0644 \u0627\u0644\u062a\u0646\u0632\u064a\u0644. \u064a\u062a\u0645 \u0641\u062a\u062d \u0627\u0644\u0645\u062b\u0628\u0651\u062a\u2026",
                "\u0627\u062a\u0635\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0644\u062a\u0646\u0632\u064a\u0644 \u0627\u0644\u062a\u062d\u062f\u064a\u062b.",
                "\u0625\u0630\u0627 \u0638\u0647\u0631 \u062a\u062d\u0630\u064a\u0631 Play Protect\u060c \u0627\u0636\u063a\u0637 Scan app."};
        // Turkish array.
        if ("tr".equals(lang)) return new String[]{"Velora'\u0131 g\u00fcncelle",
                "Yeni bir s\u00fcr\u00fcm var. En son d\u00fczeltmeler i\u00e7in g\u00fcncelleyin.",
                "Bu s\u00fcr\u00fcm g\u00fcncellenmelidir. Devam etmek i\u00e7in yeni s\u00fcr\u00fcm\u00fc indirip kurun.",
                "G\u00fcncellemeyi indir", "Sonra", "\u0130ndiriliyor\u2026",
                "\u0130ndirme ba\u015far\u0131s\u0131z. \u0130nterneti kontrol edip tekrar deneyin.",
                "\u0130ndirme sayfas\u0131n\u0131 a\u00e7",
                "Velora'dan kuruluma izin verin, sonra tekrar \u2018G\u00fcncellemeyi indir\u2019e dokunun.",
                "S\u00fcr\u00fcm", "G\u00fcncelleme dosyas\u0131 ge\u00e7ersiz. Resm\u00ee sayfadan indirin.",
                "\u0130ndirme tamamland\u0131. Y\u00fckleyici a\u00e7\u0131l\u0131yor\u2026",
                "G\u00fcncellemeyi indirmek i\u00e7in internete ba\u011flan\u0131n.",
                "Play Protect uyar\u0131rsa Scan app'e dokunun."};
        // Russian array.
        if ("ru".equals(lang)) return new String[]{"\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c Velora",
                "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u043d\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f. \u041e\u0431\u043d\u043e\u0432\u0438\u0442\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435, \u0447\u0442\u043e\u0431\u044b \u043f\u043e\u043b\u0443\u0447\u0438\u0442\u044c \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u0438\u0435 \u0438\u0441\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f.",
                "\u042d\u0442\u0443 \u0432\u0435\u0440\u0441\u0438\u044e \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c. \u0421\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u0438 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u0435 \u043d\u043e\u0432\u0443\u044e \u0432\u0435\u0440\u0441\u0438\u044e, \u0447\u0442\u043e\u0431\u044b \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c.",
                "\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
                "\u041f\u043e\u0437\u0436\u0435", "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430\u2026",
                "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043a\u0430\u0447\u0430\u0442\u044c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442 \u0438 \u043f\u043e\u043f\u0440\u043e\u0431\u0443\u0439\u0442\u0435 \u0441\u043d\u043e\u0432\u0430.",
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0443 \u0437\u0430\u0433\u0440\u0443\u0437\u043a\u0438",
                "\u0420\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u0435 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0443 \u0438\u0437 Velora \u0438 \u0441\u043d\u043e\u0432\u0430 \u043d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u0421\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435\u00bb.",
                "\u0412\u0435\u0440\u0441\u0438\u044f",
                "\u0424\u0430\u0439\u043b \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043d\u0435\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0442\u0435\u043b\u0435\u043d. \u0421\u043a\u0430\u0447\u0430\u0439\u0442\u0435 \u0435\u0433\u043e \u0441 \u043e\u0444\u0438\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u044b.",
                "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430. \u041e\u0442\u043a\u0440\u044b\u0432\u0430\u0435\u0442\u0441\u044f \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a\u2026",
                "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043a \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442\u0443, \u0447\u0442\u043e\u0431\u044b \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435.",
                "\u0415\u0441\u043b\u0438 Play Protect \u043f\u0440\u0435\u0434\u0443\u043f\u0440\u0435\u0434\u0438\u0442, \u043d\u0430\u0436\u043c\u0438\u0442\u0435 Scan app."};
        // English array, also returned for any unsupported language. Its order is: 0 title, 1
        // optional-update message, 2 mandatory-update message, 3 download button, 4 later, 5
        // downloading, 6 download failed, 7 open download page, 8 allow installs, 9 version label,
        // 10 invalid file, 11 download complete, 12 no connection, 13 install-warning tip.
        return new String[]{"Update Velora", "A new version is available. Update to get the latest fixes.",
                "This version must be updated. Download and install the new version to continue.", "Download update",
                "Later", "Downloading\u2026", "Download failed. Check your internet and try again.",
                "Open download page", "Allow installs from Velora, then tap Download update again.", "Version",
                "The update file is invalid. Download it from the official page.",
                "Download complete. Opening the installer\u2026", "Connect to the internet to download the update.",
                "If Play Protect warns, tap Scan app."};
    }
}
