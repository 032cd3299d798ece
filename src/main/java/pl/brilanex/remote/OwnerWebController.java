/*
 * Builds the owner WebView with JavaScript on and file, content and DOM storage access off,
 * installs the asset client and loads the owner page. messagePort stays null until
 * AssetWebViewClient sets it after the page loads. sendMessage silently drops messages while it is
 * null or once closed is set, so early messages are lost rather than queued.
 */
package pl.brilanex.remote;

import android.annotation.SuppressLint;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONObject;

public final class OwnerWebController {
    public boolean closed;
    public final WebView webView;
    public WebMessagePort messagePort;

    @SuppressLint("SetJavaScriptEnabled")
    public OwnerWebController(MainActivity activity, ActivityRef activityRef) {
        webView = new WebView(activity);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setDomStorageEnabled(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebChromeClient(new QuietChromeClient());
        webView.setWebViewClient(new AssetWebViewClient(this, activity, activityRef));
        webView.loadUrl("https://appassets.androidplatform.net/brilanex/owner.html");
    }

    /**
     * The JSON object is serialised to its string form as the message data.
     */
    public final void sendMessage(JSONObject message) { if (!closed && messagePort != null) messagePort.postMessage(new WebMessage(message.toString())); }

}
