/*
 * Limits the host WebView to two bundled assets and wires the page to the service.
 * shouldInterceptRequest serves the host page and script from the app's assets and denies every
 * other request, shouldOverrideUrlLoading blocks navigation away from the host page, and
 * onPageFinished opens a message channel and sends the configuration once. A TLS error and a lost
 * renderer both mark the service failed and stop it.
 */
package pl.brilanex.remote;

import android.net.Uri;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public final class HostWebViewClient extends WebViewClient {
	public final HostService service;

	public HostWebViewClient(HostService service) {
		this.service = service;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Acts only for the host page, only while the service is not closing, and only once,
		// because a non-null port means the channel is already set up.
		if (!url.equals("https://app.remote-service.example/__brilanex_android__/host.html") || service.closing || service.port != null) return;
		// Hands one end of a message channel to the host page and sends it the configuration.
		WebMessagePort[] ports = service.engine.createWebMessageChannel();
		// Port 0 stays native, with its callbacks delivered on service.main; port 1 goes to the
		// page, with delivery restricted to the service origin.
		service.port = ports[0];
		service.port.setWebMessageCallback(new MessageHandler(this, 2), service.main);
		service.engine.postWebMessage(
			new WebMessage(
				"brilanex-native-host-v1",
				new WebMessagePort[]{ports[1]}
			),
			Uri.parse("https://app.remote-service.example")
		);
		// The config carries the identity fields, the certificate and the peer's current width and
		// height; absent identity keys become empty strings through optString.
		service.send(ScreenShareManager.buildJson(
			"op", "config",
			"server", "https://app.remote-service.example",
			"id", service.identity.optString("id"),
			"secret", service.identity.optString("secret"),
			"password", service.identity.optString("password"),
			"name", service.identity.optString("name"),
			"certificate", service.certificate,
			"width", service.peer.width,
			"height", service.peer.height,
			"testing", false
		));
	}

	@Override
	public void onReceivedSslError(
		WebView view,
		SslErrorHandler handler,
		SslError error
	) {
		// The load is cancelled rather than continued, so no certificate error is accepted.
		handler.cancel();
		service.status("failed");
		service.stopSelf();
	}

	@Override
	public boolean onRenderProcessGone(
		WebView view,
		RenderProcessGoneDetail detail
	) {
		service.status("failed");
		service.stopSelf();
		// Returning true reports the renderer loss as handled, so the app process survives while
		// the service stops itself.
		return true;
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(
		WebView view,
		WebResourceRequest request
	) {
		Uri uri = request.getUrl();
		if (!WebAccessPolicy.isAllowedUrl(uri)) return WebAccessPolicy.deniedResponse();
		// Even an allowed URL is denied unless its path is exactly the host page or the host
		// script.
		if (!uri.getPath().equals("/__brilanex_android__/host.html") && !uri.getPath().equals("/__brilanex_android__/host.js"))
			return WebAccessPolicy.deniedResponse();
		try {
			// The path chooses the asset: host.js for the script, host.html otherwise.
			String asset = uri.getPath().endsWith(".js")
				? "host.js"
				: "host.html";
			HashMap<String, String> headers = new HashMap<>();
			headers.put("Cache-Control", "no-store");
			headers.put(
				"Content-Security-Policy",
				"default-src 'none'; "
					+ "script-src 'self'; "
					+ "connect-src 'self'; "
					+ "frame-src 'none'; "
					+ "base-uri 'none'"
			);
			return new WebResourceResponse(
				asset.endsWith(".js") ? "text/javascript" : "text/html",
				"UTF-8",
				200,
				"OK",
				headers,
				service.getAssets().open(asset)
			);
		} catch (Exception error) {
			// A failure while opening the asset returns the same denial as a blocked URL.
			return WebAccessPolicy.deniedResponse();
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(
		WebView view,
		WebResourceRequest request
	) {
		// Returning true cancels navigation, so only the exact host page URL may load in this
		// view.
		return !request.getUrl().toString().equals("https://app.remote-service.example/__brilanex_android__/host.html");
	}
}
