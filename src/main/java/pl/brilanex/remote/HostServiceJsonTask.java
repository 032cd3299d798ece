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
		// 0 relays an owner frame. Every other value relays an owner chat message.
		switch(action) {
		case 0 -> HostService.relayOwnerFrame(service, message);
		default -> HostService.relayOwnerChat(service, message);
		}
	}
}
