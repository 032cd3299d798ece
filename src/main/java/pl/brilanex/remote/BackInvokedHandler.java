/*
 * Forwards each system back-invoked callback to MainActivity.handleBack, passing the activity
 * given when the handler was built.
 */
package pl.brilanex.remote;

import android.window.OnBackInvokedCallback;

public final class BackInvokedHandler implements OnBackInvokedCallback {
public final MainActivity activity; public BackInvokedHandler(MainActivity activity) { this.activity = activity; }
@Override public final void onBackInvoked() { MainActivity.handleBack(activity); }
}
