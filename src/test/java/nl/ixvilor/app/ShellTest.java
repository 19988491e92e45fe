/*
 * Checks the native shell around the page in MainActivity: the signature check at start, where
 * AppWebViewClient and openExternalLink send URLs, popups, downloads, the file chooser, back
 * handling, the JsBridge calls, the hooking report, lifecycle work and the language of update
 * texts. Most tests take an activity from Device.behindChecks or Device.started and call the
 * WebView client, chrome client, download listener or bridge that the Robolectric shadows hand
 * back. They then read the started intents, toasts, dialogs and evaluated JavaScript that result.
 * Work the shell posts to the main thread is seen only after Device.idle runs it.
 */
package nl.ixvilor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import nl.ixvilor.stubs.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start and the shell around the page. */
@RunWith(RobolectricTestRunner.class)
public final class ShellTest {
    @Test
    public void foreignSignatureIsRefusedAndCloseFinishes() {
        AndroidKeyStoreStandIn.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.fatal_title), shadowOf(dialog).getTitle());
        assertEquals("App signature check failed.", shadowOf(dialog).getMessage());
        assertEquals(a.getString(R.string.fatal_close), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertNull(a.webView);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void navigationKeepsTheAppInsideAndHandsLinksOut() throws Exception {
        MainActivity a = Device.behindChecks();
        AppWebViewClient client = new AppWebViewClient(a);
        // false lets the WebView load the URL, so the app's own origin and blob URLs on it stay in
        // the page.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "https://appassets.androidplatform.net/__content__"));
        assertFalse(client.shouldOverrideUrlLoading(a.webView, "blob:https://appassets.androidplatform.net/1"));
        // true stops the load: inline data URLs are refused with a toast, and intent URLs are
        // refused without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "data:text/html,hi"));
        assertEquals("Inline data navigation is not allowed.", ShadowToast.getTextOfLatestToast());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, "intent://x"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Web, mail and phone links are handed unchanged to another app as the data of a started
        // intent.
        for (String link : new String[] {"https://example.org/a", "mailto:help@mail.example", "tel:+31201234567"}) {
            assertTrue(client.shouldOverrideUrlLoading(a.webView, link));
            assertEquals(link, shadowOf(a).getNextStartedActivity().getDataString());
        }
        a.openExternalLink("https://wa.me/?text=hi%20there");
        assertEquals("whatsapp://send?text=hi%20there", shadowOf(a).getNextStartedActivity().getDataString());
        a.openExternalLink("https://t.me/share/url?url=https%3A%2F%2Fexample.org&text=look");
        assertEquals("tg://msg_url?url=https%3A%2F%2Fexample.org&text=look", shadowOf(a).getNextStartedActivity().getDataString());
        a.openExternalLink("https://x.com/intent/tweet?text=hey");
        assertEquals("twitter://post?message=hey", shadowOf(a).getNextStartedActivity().getDataString());

        // From here Robolectric starts only intents that some activity resolves. The
        // api.whatsapp.com link is registered for a browser, so it opens as given, while an
        // unresolved link gives the no-app toast.
        shadowOf(a.getApplication()).checkActivities(true);
        String web = "https://api.whatsapp.com/send?text=hi";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser());
        a.openExternalLink(web);
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
        a.openExternalLink("https://example.org/nothing-opens-this");
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupHandsItsFirstNavigationOutAndIsDestroyed() throws Exception {
        MainActivity a = Device.behindChecks();
        MainChromeClient chrome = (MainChromeClient) shadowOf(a.webView).getWebChromeClient();
        // Without a result message there is nowhere to put a popup, so none is made; with one, the
        // popup WebView comes back in the message's transport.
        assertFalse(chrome.onCreateWindow(a.webView, false, true, null));
        WebView.WebViewTransport transport = a.webView.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(a.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        // The popup's first navigation is stopped and handed out as an external link, and the
        // popup is destroyed once the posted work runs.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://example.org/popup"));
        Device.idle();
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertEquals("https://example.org/popup", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void downloadsOpenOutsideOnlyOverHttp() throws Exception {
        MainActivity a = Device.behindChecks();
        // An https download is opened outside the app as a view of its URL; an ftp one is refused
        // with a toast and starts nothing.
        shadowOf(a.webView).getDownloadListener().onDownloadStart("https://example.org/f.pdf", "ua", "", "application/pdf", 10);
        assertEquals("https://example.org/f.pdf", shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a.webView).getDownloadListener().onDownloadStart("ftp://example.org/f.pdf", "ua", "", "application/pdf", 10);
        assertEquals("This download is not available in the app.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void fileChooserAnswersThePageOnceAndCancelsAnEarlierRequest() throws Exception {
        MainActivity a = Device.behindChecks();
        MainChromeClient chrome = (MainChromeClient) shadowOf(a.webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // The first request opens the document picker. A second request made while the picker is
        // open answers the first callback once, with null, which cancels it.
        assertTrue(chrome.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) first::add, null));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        chrome.onShowFileChooser(a.webView, (ValueCallback<Uri[]>) second::add, null);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Uri file = Uri.parse("content://documents/licence.json");
        // 1002 is the chooser's request code. The same result delivered twice reaches the second
        // callback only once, with the one picked file, because the callback is dropped after it
        // has been answered.
        a.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(file));
        a.onActivityResult(1002, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {file}, second.get(0));
    }

    @Test
    public void backIsDecidedByThePageThenHistoryThenFinish() throws Exception {
        MainActivity a = Device.behindChecks();
        // Back first asks the page through window.RKAndroidBack; if the page answers true it has
        // handled back, and nothing else happens.
        a.onBackPressed();
        assertTrue(shadowOf(a.webView).getLastEvaluatedJavascript().contains("window.RKAndroidBack"));
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // Two history entries make goBack possible. The same callback is then fed false twice: the
        // first time the WebView goes back one entry, and the second time no history is left, so
        // the activity finishes.
        shadowOf(a.webView).pushEntryToHistory("https://appassets.androidplatform.net/gate.html");
        shadowOf(a.webView).pushEntryToHistory("https://appassets.androidplatform.net/__content__");
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageCallsReachTheShell() throws Exception {
        MainActivity a = Device.started();
        JsBridge bridge = (JsBridge) shadowOf(a.webView).getJavascriptInterface("RKAndroid");
        assertEquals("1.0.56", bridge.version());
        // contentReady, openExternal, shareText and exitApp take effect only after idle runs the
        // work they post to the main thread. openExternal trims the URL, and shareText starts a
        // chooser around an intent that carries the text.
        bridge.contentReady();
        Device.idle();
        assertEquals(View.GONE, a.loadingView.getVisibility());
        bridge.openExternal("  https://example.org/help ");
        Device.idle();
        assertEquals("https://example.org/help", shadowOf(a).getNextStartedActivity().getDataString());
        bridge.shareText("share me");
        Device.idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals("share me", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // A stored forced version shows the overlay, whose texts setLang must then relabel.
        a.prefs.edit().putInt("force_version", 60).putString("force_name", "1.1.0").apply();
        a.checkForcedUpdate();
        // An unsupported code such as xx is ignored and stores nothing.
        bridge.setLang("xx");
        assertFalse(a.prefs.contains("lang"));
        boolean[] relabelledOnUiThread = {false};
        a.overlayTitle.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                relabelledOnUiThread[0] = Looper.myLooper() == Looper.getMainLooper();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // Called from another thread, as page calls are. The code is trimmed and lower-cased to
        // nl, and the watcher shows that the overlay title was changed on the main thread.
        FutureTask<Void> page = new FutureTask<>(() -> bridge.setLang(" NL "), null);
        new Thread(page).start();
        page.get();
        Device.idle();
        assertEquals("nl", a.prefs.getString("lang", ""));
        String[] nl = a.updateStrings();
        assertEquals(nl[0], a.overlayTitle.getText().toString());
        assertTrue(relabelledOnUiThread[0]);
        assertEquals(nl[9] + ": 1.1.0", a.overlayHint.getText().toString());
        // Texts 0, 9 and 7 fill the overlay's title, version hint and secondary button in the new
        // language.
        assertEquals(nl[7], a.secondaryButton.getText().toString());

        bridge.exitApp();
        Device.idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void hookingFrameworkIsReported() throws Exception {
        MainActivity a = Device.behindChecks();
        // No hooking framework is found on the test host, so the report below comes from running
        // the delayed task with argument 7 by hand, which shows the dialog and hides the page.
        assertFalse(SecurityHelper.detectInstrumentation());
        new DelayedTask(a, 7).run();
        assertEquals("Hooking framework detected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(View.INVISIBLE, a.webView.getVisibility());
    }

    @Test
    public void lifecyclePadsPausesDeniesAndTearsDown() throws Exception {
        MainActivity a = Device.started();
        // Of the insets 5, 24, 5, 48, only top and bottom become padding; the side padding stays
        // 0.
        a.root.dispatchApplyWindowInsets(new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 24, 5, 48)).build());
        assertEquals(24, a.root.getPaddingTop());
        assertEquals(48, a.root.getPaddingBottom());
        assertEquals(0, a.root.getPaddingLeft());
        boolean[] denied = {false};
        // A microphone request from the app's own origin is denied; grant throws, so a grant would
        // fail the test.
        shadowOf(a.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { throw new AssertionError("granted"); }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
        a.onPause();
        assertTrue(shadowOf(a.webView).wasOnPauseCalled());
        // The WebView is kept here first because onDestroy clears the field. Teardown removes the
        // RKAndroid interface and destroys the view.
        WebView web = a.webView;
        a.onDestroy();
        assertNull(shadowOf(web).getJavascriptInterface("RKAndroid"));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(a.webView);
    }

    @Test
    public void updateTextsFollowTheStoredThenDeviceLanguage() throws Exception {
        MainActivity a = Device.behindChecks();
        Locale device = Locale.getDefault();
        try {
            // French has no update texts, so English is used; Turkish has its own; and a stored
            // lang of nl wins over the device language.
            Locale.setDefault(Locale.FRENCH);
            assertEquals("Update Velora", a.updateStrings()[0]);
            Locale.setDefault(new Locale("tr"));
            assertEquals("Velora'\u0131 g\u00fcncelle", a.updateStrings()[0]);
            a.prefs.edit().putString("lang", "nl").apply();
            assertEquals("Velora bijwerken", a.updateStrings()[0]);
            // Every supported language has 14 texts, so indices up to 13, such as 12 for a failed
            // check, exist in each one.
            for (String lang : new String[] {"fa", "nl", "en", "ar", "tr", "ru"}) {
                a.prefs.edit().putString("lang", lang).apply();
                assertEquals(14, a.updateStrings().length);
            }
        } finally {
            // The default locale is shared by the whole JVM, so it is put back even when an
            // assertion fails.
            Locale.setDefault(device);
        }
    }

    /**
     * A resolve info with a package and class name is enough for Robolectric to count the intent
     * as resolved when checkActivities is on.
     */
    private static ResolveInfo browser() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        return info;
    }
}
