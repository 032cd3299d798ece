/*
 * Relays data-channel events for one session to the manager's handler, tagging each event with the
 * channel and the nonce it was created for.
 */
package pl.brilanex.remote;

import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {
	public final PeerState session;
	public final String nonce;
	public final DataChannel channel;

	public DataChannelObserver(PeerState session, String nonce, DataChannel channel) {
		this.session = session;
		this.nonce = nonce;
		this.channel = channel;
	}

	@Override
	public void onBufferedAmountChange(long amount) {}

	@Override
	public void onMessage(DataChannel.Buffer buffer) {
		// Only binary frames up to 128 KiB are passed on.
		if (!buffer.binary || buffer.data.remaining() > 131072) return;
		// The bytes are copied out of the buffer so the posted callback owns its own array; kind 1
		// marks an incoming message.
		byte[] bytes = new byte[buffer.data.remaining()];
		buffer.data.get(bytes);
		session.manager.handler.post(
			new HostServiceCallback(this, nonce, channel, bytes, 1)
		);
	}

	@Override
	public void onStateChange() {
		// Posts kind 8 with the channel; the new state itself is not read here.
		session.manager.handler.post(
			new SessionEventRunnable(this, nonce, channel, 8)
		);
	}
}
