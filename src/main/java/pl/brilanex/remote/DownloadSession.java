package pl.brilanex.remote;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.OutputStream;

import org.json.JSONObject;

public final class DownloadSession {
public final MainActivity activity; public final WebView webView; public WebMessagePort port; public long startedAt; public OutputStream stream; public Uri uri; public String fileName = ""; public long bytesWritten;

public DownloadSession(MainActivity activity, WebView webView) { this.activity = activity; this.webView = webView; }

/**
 * Closes the stream and deletes the partly written output at uri, ignoring errors. The port is
 * kept open so the session can start another download.
 */
public final void reset() {
    try { if (stream != null) stream.close(); } catch (Exception ignored) { } stream = null;
    if (uri != null) try { activity.getContentResolver().delete(uri, null, null); } catch (Exception ignored) { } uri = null; fileName = ""; bytesWritten = 0;
}
/**
 * Unlike reset, this also closes and forgets the message port.
 */
public final void close() { reset(); if (port != null) port.close(); port = null; }
/**
 * Ids of zero or below and a missing port send nothing. The port is read once into a local
 * variable, and posting errors are ignored.
 */
public final void sendReply(int id, boolean error) { final WebMessagePort current = port; if (current == null || id <= 0) return; try { current.postMessage(new WebMessage(new JSONObject().put("reply", id).put("error", error).toString())); } catch (Exception ignored) { } }
public final void showToast(String message) { Toast.makeText(activity, Strings.localize(activity, message), Toast.LENGTH_LONG).show(); }
}
