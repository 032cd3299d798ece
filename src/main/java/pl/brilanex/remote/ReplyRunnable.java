/*
 * Defers a reply to the handler thread: kind 0 sends the error, and any other kind sends a success
 * with an empty result object.
 */
package pl.brilanex.remote;

import org.json.JSONObject;

public final class ReplyRunnable implements Runnable {
	public final int kind;
	public final ReplyHandler target;

	public ReplyRunnable(ReplyHandler target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: target.sendError(); break;
			default: target.sendReply(new JSONObject());
		}
	}
}
