/*
 * Carries one deferred UI or service action as a Runnable: the kind code fixed at construction
 * selects the call that run makes, and context and arg are cast to the types that call needs.
 */
package pl.brilanex.remote;

import android.content.ContextWrapper;

import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
	public final int kind;
	public final ContextWrapper context;
	public final Object arg;

	public ActionRunnable(ContextWrapper context, Object arg, int kind) {
		this.kind = kind;
		this.context = context;
		this.arg = arg;
	}

	@Override
	public void run() {
		// Kind 0 removes a peer, 1 shows a message, and any other value sends arg as JSON; a
		// context or arg of the wrong type throws ClassCastException here.
		switch (kind) {
			case 0: HostService.removePeer((HostService)context, (String)arg); break;
			case 1: MainActivity.showMessage((MainActivity)context, (String)arg); break;
			default: MainActivity.sendJson((MainActivity)context, (JSONObject)arg);
		}
	}
}
