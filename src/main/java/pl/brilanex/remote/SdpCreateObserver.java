/*
 * Receives the result of creating a session description for one session. A failure is posted as an
 * error reply; a success posts the description, with the nonce and reply target, as a kind 2
 * HostServiceCallback. The set callbacks are empty.
 */
package pl.brilanex.remote;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SdpCreateObserver implements SdpObserver {
	public final PeerState session;
	public final String nonce;
	public final ReplyHandler target;

	public SdpCreateObserver(PeerState session, String nonce, ReplyHandler target) {
		this.session = session;
		this.nonce = nonce;
		this.target = target;
	}

	@Override
	public void onCreateFailure(String error) {
		session.manager.handler.post(new ReplyRunnable(target, 0));
	}
	@Override
	public void onCreateSuccess(SessionDescription description) {
		session.manager.handler.post(
			new HostServiceCallback(this, nonce, target, description, 2)
		);
	}
	@Override
	public void onSetFailure(String error) {}
	@Override
	public void onSetSuccess() {}
}
