package nl.ixvilor.app;

import static nl.ixvilor.app.Device.await;
import static nl.ixvilor.app.Device.body;
import static nl.ixvilor.app.Device.fetch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.time.Duration;

import nl.ixvilor.stubs.ApiServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Audio proxy, lease refresh, server time and update checks, against the API server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public final class NetworkTest {
    /**
     * Created in startServer and deleted in stopServer by hand rather than as a JUnit rule, so
     * each test gets a fresh folder and the server is stopped before its files are removed.
     */
    private final TemporaryFolder folder = new TemporaryFolder();
    /**
     * Starts empty; each update test writes the JSON the server is to hand out into this file
     * before the check runs, and rewrites it to change the answer partway through a test.
     */
    private File update;
    private ApiServerStandIn server;

    @Before
    public void startServer() throws Exception {
        folder.create();
        update = folder.newFile("update.json");
        // The audio folder holds one clip whose bytes are the text "ID3 clip", which is the body
        // the proxy test expects back.
        Files.write(folder.newFolder("audio").toPath().resolve("clip.mp3"), "ID3 clip".getBytes(StandardCharsets.UTF_8));
        // Built only after the files exist, and given the update file and the audio folder.
        server = new ApiServerStandIn(0, update, new File(folder.getRoot(), "audio"));
    }

    @After
    public void stopServer() {
        server.stop();
        folder.delete();
    }

    @Test
    public void licensedAudioIsProxiedWithASessionToken() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        JsBridge bridge = Device.licensedBridge(a, signer, server.base());
        String clip = server.base() + "/a/clip.mp3";
        // Before a licence is activated the clip URL answers 401, so the 200 below comes from
        // activation and not from the URL alone.
        assertEquals(401, fetch(a, clip, "GET", null).getStatusCode());
        bridge.activate(Device.licence(a, signer));

        WebResourceResponse audio = fetch(a, clip, "GET", null);
        assertEquals(200, audio.getStatusCode());
        assertEquals("audio/mpeg", audio.getMimeType());
        assertEquals("ID3 clip", body(audio));
        // Activation gives the activity an audio session, and this proxied fetch shows that the
        // session holds a token.
        assertNotNull(a.audioSession.token);
        // HEAD gets headers with Content-Length 0 and an empty body; POST gets 405, and an unknown
        // file under /a/ gets 404.
        WebResourceResponse head = fetch(a, clip, "HEAD", null);
        assertEquals("0", head.getResponseHeaders().get("Content-Length"));
        assertEquals("", body(head));
        assertEquals(405, fetch(a, clip, "POST", null).getStatusCode());
        assertEquals(404, fetch(a, server.base() + "/a/missing.mp3", "GET", null).getStatusCode());
        // A path outside /a/ gets no response object at all rather than an error status, so only
        // audio paths are taken over.
        assertNull(fetch(a, server.base() + "/v2/time", "GET", null));
    }

    @Test
    public void refusedLeaseRefreshClearsTheLeaseAndTellsThePage() throws Exception {
        MainActivity a = Device.started();
        KeyPair signer = Device.signer();
        Device.licensedBridge(a, signer, server.base()).activate(Device.licence(a, signer));
        // serverUrl is set after activation so that the lease refresh onResume starts goes to this
        // server, which refuses it.
        a.serverUrl = server.base();
        assertNotNull(a.leaseManager.storage.readSecureString("lease"));
        a.onResume();
        // Marker script: the JavaScript assertion below passes only if the resume call was
        // evaluated after this point, that is, once the refused refresh had been handled.
        a.webView.evaluateJavascript("before", null);
        await(() -> !a.leaseRequested);
        assertNull(a.leaseManager.storage.readSecureString("lease"));
        assertEquals("window.RKAndroidResume&&window.RKAndroidResume()", shadowOf(a.webView).getLastEvaluatedJavascript());
        assertEquals("lease", a.leaseManager.getStatus().error);
    }

    @Test
    public void startUpWithoutALicenceSeedsLastSeenFromServerTime() throws Exception {
        // Unlike the per-test server, this one is made on port 443 and serves the temporary root;
        // it is stopped in finally even when an assertion fails.
        ApiServerStandIn configured = new ApiServerStandIn(443, update, folder.getRoot());
        try {
            long before = System.currentTimeMillis();
            MainActivity a = Device.started();
            long seen = a.leaseManager.lastSeenTime();
            // The window is the start-up window moved 300 000 ms (5 minutes) back. With before = T
            // and start-up taking d ms, seen must lie in [T − 300000, T + d − 300000], so a
            // last-seen time read from the host clock would fail.
            assertTrue(seen >= before - 300_000L && seen <= System.currentTimeMillis() - 300_000L);
            // floorDay is the day number of that same last-seen time, found by floor division so
            // that it rounds down.
            assertEquals(Math.floorDiv(seen, Device.DAY), a.leaseManager.floor.floorDay);
        } finally {
            configured.stop();
        }
    }

    @Test
    public void forcedUpdateShowsAPersistentOverlayThatBlocksBack() throws Exception {
        // A forced update: forcedVersion equals versionCode, and size 1234 is what lands in
        // force_size.
        Files.writeString(update.toPath(), "{\"versionCode\":60,\"forcedVersion\":60,\"versionName\":\"1.1.0\","
            + "\"url\":\"https://example.org/app.apk\",\"sha256\":\"ab\",\"size\":1234}");
        MainActivity a = check(Device.started());
        assertTrue(a.overlayShown);
        assertEquals(a.updateStrings()[0], a.overlayTitle.getText().toString());
        assertEquals(a.updateStrings()[9] + ": 1.1.0", a.overlayHint.getText().toString());
        assertEquals(60, a.prefs.getInt("force_version", 0));
        assertEquals(1234L, a.prefs.getLong("force_size", 0));
        // Marker script: without the overlay, back evaluates a window.RKAndroidBack script (see
        // ShellTest), so the last script still being "before" shows that back does nothing while
        // the overlay is up.
        a.webView.evaluateJavascript("before", null);
        a.onBackPressed();
        assertEquals("before", shadowOf(a.webView).getLastEvaluatedJavascript());
        // The primary button opens the server's /app page; the secondary one starts a plain
        // ACTION_VIEW intent.
        a.primaryButton.performClick();
        assertEquals(server.base() + "/app", shadowOf(a).getNextStartedActivity().getData().toString());
        a.secondaryButton.performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());

        // A second activity, made without running a check, shows the overlay again and reads its
        // version from what the first activity stored.
        MainActivity next = Device.behindChecks();
        assertTrue(next.overlayShown);
        assertEquals(60, next.updateInfo.versionCode);
        assertEquals("1.1.0", next.updateInfo.versionName);

        // The new answer has no forced version. last_check is reset to 0 so the 6-hour gate lets
        // onResume check again, and then the overlay and force_version both go away.
        Files.writeString(update.toPath(), "{\"versionCode\":57,\"forcedVersion\":0}");
        a.prefs.edit().putLong("last_check", 0).apply();
        check(a);
        assertFalse(a.overlayShown);
        assertFalse(a.prefs.contains("force_version"));
    }

    @Test
    public void optionalUpdateShowsADialogThatRemembersTheVersion() throws Exception {
        Files.writeString(update.toPath(), "{\"versionCode\":58,\"forcedVersion\":0,\"versionName\":\"1.0.58\"}");
        MainActivity a = check(Device.started());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is text 1, a blank line, then text 9 followed by the version name.
        assertEquals(a.updateStrings()[1] + "\n\n" + a.updateStrings()[9] + ": 1.0.58", shadowOf(dialog).getMessage());
        // Choosing to update opens /app but records nothing, so the dialog can appear again; only
        // dismissing it records the version.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
        assertEquals(server.base() + "/app", shadowOf(a).getNextStartedActivity().getData().toString());
        assertFalse(a.prefs.contains("seen_version"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(58, a.prefs.getInt("seen_version", 0));

        // Clearing prefs also clears last_check and seen_version, so the next check runs and shows
        // the dialog again; cancelling it records the version just as the negative button does.
        a.prefs.edit().clear().apply();
        check(a);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        Device.idle();
        assertEquals(58, a.prefs.getInt("seen_version", 0));
        // With seen_version 58 stored and last_check reset, a further check finds the same version
        // and shows no dialog.
        ShadowAlertDialog.reset();
        a.prefs.edit().putLong("last_check", 0).apply();
        check(a);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedCheckIsToldInTheOverlayAndThePeriodicTaskChecksAgain() throws Exception {
        // With the update file deleted the check fails, which this test needs.
        update.delete();
        MainActivity a = Device.started();
        // A stored forced version makes checkForcedUpdate show the overlay, whose status line then
        // reports the failure.
        a.prefs.edit().putInt("force_version", 60).apply();
        a.checkForcedUpdate();
        a.serverUrl = server.base();
        a.periodicCheck.run();
        // run sets updateChecking before it returns, so the flag is already true here.
        assertTrue(a.updateChecking);
        await(() -> !a.updateChecking);
        assertEquals(a.updateStrings()[12], a.overlayStatus.getText().toString());
        // A failed check leaves last_check at 0, so it does not count against the 6-hour gate.
        assertEquals(0, a.prefs.getLong("last_check", 0));
        a.overlayStatus.setText("");
        // After the status is cleared, advancing the main looper two hours shows that the periodic
        // task ran again and reported the same failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        await(() -> !a.updateChecking);
        assertEquals(a.updateStrings()[12], a.overlayStatus.getText().toString());
    }

    /** The passive check that onResume starts once the last one is over 6 h old. */
    private MainActivity check(MainActivity a) throws Exception {
        a.serverUrl = server.base();
        a.onResume();
        // Waits on both flags because onResume can also start a lease request, so assertions made
        // after this see both pieces of work finished.
        await(() -> !a.updateChecking && !a.leaseRequested);
        return a;
    }
}
