package pl.brilanex.remote;

import org.json.JSONObject;

public final class HostServiceJsonTask implements Runnable {
	public final int action;
	public final HostService service;
	public final JSONObject message;

	public HostServiceJsonTask(HostService service, JSONObject message, int action) {
		this.action = action;
		this.service = service;
		this.message = message;
	}

	@Override
	public final void run() {
		// 0 means a control message. Every other value is handled as a signaling message.
		switch(action) {
		case 0 -> HostService.onControlMessage(service, message);
		default -> HostService.onSignalMessage(service, message);
		}
	}
}
