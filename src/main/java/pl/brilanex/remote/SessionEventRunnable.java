package pl.brilanex.remote;

import android.content.Context;

import java.util.Locale;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * The app's dispatch runnable for peer events posted to the manager's handler. Kind 3 stores an
 * owner chat message; the peer kinds act only while their session is current and key is its nonce.
 */
public final class SessionEventRunnable implements Runnable {
	public final int kind;
	public final Object owner;
	public final Object key;
	public final Object value;

	public SessionEventRunnable(Object owner, Object key, Object value, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.key = key;
		this.value = value;
	}

	@Override
	public void run() {
		if (kind == 3) {
			HostService.loadOwnerChat((Context) owner, (String) key, (HostService) value);
			return;
		}
		final PeerState session = kind == 8 ? ((DataChannelObserver) owner).session : ((PeerObserver) owner).session;
		final boolean current = session.isCurrent() && key.equals(session.nonce);
		switch (kind) {
			case 5: {
				// Only the first incoming channel of the current session is kept.
				final DataChannel channel = (DataChannel) value;
				if (!current || session.data != null) {
					channel.close();
					channel.dispose();
					return;
				}
				session.data = channel;
				session.registerChannel(channel, (String) key);
				break;
			}
			case 6: {
				if (!current) return;
				final IceCandidate candidate = (IceCandidate) value;
				session.send("ice", ScreenShareManager.buildJson("candidate", ScreenShareManager.buildJson(
						"sdpMid", candidate.sdpMid, "sdpMLineIndex", candidate.sdpMLineIndex, "candidate", candidate.sdp)));
				break;
			}
			case 7: {
				if (!current) return;
				final PeerConnection.PeerConnectionState state = (PeerConnection.PeerConnectionState) value;
				session.active = state == PeerConnection.PeerConnectionState.CONNECTED;
				ScreenShareManager.updateOutputFormat(session.manager);
				session.send("state", ScreenShareManager.buildJson("state", state.name().toLowerCase(Locale.ROOT)));
				break;
			}
			default: {
				if (!current) return;
				final DataChannel channel = (DataChannel) value;
				session.send("channel", ScreenShareManager.buildJson("label", channel.label(), "state", channel.state().name().toLowerCase(Locale.ROOT)));
			}
		}
	}
}
