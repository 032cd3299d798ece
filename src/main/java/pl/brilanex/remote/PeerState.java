/*
 * Holds the state for one remote viewer under its cid: the peer connection, the control and data
 * channels, and a screen video track fed by the manager's shared source. The manager's sessions
 * map owns it; send acts only while isCurrent holds, and close acts only while this object is
 * still the mapped entry. Signalling replies leave through the manager's listener service, control
 * frames leave on the control channel, and bitrate and frame-rate limits are written into each
 * video sender's encodings.
 */
package pl.brilanex.remote;

import android.util.Base64;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

public final class PeerState {
	public final ScreenShareManager manager;
	public final String cid;
	public final String nonce;
	public PeerConnection pc;
	public DataChannel control;
	public DataChannel data;
	public final VideoTrack videoTrack;
	public boolean active;
	public boolean ready;
	/**
	 * Clamped to 1–30 by setFramerate; 15 until then.
	 */
	public int frameRate = 15;

	public PeerState(ScreenShareManager manager, String cid, String nonce) {
		this.manager = manager;
		this.cid = cid;
		this.nonce = nonce;
		videoTrack = manager.peerFactory.createVideoTrack(
			"screen",
			manager.videoSource
		);
		// Starts disabled; close disables it again before disposing of it.
		videoTrack.setEnabled(false);
	}

	public void applySdp(String type, String sdp, boolean local, ReplyHandler reply) {
		// Fails the reply at once when there is no connection or the SDP exceeds 131072
		// characters; otherwise the outcome arrives later through SdpSetObserver.
		if (pc == null || sdp.length() > 131072) {
			reply.sendError();
			return;
		}
		SdpSetObserver observer = new SdpSetObserver(this, reply);
		SessionDescription description = new SessionDescription(
			SessionDescription.Type.fromCanonicalForm(type),
			sdp
		);
		if (local) pc.setLocalDescription(observer, description);
		else pc.setRemoteDescription(observer, description);
	}

	public void close() {
		// Only the mapped entry closes, so a repeated close, or a close on a state already
		// replaced by a newer one for the same cid, does nothing.
		if (manager.sessions.get(cid) != this) return;
		manager.sessions.remove(cid);
		ready = false;
		active = false;
		videoTrack.setEnabled(false);
		if (control != null) {
			// Observers are unregistered before closing, so no further events are posted for a
			// disposed channel.
			control.unregisterObserver();
			control.close();
			control.dispose();
			control = null;
		}
		if (data != null) {
			data.unregisterObserver();
			data.close();
			data.dispose();
			data = null;
		}
		if (pc != null) {
			pc.close();
			pc.dispose();
			pc = null;
		}
		videoTrack.dispose();
		// Recalculated after this session has left the map.
		ScreenShareManager.updateOutputFormat(manager);
	}

	public boolean isCurrent() {
		return !manager.closed && manager.sessions.get(cid) == this;
	}

	public void registerChannel(DataChannel channel, String nonce) {
		channel.registerObserver(new DataChannelObserver(this, nonce, channel));
		// A channel that is already open is reported as open immediately.
		if (channel.state() == DataChannel.State.OPEN)
			send(
				"channel",
				ScreenShareManager.buildJson(
					"label", channel.label(),
					"state", "open"
				)
			);
	}

	public void send(String op, JSONObject json) {
		if (!isCurrent()) return;
		try {
			// Adds op, cid and nonce to the caller's object in place; any failure while sending is
			// ignored.
			json.put("op", op).put("cid", cid).put("nonce", nonce);
			manager.listener.service.send(json);
		} catch (Exception ignored) {}
	}

	public void setBitrate(int bitsPerSecond) {
		// Values outside 500000–30000000 bits per second are ignored; for example, 2000000 sets
		// every encoding of each video sender to 2 Mbps and asks it to keep the frame rate under
		// load.
		if (bitsPerSecond < 500000 || bitsPerSecond > 30000000) return;
		if (pc == null) return;
		for (RtpSender sender : pc.getSenders()) {
			if (sender.track() == null
				|| !sender.track().kind().equals("video"))
				continue;
			RtpParameters parameters = sender.getParameters();
			parameters.degradationPreference =
				RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE;
			for (RtpParameters.Encoding encoding : parameters.encodings)
				encoding.maxBitrateBps = bitsPerSecond;
			sender.setParameters(parameters);
		}
	}

	public void setFramerate(int requested) {
		// Clamps and stores even when there is no connection: 0 gives 1, 60 gives 30, and 20 stays
		// 20.
		frameRate = Math.max(1, Math.min(30, requested));
		if (pc != null)
			for (RtpSender sender : pc.getSenders()) {
				if (sender.track() == null
					|| !sender.track().kind().equals("video"))
					continue;
				RtpParameters parameters = sender.getParameters();
				for (RtpParameters.Encoding encoding : parameters.encodings)
					encoding.maxFramerate = frameRate;
				sender.setParameters(parameters);
			}
		ScreenShareManager.updateOutputFormat(manager);
	}

	/**
	 * The frame is dropped, not queued, when the op is not control, the channel is absent or not
	 * open, the text is too long, or more than 1048576 bytes are already buffered.
	 */
	public void handleControl(String op, String value) {
		// Base64 payload goes out as a binary frame on the open control channel.
		if (!op.equals("control") || control == null
			|| control.state() != DataChannel.State.OPEN
			|| value.length() > 180000
			|| control.bufferedAmount() > 1048576) return;
		// 180000 Base64 characters decode to at most 135000 bytes, so the size is checked again
		// after decoding.
		byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
		if (bytes.length <= 131072)
			control.send(
				new DataChannel.Buffer(ByteBuffer.wrap(bytes), true)
			);
	}
}
