package pl.brilanex.remote;

import org.json.JSONObject;

/**
 * Answers one numbered request through the service, either with a result or with an error.
 */
public final class ReplyHandler implements ClientConnection {
	public final HostService service;
	/**
	 * Echoed in the reply field of both success and error answers.
	 */
	public final int id;

	public ReplyHandler(HostService service, int id) {
		this.service = service;
		this.id = id;
	}

	public void sendReply(JSONObject result) {
		JSONObject reply = ScreenShareManager.buildJson(
			"reply", id, "result", result
		);
		service.send(reply);
	}

	/**
	 * Every failure uses the single code OPERATION_FAILED, with no detail.
	 */
	public void sendError() {
		JSONObject reply = ScreenShareManager.buildJson(
			"reply", id,
			"error", "OPERATION_FAILED"
		);
		service.send(reply);
	}
}
