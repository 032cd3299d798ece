package pl.brilanex.remote;

import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/**
 * Swallows console messages and denies every permission request, whatever the kind.
 */
public final class QuietChromeClient extends WebChromeClient {
	public final int kind;

	public QuietChromeClient(int kind) {
		this.kind = kind;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		return true;
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		request.deny();
	}
}
