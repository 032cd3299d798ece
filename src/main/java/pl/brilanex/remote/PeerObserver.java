package pl.brilanex.remote;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Forwards connection state, incoming data channels and local ICE candidates to the manager's
 * handler, tagged with the client id. All other events are ignored.
 */
public final class PeerObserver implements PeerConnection.Observer {
	public final PeerState session;
	public final String cid;

	public PeerObserver(PeerState session, String cid) {
		this.session = session;
		this.cid = cid;
	}

	@Override
	public void onAddStream(MediaStream stream) {}

	@Override
	public void onConnectionChange(PeerConnection.PeerConnectionState state) {
		// WebRTC calls observers on its own thread, so the work is posted rather than done here.
		session.manager.handler.post(
			new SessionEventRunnable(this, cid, state, 7)
		);
	}

	@Override
	public void onDataChannel(DataChannel channel) {
		session.manager.handler.post(
			new SessionEventRunnable(this, cid, channel, 5)
		);
	}

	@Override
	public void onIceCandidate(IceCandidate candidate) {
		session.manager.handler.post(
			new SessionEventRunnable(this, cid, candidate, 6)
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
