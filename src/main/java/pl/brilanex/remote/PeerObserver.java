/*
 * Serves as the PeerConnection observer for one session and captures the session and its nonce at
 * creation. Each forwarded event becomes a SessionEventRunnable posted to the manager's handler,
 * so its handling runs on that handler's thread rather than inside the WebRTC callback. The kind
 * codes are 7 for a connection state, 5 for a new data channel and 6 for a local candidate.
 */
package pl.brilanex.remote;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Forwards connection state, incoming data channels and local ICE candidates to the manager's
 * handler, tagged with the session's nonce. All other events are ignored.
 */
public final class PeerObserver implements PeerConnection.Observer {
	public final PeerState session;
	/**
	 * Copied into every posted event.
	 */
	public final String nonce;

	public PeerObserver(PeerState session, String nonce) {
		this.session = session;
		this.nonce = nonce;
	}

	@Override
	public void onAddStream(MediaStream stream) {}

	@Override
	public void onConnectionChange(PeerConnection.PeerConnectionState state) {
		session.manager.handler.post(
			new SessionEventRunnable(this, nonce, state, 7)
		);
	}

	@Override
	public void onDataChannel(DataChannel channel) {
		session.manager.handler.post(
			new SessionEventRunnable(this, nonce, channel, 5)
		);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		session.manager.handler.post(
			new SessionEventRunnable(this, nonce, candidate, 6)
		);
	}

	@Override
	public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
	@Override
	public void onIceConnectionReceivingChange(boolean receiving) {}
	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
	@Override
	public void onRemoveStream(MediaStream stream) {}
	@Override
	public void onRenegotiationNeeded() {}
	@Override
	public void onSignalingChange(PeerConnection.SignalingState state) {}
}
