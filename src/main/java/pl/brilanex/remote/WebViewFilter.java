/*
 * Predicate that matches the WebViews MainActivity.isClosed reports as closed.
 */
package pl.brilanex.remote;

import android.webkit.WebView;

import java.util.function.Predicate;

public final class WebViewFilter implements Predicate<WebView> {
	@Override
	public final boolean test(WebView window) {
		return MainActivity.isClosed(window);
	}
}
