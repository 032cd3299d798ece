/*
 * Serves the owner page's three bundled files (owner.html, owner.js, owner.css) from the app
 * assets under one fixed appassets URL, and answers every other request with WebAccessPolicy's
 * denied response. Navigation is held to that exact page, and TLS errors cancel the load. When the
 * page finishes loading, a message channel is created. One end is stored in the shared
 * controller's messagePort, which OwnerWebController.sendMessage writes through. The other end is
 * posted to the page. The messagePort null check means the channel is made at most once per
 * controller.
 */
package pl.brilanex.remote;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public final class AssetWebViewClient extends WebViewClient {
    public final OwnerWebController controller;
    public final MainActivity activity;
    public final ActivityRef activityRef;

    public AssetWebViewClient(OwnerWebController controller, MainActivity activity, ActivityRef activityRef) {
        this.controller = controller;
        this.activity = activity;
        this.activityRef = activityRef;
    }

    @Override public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        final String url = request.getUrl().toString();
        // Only an exact string match picks an asset, so any added query, fragment, other path or
        // other scheme yields null and a denied response.
        final String name = url.equals("https://appassets.androidplatform.net/brilanex/owner.html") ? "owner.html" : url.equals("https://appassets.androidplatform.net/brilanex/owner.js") ? "owner.js" : url.equals("https://appassets.androidplatform.net/brilanex/owner.css") ? "owner.css" : null;
        if (name == null) return WebAccessPolicy.deniedResponse();
        try {
            HashMap<String, String> headers = new HashMap<>();
            // no-store keeps the WebView from reusing a cached copy. The policy limits scripts and
            // styles to the same origin and images to the same origin or data URLs, and blocks
            // connections, frames, base and form targets.
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; img-src 'self' data:; connect-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'");
            // The MIME type follows the extension. If the asset cannot be opened, open throws and
            // the catch below returns the denied response instead.
            return new WebResourceResponse(name.endsWith(".js") ? "text/javascript" : name.endsWith(".css") ? "text/css" : "text/html", "UTF-8", 200, "OK", headers, activity.getAssets().open(name));
        } catch (Exception ignored) {
            return WebAccessPolicy.deniedResponse();
        }
    }

    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only the exact owner URL may load inside the
        // view.
        return !"https://appassets.androidplatform.net/brilanex/owner.html".equals(request.getUrl().toString());
    }

    @Override public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling rather than proceeding means a page with a certificate error never loads.
        handler.cancel();
    }

    @Override public final void onPageFinished(WebView view, String url) {
        final WebView webView = controller.webView;
        // Skips other URLs, closed controllers, and reloads after a port already exists.
        if (!"https://appassets.androidplatform.net/brilanex/owner.html".equals(url) || controller.closed || controller.messagePort != null) return;
        final WebMessagePort[] ports = webView.createWebMessageChannel();
        controller.messagePort = ports[0];
        ports[0].setWebMessageCallback(new MessageHandler(this, 4));
        // The target origin limits delivery to the appassets origin, and the second port travels
        // with the message.
        webView.postWebMessage(new WebMessage("brilanex-owner-v1", new WebMessagePort[] { ports[1] }), Uri.parse("https://appassets.androidplatform.net"));
    }

}
