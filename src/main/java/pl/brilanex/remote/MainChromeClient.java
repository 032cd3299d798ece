/*
 * Handles web-content callbacks for the main activity's browser: popup windows, fullscreen video,
 * file choosing, and silenced console output and permission requests. New windows and the
 * fullscreen container are added on top of the activity's root layout and stored in its fields, so
 * the activity can close or hide them later.
 */
package pl.brilanex.remote;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

public final class MainChromeClient extends WebChromeClient {
	public final MainActivity activity;

	public MainChromeClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCloseWindow(WebView window) {
		activity.closeBrowser(window);
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		return true;
	}

	@Override
	public boolean onCreateWindow(
		WebView source,
		boolean dialog,
		boolean gesture,
		Message resultMsg
	) {
		// Popups without a user gesture are refused; an accepted one hides the main browser and
		// every earlier window, so only the newest is visible.
		if (!gesture) return false;
		WebView child = activity.createBrowser();
		activity.browser.setVisibility(View.GONE);
		for (WebView window : activity.sessions)
			window.setVisibility(View.GONE);
		activity.sessions.add(child);
		activity.root.addView(
			child,
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
		);
		activity.updateSystemBars();
		((WebView.WebViewTransport)resultMsg.obj).setWebView(child);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		// A 1x1 black bitmap replaces the default poster shown before a video plays.
		Bitmap poster = Bitmap.createBitmap(
			1,
			1,
			Bitmap.Config.ARGB_8888
		);
		poster.eraseColor(Color.BLACK);
		return poster;
	}

	@Override
	public void onHideCustomView() {
		activity.hideFullscreen();
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		request.deny();
	}

	@Override
	public void onShowCustomView(
		View view,
		WebChromeClient.CustomViewCallback callback
	) {
		// Only one fullscreen view is allowed at a time; a second request is dismissed at once
		// through its own callback.
		if (activity.fullscreen != null) {
			callback.onCustomViewHidden();
			return;
		}
		activity.fullscreenCallback = callback;
		activity.fullscreen = new FrameLayout(activity);
		activity.fullscreen.setBackgroundColor(Color.BLACK);
		activity.fullscreen.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.root.addView(activity.fullscreen, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.getWindow().getInsetsController()
			.hide(WindowInsets.Type.systemBars());
	}

	@Override
	public boolean onShowFileChooser(
		WebView view,
		ValueCallback<Uri[]> callback,
		WebChromeClient.FileChooserParams params
	) {
		// A pending chooser callback is answered with null first, since each callback must receive
		// exactly one answer.
		if (activity.chooser != null) activity.chooser.onReceiveValue(null);
		activity.chooser = callback;
		try {
			// Request code 303 matches the result back to this chooser; multiple selection is
			// allowed only in multi-file mode.
			activity.startActivityForResult(
				new Intent(Intent.ACTION_OPEN_DOCUMENT)
					.setType("*/*")
					.addCategory(Intent.CATEGORY_OPENABLE)
					.putExtra(
						Intent.EXTRA_ALLOW_MULTIPLE,
						params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
					),
				303
			);
			return true;
		} catch (Exception ignored) {
			// If the launch throws, the chooser is cleared and cancelled with null.
			activity.chooser = null;
			callback.onReceiveValue(null);
			return false;
		}
	}
}
