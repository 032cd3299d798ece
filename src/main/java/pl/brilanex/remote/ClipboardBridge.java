/*
 * Turns JSON messages from one page into device clipboard actions. receive parses each message; a
 * write is rate-limited through the shared timestamp, and a read replies over port.
 */
package pl.brilanex.remote;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The page's clipboard channel: write puts normalized text on the device clipboard at most once
 * per 100 ms, read answers with the current clip's text.
 */
public final class ClipboardBridge {
	public final WebView webView;
	/**
	 * Replies to read go out on this port; receive only uses it and never assigns it.
	 */
	public WebMessagePort port;
	/**
	 * Elapsed-realtime milliseconds of the last write that reached the clipboard; 0 until the
	 * first one.
	 */
	public long timestamp;

	public ClipboardBridge(WebView webView) {
		this.webView = webView;
	}

	public void receive(String data) {
		try {
			final JSONObject message = new JSONObject(data);
			final ClipboardManager clipboard = webView.getContext().getSystemService(ClipboardManager.class);
			switch (message.optString("op")) {
				case "write": {
					final long now = SystemClock.elapsedRealtime();
					// With the last write at 1000 ms, a write at 1099 ms is dropped and one at
					// 1100 ms goes through.
					if (now - timestamp < 100) return;
					final String text = ClipboardHelper.normalize(message.getString("text"));
					// Set only after normalize returns, so a write whose text is missing or fails
					// normalization does not open a new 100 ms window.
					timestamp = now;
					clipboard.setPrimaryClip(ClipData.newPlainText("Brilanex Remote", text));
					break;
				}
				case "read": {
					final ClipData clip = clipboard.getPrimaryClip();
					// An empty clipboard or a clip with no items answers with an empty string;
					// coerceToText also turns non-text items into text.
					final CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(webView.getContext()) : "";
					port.postMessage(new WebMessage(ScreenShareManager.buildJson("op", "clipboard", "text", text.toString()).toString()));
					break;
				}
			}
		} catch (Exception ignored) {
		}
	}
}
