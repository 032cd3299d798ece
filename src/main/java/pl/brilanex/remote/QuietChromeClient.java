/*
 * Returning true from onConsoleMessage marks each message handled, so nothing is logged; every
 * other chrome callback keeps its default behavior.
 */
package pl.brilanex.remote;

import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/**
 * Swallows console messages and denies every permission request.
 */
public final class QuietChromeClient extends WebChromeClient {
	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		return true;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		request.deny();
	}
}
