/*
 * Reports the result of applying a description from applySdp: each outcome posts a ReplyRunnable
 * to the manager's handler, an error on failure and an empty success otherwise. The create
 * callbacks are empty.
 */
package pl.brilanex.remote;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SdpSetObserver implements SdpObserver {
	public final PeerState session;
	public final ReplyHandler target;

	public SdpSetObserver(PeerState session, ReplyHandler target) {
		this.session = session;
		this.target = target;
	}

	@Override
	public void onCreateFailure(String error) {}
	@Override
	public void onCreateSuccess(SessionDescription description) {}

	@Override
	public void onSetFailure(String error) {
		session.manager.handler.post(new ReplyRunnable(target, 0));
	}

	@Override
	public void onSetSuccess() {
		session.manager.handler.post(new ReplyRunnable(target, 1));
	}
}
