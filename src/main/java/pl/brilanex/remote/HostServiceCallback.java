/*
 * Runnable that carries one deferred action chosen by an action code. Code 0 calls
 * HostService.respondGated. Code 1 forwards bytes received on a DataChannel as a Base64 "data"
 * message with the channel's label. Any other code replies with a created SessionDescription's
 * type and SDP. The fields are untyped and cast in run according to the code, so the caller must
 * pair each code with matching argument types, or run throws ClassCastException.
 */
package pl.brilanex.remote;

import android.util.Base64;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.SessionDescription;

public final class HostServiceCallback implements Runnable {
	public final int action;
	public final Object owner;
	public final String sessionId;
	public final Object subject;
	public final Object payload;

	public HostServiceCallback(Object owner, String sessionId, Object subject, Object payload, int action) {
		this.action = action;
		this.owner = owner;
		this.sessionId = sessionId;
		this.subject = subject;
		this.payload = payload;
	}

	/**
	 * This typed constructor always selects action 0.
	 */
	public HostServiceCallback(String sessionId, String owner, ClientConnection subject, JSONObject payload) {
		this.action = 0;
		this.sessionId = sessionId;
		this.owner = owner;
		this.subject = subject;
		this.payload = payload;
	}

	@Override
	public final void run() {
		switch(action) {
		case 0 -> HostService.respondGated(sessionId, (String) owner, (ClientConnection) subject, (JSONObject) payload);
		case 1 -> {
			var observer = (DataChannelObserver) owner;
			var channel = (DataChannel) subject;
			var data = (byte[]) payload;
			var session = observer.session;
			// Only forward while the session that received the data is still the current one.
			if(session.isCurrent() && sessionId.equals(session.nonce))
				session.send("data", ScreenShareManager.buildJson("label", channel.label(), "data", Base64.encodeToString(data, Base64.NO_WRAP)));
		}
		default -> {
			var observer = (SdpCreateObserver) owner;
			var callback = (ReplyHandler) subject;
			var description = (SessionDescription) payload;
			var session = observer.session;
			// As with data, a description produced for a session that is no longer current, or has
			// another nonce, is dropped without a reply.
			if(session.isCurrent() && sessionId.equals(session.nonce))
				callback.sendReply(ScreenShareManager.buildJson("type", description.type.canonicalForm(), "sdp", description.description));
		}
		}
	}
}
