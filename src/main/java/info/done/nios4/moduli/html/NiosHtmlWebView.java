/*
 * A WebView that shows either a compiled HTML template or an external URL. compileAndLoadHTML
 * expands the template with NiosHtmlUtils, downloads the files it needs, and only then calls
 * loadHTML. Links with the nios scheme are parsed as JSON actions and passed to the Listener.
 * Other links open in an external activity once the page has been loaded for more than 500 ms;
 * before that, the WebView follows them itself. The Listener also hears when a progress indicator
 * should show or hide.
 */
package info.done.nios4.moduli.html;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import info.done.nios4.master.DatabaseManager;
import info.done.nios4.stampa.PrintRequiredFiles;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class NiosHtmlWebView extends WebView {

    private PrintRequiredFiles requiredFiles;
    /**
     * Passed to the listener on page start, so only pages loaded as external URLs show progress
     * while loading.
     */
    private boolean isExternal = false;
    /**
     * Time in ms used to tell user clicks from loads; null keeps every non-nios navigation inside
     * the WebView.
     */
    private Long onPageFinishedTime = null;
    /**
     * Kept until the download completes, and dropped by clear().
     */
    private PrintRequiredFiles.SimpleDownloadCallback requiredFilesDownloadCallback = null;
    private Listener listener = null;

    public NiosHtmlWebView(Context context) {
        super(context);
        init();
    }

    public NiosHtmlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NiosHtmlWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        getSettings().setTextZoom(100);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (StringUtils.equalsAnyIgnoreCase(request.getUrl().getScheme(), "nios")) {
                    if (listener != null) {
                        JSONObject jobj = SynconeJSONUtils.parseJSONObject(StringUtils.stripStart(request.getUrl().getSchemeSpecificPart(), "//"));
                        listener.onPerformAction(jobj);
                    }
                    return true;
                } else if (onPageFinishedTime != null && onPageFinishedTime < (new Date().getTime() - 500)) {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (listener != null) {
                    listener.onWebViewProgressVisibility(isExternal);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                onPageFinishedTime = new Date().getTime();
                if (listener != null) {
                    listener.onWebViewProgressVisibility(false);
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadExternalURL(String url) {
        isExternal = true;
        onPageFinishedTime = null;
        // File access is off for external pages, and the null time keeps their redirects inside
        // the WebView.
        getSettings().setAllowFileAccess(false);
        loadUrl(url);
        setVisibility(VISIBLE);
    }

    public void compileAndLoadHTML(final String html) {
        Context context = getContext();
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
        boolean openDatabase = syncone.openDatabase();
        // requiredFiles is replaced here and filled by the image pass.
        String compiledHtml = NiosHtmlUtils.compileHTML(syncone, html, requiredFiles = new PrintRequiredFiles(syncone));
        if (listener != null) {
            // Progress shows only when files must be downloaded.
            listener.onWebViewProgressVisibility(!requiredFiles.isEmpty());
        }
        requiredFilesDownloadCallback = new PrintRequiredFiles.SimpleDownloadCallback() {
            @Override
            public void onComplete() {
                if (listener != null) {
                    listener.onWebViewProgressVisibility(false);
                }
                // The compiled HTML is loaded only once the download callback reports completion.
                loadHTML(compiledHtml);
                requiredFilesDownloadCallback = null;
            }
        };
        requiredFiles.download(context, true, requiredFilesDownloadCallback);
        // The database is closed only if openDatabase returned true.
        if (openDatabase) {
            syncone.closeDatabase();
        }
    }

    public void loadHTML(String html) {
        isExternal = false;
        // Setting the time here means links clicked more than 500 ms after this call leave the
        // app, even before onPageFinished.
        onPageFinishedTime = new Date().getTime();
        getSettings().setAllowFileAccess(true);
        // Relative references resolve against the base "print/", with file access enabled for this
        // content.
        loadDataWithBaseURL("print/", fixHTML(html), "text/html; charset=utf-8", "utf-8", null);
        setVisibility(VISIBLE);
    }

    private static String fixHTML(String html) {
        // Each quoted nios URL has its HTML entities decoded and is then encoded with Uri.encode,
        // so the JSON reaches shouldOverrideUrlLoading intact. Matches are handled last-first so
        // offsets stay valid.
        Matcher urlMatcher = Pattern.compile("\"nios://([^\"]+)\"", Pattern.MULTILINE).matcher(html);

        List<MatchResult> urlMatchResult = new ArrayList<>();
        while (urlMatcher.find()) {
            urlMatchResult.add(urlMatcher.toMatchResult());
        }
        Collections.reverse(urlMatchResult);
        for (MatchResult matchResult : urlMatchResult) {
            String fixedUrl = Uri.encode(StringEscapeUtils.unescapeHtml4(matchResult.group(1)), "UTF-8");
            html = html.substring(0, matchResult.start(1)) + fixedUrl + html.substring(matchResult.end(1));
        }

        return html;
    }

    public void clear() {
        // Restores the external-style state: file access off, callback and files dropped, and the
        // view hidden but still taking up layout space.
        isExternal = true;
        onPageFinishedTime = null;
        requiredFilesDownloadCallback = null;
        requiredFiles = null;
        getSettings().setAllowFileAccess(false);
        setVisibility(INVISIBLE);
    }

    public interface Listener {
        void onPerformAction(JSONObject jobj);

        void onWebViewProgressVisibility(boolean webViewProgress);
    }
}
