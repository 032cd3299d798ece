package pl.brilanex.remote;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

/**
 * A non-null response from shouldInterceptRequest replaces the network load, so no service worker
 * request is fetched.
 */
public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
	// Every service worker request gets the same substitute response.
	@Override
	public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
		return WebAccessPolicy.deniedResponse();
	}
}
