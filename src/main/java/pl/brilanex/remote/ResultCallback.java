/*
 * Receives a WebView value callback and dispatches by kind. For kind 0, it ignores the value and
 * opens the download channel for a DownloadSession target. Any other kind passes the value to
 * MainActivity.handleScriptResult with the target cast to MainActivity.
 */
package pl.brilanex.remote;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

public final class ResultCallback implements ValueCallback<String> {
public final int kind; public final Object target;
public ResultCallback(Object target, int kind) { this.kind = kind; this.target = target; }
@Override
public final void onReceiveValue(String value) {
switch (kind) {
case 0: { final DownloadSession s = (DownloadSession) target;
// Hands the page one end of a message channel for downloads, if its URL is allowed.
final WebView webView = s.webView; if (!WebAccessPolicy.isAllowedUrl(Uri.parse(webView.getUrl()))) return; final WebMessagePort[] ports = webView.createWebMessageChannel(); s.port = ports[0]; s.port.setWebMessageCallback(new MessageHandler(s, 1)); webView.postWebMessage(new WebMessage("brilanex-downloads-v1", new WebMessagePort[]{ports[1]}), Uri.parse("https://web.portal.example")); break; }
default: MainActivity.handleScriptResult((MainActivity) target, value); break;
} }
}
