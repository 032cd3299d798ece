/*
 * Connects the WebViews to the app's page lifecycle. When a page that WebAccessPolicy allows
 * finishes loading, it flushes cookies, resets the download session, injects the downloads.js
 * asset and opens a clipboard message channel if none exists. It then installs the client bridge.
 * When a page starts loading, it closes the previous page's clipboard port and, for the main
 * browser, the client port, so the next finished page starts fresh. Main-frame load errors and all
 * SSL errors are reported through activity.clientError, and navigation outside the policy is kept
 * out of the WebView.
 */
package pl.brilanex.remote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;

public final class AppWebViewClient extends WebViewClient {
	public final MainActivity activity;
	public final DownloadSession downloads;

	public AppWebViewClient(MainActivity activity, DownloadSession downloads) {
		this.activity = activity;
		this.downloads = downloads;
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		// Pages the policy rejects get no cookie flush, script, port or bridge; the whole block is
		// skipped.
		if(WebAccessPolicy.isAllowedUrl(Uri.parse(url))) {
			CookieManager.getInstance().flush();
			downloads.close();
			try {
				// The script is read through StreamUtils.readLimited with a limit of 20000 bytes.
				// Any failure to read or evaluate it is swallowed, so clipboard and bridge setup
				// still run.
				var script = new String(StreamUtils.readLimited(downloads.activity.getAssets().open("downloads.js"), 20000), StandardCharsets.UTF_8);
				downloads.webView.evaluateJavascript(script, new ResultCallback(downloads, 0));
			} catch(Exception ignored) {
			}
			var clipboard = activity.clipboards.get(view);
			if(clipboard != null) {
				var clipboardView = clipboard.webView;
				// A channel is created only while no port exists; onPageStarted clears the port,
				// so each loaded page gets one channel. The clipboard view's own current URL is
				// checked, since it may differ from view.
				if(clipboard.port == null) {
					var current = clipboardView.getUrl();
					if(current != null && WebAccessPolicy.isAllowedUrl(Uri.parse(current))) {
						// Hand one end of a fresh channel to the page for clipboard messages.
						var ports = clipboardView.createWebMessageChannel();
						(clipboard.port = ports[0]).setWebMessageCallback(new MessageHandler(clipboard, 0));
						// The port is posted with a fixed target origin, so the WebView delivers
						// it only to a page loaded from that origin.
						clipboardView.postWebMessage(new WebMessage("brilanex-clipboard-v1", new WebMessagePort[]{ports[1]}),
								Uri.parse("https://web.portal.example"));
					}
				}
			}
			activity.installClientBridge(view);
		}
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		var clipboard = activity.clipboards.get(view);
		if(clipboard != null) {
			// Resetting the timestamp and closing the port here makes onPageFinished create a new
			// channel for the next page.
			clipboard.timestamp = 0L;
			var port = clipboard.port;
			if(port != null) {
				port.close();
				clipboard.port = null;
			}
		}
		if(view == activity.browser) {
			// Only the main browser's readiness flag and client port are reset, so they do not
			// carry over from the previous page.
			activity.clientReady = false;
			if(activity.clientPort != null) {
				activity.clientPort.close();
				activity.clientPort = null;
			}
		}
	}

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		// Subresource failures are ignored; only a failed main-frame load shows the error.
		if(request.isForMainFrame())
			activity.clientError(view, activity.tr("Brak po\u0142\u0105czenia z serwerem."));
	}

	@Override
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		// Every SSL error cancels the load; there is no path that proceeds.
		handler.cancel();
		activity.clientError(view, activity.tr("Nie mo\u017cna potwierdzi\u0107 bezpiecznego po\u0142\u0105czenia."));
	}

	// Foreign links stay out of the WebView; user-initiated https links open externally.
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		// Returning true blocks the load, while false lets the WebView load it. Blob URLs from the
		// portal origin stay in the WebView even though the policy rejects them.
		if(!WebAccessPolicy.isAllowedUrl(request.getUrl())
				&& !request.getUrl().toString().startsWith("blob:https://web.portal.example/")) {
			// For example, a tapped https link to another host opens in an external app, while an
			// http link or a navigation without a gesture is simply dropped.
			if(request.hasGesture() && "https".equals(request.getUrl().getScheme())) {
				var intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
				activity.startActivity(intent);
			}
			return true;
		}
		return false;
	}
}
