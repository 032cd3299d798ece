package pl.brilanex.remote;

import android.webkit.WebView;

import java.util.function.Predicate;

public final class WebViewFilter implements Predicate {
	@Override
	public final boolean test(Object o) {
		// The raw Predicate receives Object, so any non-WebView argument throws
		// ClassCastException.
		return MainActivity.isClosed((WebView) o);
	}
}
