/*
 * Handles WebView traffic for the app. Requests to the appassets host are answered locally:
 * /__content__ returns a licence-gated page built by serveHtml, and other paths come from bundled
 * www/ assets with a MIME type, cache headers and optional single-range support. HTTPS requests
 * for /a/ paths on the audio session's host are proxied with a bearer token, after the
 * LeaseManager confirms a licence. Navigation decisions go to MainActivity.handleNavigation. TLS
 * errors are always cancelled, and main-frame load errors hide the loading view and show a toast.
 */
package nl.ixvilor.app;

import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.net.ssl.HttpsURLConnection;

public final class AppWebViewClient extends WebViewClient {

    /**
     * Added right after the head match, or prepended when there is none. It turns off text
     * selection and the long-press callout for the page, but keeps inputs, textareas and
     * contenteditable elements selectable.
     */
    private static final String PROTECT_CSS = "<style id=\"rk-protect\">html{-webkit-touch-callout:none}body{-webkit-user-select:none;user-select:none}input,textarea,[contenteditable=\"true\"]{-webkit-user-select:text;user-select:text}</style>";

    /**
     * Added before the body-end match. It cancels contextmenu, dragstart and selectstart unless
     * the target is an input, a textarea or an editable element. It is registered with
     * passive:false so that preventDefault takes effect, and any script error is swallowed.
     */
    private static final String PROTECT_JS = "<script id=\"rk-protect-js\">(function(){try{['contextmenu','dragstart','selectstart'].forEach(function(t){document.addEventListener(t,function(e){var n=e.target;if(n&&(n.tagName==='INPUT'||n.tagName==='TEXTAREA'||n.isContentEditable))return;e.preventDefault();},{passive:false});});}catch(e){}})();</script>";

    /**
     * Gives access to the shared leaseManager, audioSession, loadingView and gateLoadStartNanos
     * that the methods below read.
     */
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returning true stops the WebView's own load, so handleNavigation alone decides whether a
     * link opens.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads route through handleNavigation; the String one serves older WebView
        // versions that still call it.
        return MainActivity.handleNavigation(activity, request.getUrl());
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return MainActivity.handleNavigation(activity, Uri.parse(url));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The lease manager is read on every intercept, since WebView calls this method off the UI
        // thread; serveHtml locks on it.
        LeaseManager lm = activity.leaseManager;
        Uri url = request.getUrl();
        // Only the appassets host is served locally; any other host falls through to the audio
        // proxy check, then to null.
        if (url != null && "appassets.androidplatform.net".equals(url.getHost())) {
            String path = url.getPath();
            // A missing, empty or "/" path maps to /gate.html, so the bare origin opens the gate
            // page.
            if (path == null || path.isEmpty() || "/".equals(path)) path = "/gate.html";
            // The virtual /__content__ path is matched before the traversal check and is never
            // looked up in the assets.
            if ("/__content__".equals(path)) {
                long t = System.nanoTime();
                String html = serveHtml(lm);
                // Logs build time in milliseconds (nanoseconds divided by 1,000,000) and the page
                // length to stderr.
                System.err.println("RkTime serveHtml " + ((System.nanoTime() - t) / 1000000L)
                        + " ms, len " + (html == null ? 0 : html.length()));
                // Null means there is no valid licence or session token, so the page is refused
                // with 403.
                if (html == null) {
                    return SecurityHelper.plainTextResponse(403, "Forbidden", "License required");
                }
                HashMap<String, String> headers = SecurityHelper.buildSecurityHeaders("text/html", "no-store");
                // Inline scripts and styles must be allowed because the injected protection style,
                // protection script and read-aloud script are all inline. Media and connect
                // sources also allow one remote HTTPS host, for the proxied audio.
                headers.put("Content-Security-Policy",
                        "default-src 'self'; script-src 'self' 'unsafe-inline'; "
                        + "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; "
                        + "frame-src 'self' blob:; font-src 'self' data:; "
                        + "media-src 'self' blob: https://media-api.example; "
                        + "connect-src 'self' https://media-api.example; object-src 'none'; "
                        + "base-uri 'self'; form-action 'self'; frame-ancestors 'self'");
                headers.put("X-Frame-Options", "SAMEORIGIN");
                byte[] body = html.getBytes(StandardCharsets.UTF_8);
                // The length is the UTF-8 byte count, not the character count. A character outside
                // ASCII takes two or more bytes, so html.length() would be too small.
                headers.put("Content-Length", Integer.toString(body.length));
                return new WebResourceResponse("text/html", "UTF-8", 200, "OK", headers,
                        new ByteArrayInputStream(body));
            }
            // Paths with "..", a backslash or a NUL character get 404 before they are joined to
            // www/.
            if (path.contains("..") || path.contains("\\") || path.indexOf(0) >= 0) {
                return SecurityHelper.plainTextResponse(404, "Not Found", "Not found");
            }
            // Drops the leading slash, so /img/a.png reads the asset www/img/a.png.
            String rel = path.startsWith("/") ? path.substring(1) : path;
            String assetPath = "www/" + rel;
            byte[] data;
            try {
                data = SecurityHelper.readAsset(activity, assetPath);
            } catch (FileNotFoundException e) {
                return SecurityHelper.plainTextResponse(404, "Not Found", "Not found");
            } catch (IOException e) {
                return SecurityHelper.plainTextResponse(404, "Not Found", "Not found");
            }
            String mime;
            // Extensions are compared on the lower-cased path, so /A.PNG gets image/png. Anything
            // unlisted, like .rk2, is served as application/octet-stream.
            String ext = path.toLowerCase(Locale.ROOT);
            if (ext.endsWith(".html")) mime = "text/html";
            else if (ext.endsWith(".js")) mime = "application/javascript";
            else if (ext.endsWith(".css")) mime = "text/css";
            else if (ext.endsWith(".json")) mime = "application/json";
            else if (ext.endsWith(".png")) mime = "image/png";
            else if (ext.endsWith(".jpg") || ext.endsWith(".jpeg")) mime = "image/jpeg";
            else if (ext.endsWith(".webp")) mime = "image/webp";
            else if (ext.endsWith(".gif")) mime = "image/gif";
            else if (ext.endsWith(".svg")) mime = "image/svg+xml";
            else if (ext.endsWith(".ico")) mime = "image/x-icon";
            else if (ext.endsWith(".woff")) mime = "font/woff";
            else if (ext.endsWith(".woff2")) mime = "font/woff2";
            else if (ext.endsWith(".ttf")) mime = "font/ttf";
            else if (ext.endsWith(".mp3")) mime = "audio/mpeg";
            else if (ext.endsWith(".ogg")) mime = "audio/ogg";
            else if (ext.endsWith(".wav")) mime = "audio/wav";
            else if (ext.endsWith(".mp4")) mime = "video/mp4";
            else if (ext.endsWith(".webm")) mime = "video/webm";
            else if (ext.endsWith(".rk2")) mime = "application/octet-stream";
            else mime = "application/octet-stream";
            // App code and data are never cached; other assets are cached long-term.
            String lname = path.toLowerCase(Locale.ROOT);
            // HTML, JS, JSON and .rk2 files are sent with no-store. Every other asset is cached
            // for 31536000 seconds (365 days) and marked immutable.
            boolean sensitive = lname.endsWith(".html") || lname.endsWith(".js")
                    || lname.endsWith(".json") || lname.endsWith(".rk2");
            String cc = sensitive ? "no-store" : "public, max-age=31536000, immutable";
            HashMap<String, String> headers = SecurityHelper.buildSecurityHeaders(mime, cc);
            // Byte ranges are advertised for every asset, whether or not this request asks for
            // one.
            headers.put("Accept-Ranges", "bytes");
            // Serve a single byte range (206) when one is requested.
            IntRange rangeReq = null;
            // The header map can be null. The lookup uses the exact key "Range".
            String rh = request.getRequestHeaders() == null
                    ? null : request.getRequestHeaders().get("Range");
            // An empty asset skips range parsing and is sent as a plain 200.
            if (rh != null && data.length > 0) {
                String r = rh.trim();
                if (r.startsWith("bytes=")) {
                    r = r.substring(6);
                    // Only the first range of a list such as "0-99,200-299" is honoured.
                    int comma = r.indexOf(',');
                    if (comma >= 0) r = r.substring(0, comma);
                    r = r.trim();
                    int dash = r.indexOf('-');
                    try {
                        // Suffix form: with 1200 bytes, "bytes=-500" gives 700-1199. A suffix
                        // larger than the file clamps the start to 0, and "-0" leaves no range, so
                        // the full body is sent.
                        if (dash == 0 && r.length() > 1) { // suffix: last N bytes
                            long suffix = Long.parseLong(r.substring(1));
                            rangeReq = suffix > 0 ? new IntRange(
                                    (int) Math.max(0, data.length - suffix),
                                    data.length - 1) : null;
                        } else if (dash > 0) {
                            long start = Long.parseLong(r.substring(0, dash));
                            long end = dash + 1 < r.length()
                                    ? Long.parseLong(r.substring(dash + 1)) : data.length - 1;
                            if (start >= 0 && start < data.length && end >= start) {
                                rangeReq = new IntRange((int) start, (int) Math.min(end, data.length - 1));
                            }
                        }
                    } catch (NumberFormatException ignored) { rangeReq = null; }
                }
            }
            byte[] body;
            int status;
            String reason;
            if (rangeReq != null) {
                // Copies just the chosen slice. Content-Range gives the inclusive start and end
                // plus the full size, e.g. "bytes 700-1199/1200".
                int len = rangeReq.count;
                byte[] part = new byte[len];
                System.arraycopy(data, rangeReq.start, part, 0, len);
                body = part;
                status = 206;
                reason = "Partial Content";
                headers.put("Content-Range", "bytes " + rangeReq.start + "-" + rangeReq.end
                        + "/" + data.length);
            } else {
                body = data;
                status = 200;
                reason = "OK";
            }
            // The length set here belongs to whichever body is sent, partial or full.
            headers.put("Content-Length", Integer.toString(body.length));
            String charset = SecurityHelper.textCharset(mime);
            return new WebResourceResponse(mime, charset, status, reason, headers,
                    new ByteArrayInputStream(body));
        }
        // Proxy authenticated audio requests on the remote host.
        AudioSession proxy = activity.audioSession;
        if (proxy != null && proxy.origin != null) {
            Uri target = request.getUrl();
            // The request must be HTTPS to the session host (compared without case) and have a
            // path under /a/.
            if (target != null && "https".equalsIgnoreCase(target.getScheme())
                    && proxy.host.equalsIgnoreCase(target.getHost())) {
                String audioPath = target.getPath();
                if (audioPath != null && audioPath.startsWith("/a/")) {
                    String method = request.getMethod() == null
                            ? "GET" : request.getMethod().toUpperCase(Locale.ROOT);
                    // Methods other than GET and HEAD get 405; a missing method is treated as GET.
                    if (!"GET".equals(method) && !"HEAD".equals(method)) {
                        return AudioSession.unavailableResponse(405);
                    }
                    LeaseManager manager = proxy.licenses;
                    // The licence status must be ok and a stored licence must be non-empty,
                    // otherwise the reply is 401.
                    if (!manager.getStatus().ok) {
                        return AudioSession.unavailableResponse(401);
                    }
                    String credential = manager.storedLicense();
                    if (credential == null || credential.isEmpty()) {
                        return AudioSession.unavailableResponse(401);
                    }
                    try {
                        String device = manager.deviceId();
                        // fetchSession is called for every proxied request, with the stored
                        // licence, the device id and the key store's public key. Its result
                        // becomes the bearer token.
                        String token = proxy.fetchSession(credential, device, proxy.keyStore.getPublicKeyBase64());
                        // Opens the exact URL the page asked for, sending the same method, the
                        // token and the device id header.
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(target.toString())
                                .openConnection();
                        connection.setRequestMethod(method);
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                        connection.setRequestProperty("x-device", device);
                        connection.setRequestProperty("Accept", "audio/mpeg");
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(15000);
                        connection.setReadTimeout(30000);
                        // getResponseCode sends the request and waits for the status, within the
                        // 15 s connect and 30 s read limits.
                        int code = connection.getResponseCode();
                        if (code >= 200 && code < 300) {
                            HashMap<String, String> audioHeaders = new HashMap<>();
                            audioHeaders.put("Content-Type", "audio/mpeg");
                            audioHeaders.put("Cache-Control", "private, no-store");
                            audioHeaders.put("Access-Control-Allow-Origin", "*");
                            // HEAD gets an empty 200 with Content-Length 0, and the upstream
                            // connection is closed straight away.
                            if ("HEAD".equals(method)) {
                                connection.disconnect();
                                audioHeaders.put("Content-Length", "0");
                                return new WebResourceResponse("audio/mpeg", null, 200, "OK", audioHeaders,
                                        new ByteArrayInputStream(new byte[0]));
                            }
                            // The upstream Content-Length is passed on only when the server sent
                            // one.
                            String contentLength = connection.getHeaderField("Content-Length");
                            if (contentLength != null) {
                                audioHeaders.put("Content-Length", contentLength);
                            }
                            InputStream stream = connection.getInputStream();
                            // The live connection stream is handed to the WebView unread, so the
                            // connection is not closed here. The upstream code (e.g. 206) is kept,
                            // but the reason text is always "OK".
                            return new WebResourceResponse("audio/mpeg", null, code, "OK", audioHeaders, stream);
                        }
                        // A non-2xx upstream status is passed to unavailableResponse unchanged.
                        // Any exception on the way, whether from the token fetch, the connection
                        // or the cast, becomes 502.
                        connection.disconnect();
                        return AudioSession.unavailableResponse(code);
                    } catch (Exception e) {
                        return AudioSession.unavailableResponse(502);
                    }
                }
            }
        }
        // Null lets the WebView load every other request itself.
        return null;
    }

    /** Builds the protected app page for the current licence, or null without one. */
    private static String serveHtml(LeaseManager lm) {
        // Callers turn null into a 403 response.
        if (lm == null) return null;
        // The lock keeps the cache check, the cache update and the disk write together when
        // intercepts run at the same time.
        synchronized (lm) {
            if (!lm.getStatus().ok || lm.sessionToken == null) return null;
            // The licence id is both the cache-key prefix and the watermark source. The watermark
            // takes its first 12 characters, so the id must be at least that long.
            String licenseId = lm.fingerprint();
            String tag;
            // The tag is the payload hash recorded for the cached licence's device. It is empty
            // when the licence, the payload or the hash is missing, or when anything throws.
            try {
                Lease2 entry = lm.cachedLicense;
                if (entry != null) {
                    PayloadEntry info = lm.config.findPayload(entry.device);
                    if (info != null) {
                        tag = info.hash;
                        if (tag == null) tag = "";
                    } else {
                        tag = "";
                    }
                } else {
                    tag = "";
                }
            } catch (Throwable e) {
                tag = "";
            }
            // A change of licence or payload hash produces a new key and so a rebuild. With no
            // hash, the key is the licence id followed by "|".
            String cacheKey = licenseId + "|" + tag;
            // Memory cache hit: the page built last time is returned as-is.
            if (cacheKey.equals(lm.lastRequestId) && lm.lastResponse != null) {
                return lm.lastResponse;
            }
            // A file on disk is reused only if it is larger than 1,000,000 bytes. Smaller files
            // are ignored, and the page is rebuilt and written over them.
            File file = LeaseManager.servedFile(cacheKey);
            if (file != null && file.isFile() && file.length() > 1000000L) {
                try {
                    // A failed read falls through to the rebuild below.
                    String cached = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    lm.lastRequestId = cacheKey;
                    lm.lastResponse = cached;
                    return cached;
                } catch (Exception e) {
                    // Rebuild the page below.
                }
            }
            // Adjust wording and the contact address in the source page.
            String src = lm.sessionToken.replace("\u0645\u062d\u06a9\u0645 \u062a\u0631\u0645\u0632",
                    "\u062a\u0631\u0645\u0632")
                    .replace("\u062a\u0631\u0645\u0632 \u0645\u062d\u06a9\u0645",
                    "\u062a\u0631\u0645\u0632")
                    .replace("\u0645\u062d\u06a9\u0645\u200c\u062a\u0631 \u062a\u0631\u0645\u0632",
                    "\u0628\u06cc\u0634\u062a\u0631 \u062a\u0631\u0645\u0632")
                    .replace("\u0645\u062d\u06a9\u0645 \u062a\u0631 \u062a\u0631\u0645\u0632",
                    "\u0628\u06cc\u0634\u062a\u0631 \u062a\u0631\u0645\u0632")
                    .replace("\u0645\u062d\u06a9\u0645 \u0648 \u0633\u0631\u06cc\u0639 \u062a\u0631\u0645\u0632",
                    "\u0633\u0631\u06cc\u0639 \u062a\u0631\u0645\u0632")
                    .replace("\u0645\u062d\u06a9\u0645 \u0648 \u0646\u0627\u06af\u0647\u0627\u0646\u06cc \u062a\u0631\u0645\u0632",
                    "\u0646\u0627\u06af\u0647\u0627\u0646\u06cc \u062a\u0631\u0645\u0632")
                    .replace("\u0645\u062d\u06a9\u0645 \u0648 \u06a9\u0627\u0645\u0644 \u062a\u0631\u0645\u0632",
                    "\u06a9\u0627\u0645\u0644 \u062a\u0631\u0645\u0632")
                    .replace("\u0646\u0627\u06af\u0647\u0627\u0646\u06cc \u0648 \u0645\u062d\u06a9\u0645",
                    "\u0646\u0627\u06af\u0647\u0627\u0646\u06cc")
                    .replace("\u06cc\u06a9\u200c\u0628\u0627\u0631\u0647 \u0645\u062d\u06a9\u0645",
                    "\u06cc\u06a9\u200c\u0628\u0627\u0631\u0647")
                    .replace("\u06cc\u06a9 \u0628\u0627\u0631\u0647 \u0645\u062d\u06a9\u0645",
                    "\u06cc\u06a9 \u0628\u0627\u0631\u0647")
                    .replace("old.contact@mail.example", "support@mail.example")
                    .replace("Old.contact@mail.example", "support@mail.example");
            // The full licence id goes into a meta tag. The watermark is fixed bottom-right,
            // nearly transparent (alpha .07), ignores pointer events, and sits at z-index
            // 2147483647, the largest 32-bit int, to stay on top.
            String meta = "<meta name=\"rk-license\" content=\"" + licenseId + "\">";
            String watermark = "<div id=\"rk-wm\" aria-hidden=\"true\" style=\"position:fixed;right:6px;bottom:4px;z-index:2147483647;font:10px/1 system-ui;color:rgba(23,43,70,.07);pointer-events:none;user-select:none\">RK-"
                    + licenseId.substring(0, 12) + "</div>";
            // The meta tag and protection style go right after the end of the head match, or at
            // the very start when there is no match.
            Matcher head = LeaseManager.headPattern.matcher(src);
            String page;
            if (head.find()) {
                page = src.substring(0, head.end()) + meta + PROTECT_CSS + src.substring(head.end());
            } else {
                page = meta + PROTECT_CSS + src;
            }
            // Add read-aloud buttons to quiz questions ahead of the TTS code.
            int ttsIndex = page.indexOf("const TTS_DIR = () =>");
            if (ttsIndex < 0) {
                ttsIndex = page.indexOf("const TTS_DIR=()=>");
            }
            if (ttsIndex >= 0) {
                page = page.substring(0, ttsIndex)
                        + "(function(){function add(){try{document.querySelectorAll('.qtools,.rk-audio-btn').forEach(function(x){if(!x.closest('#qz'))x.remove();});document.querySelectorAll('#qz article.card.q').forEach(function(art){if(art.querySelector('.qtools,.rk-audio-btn'))return;var h=art.querySelector('.qt');if(!h)return;var q=findQ(art);if(!q)return;if(typeof ttsText==='function'&&!ttsText(q))return;var b=document.createElement('button');b.type='button';b.className='qtb sp rk-audio-btn';b.innerHTML='&#128266; <span>'+(typeof t==='function'?t('sp_btn'):'Read aloud')+'</span>';b.onclick=function(){speak(q,b);};h.insertAdjacentElement('afterend',b);});}catch(e){}}add();try{new MutationObserver(add).observe(document.body,{childList:true,subtree:true});}catch(e){}})();"
                        + page.substring(ttsIndex);
            }
            // The watermark and protection script go before the body-end match, or are appended
            // when there is no match.
            Matcher bodyEnd = LeaseManager.bodyEndPattern.matcher(page);
            String html = bodyEnd.find()
                    ? page.substring(0, bodyEnd.start()) + watermark + PROTECT_JS + page.substring(bodyEnd.start())
                    : page + watermark + PROTECT_JS;
            // The memory cache is set before the disk write, so a failed write still serves this
            // page.
            lm.lastRequestId = cacheKey;
            lm.lastResponse = html;
            if (file != null) {
                try {
                    // The page is written to a .tmp sibling, then renamed, so the final file name
                    // never holds a half-written page. If the rename fails, the temp file is
                    // deleted and any older file stays.
                    File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        out.write(html.getBytes(StandardCharsets.UTF_8));
                    }
                    if (!tmp.renameTo(file)) {
                        tmp.delete();
                    }
                } catch (Exception e) {
                    // The page is still served from memory.
                }
            }
            return html;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Time since the activity marked gateLoadStartNanos, converted to milliseconds for the
        // log.
        long ms = (System.nanoTime() - activity.gateLoadStartNanos) / 1000000L;
        System.err.println("RkTime page finished " + ms + " ms " + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
        // Main-frame failures only.
        if (req.isForMainFrame()) {
            // The loading view may be null; it is only hidden when present.
            if (activity.loadingView != null) activity.loadingView.setVisibility(View.GONE);
            Toast.makeText(activity, "Could not load the app.", Toast.LENGTH_LONG).show();
        }
    }

    /** Never proceed on a TLS error. */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}
