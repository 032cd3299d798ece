/*
 * Drives HostService under Robolectric by acting as both its host page and its remote clients.
 * start saves a host identity, starts the service with a consent extra, and finishes loading the
 * host page so the service opens a message channel; the fixture keeps the page end of that
 * channel. send posts a JSON request stamped with the current cid, nonce and a rising request
 * number, and call waits for the message whose reply field matches that number. connect and
 * authorize chain these calls through the signalling sequence, and reset clears the static state
 * that tests share.
 */
package pl.brilanex.remote;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebMessage;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;
import org.json.*;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboWebMessagePort;

/** Starts HostService as MainActivity does; plays its host page and remote clients. */
final class HostFixture {
	/**
	 * Host page address given to onPageFinished; the service is also expected to have loaded
	 * exactly this URL.
	 */
	static final String URL = "https://app.remote-service.example/__brilanex_android__/host.html";
	ServiceController<HostService> controller;
	HostService service;
	RoboWebMessagePort page;
	/**
	 * Every request carries cid and nonce. Tests reassign them between calls to act as another
	 * client or to present a wrong nonce. The nonce stays empty until connect stores the one
	 * returned by session.new.
	 */
	String cid = "webclient_a", nonce = "";
	/**
	 * Pre-incremented, so the first request is 1; reply matches on this number.
	 */
	int request;

	/**
	 * Waits up to 2 s for each thread named BrilanexToolsStop, so a stop started by the previous
	 * test finishes before the statics are cleared. The gate is cleared under its own lock.
	 */
	static void reset() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("BrilanexToolsStop")) t.join(2000);
		HostService.instance = null;
		HostService.state = "offline";
		synchronized (HostService.gate) { HostService.gate.tokens.clear(); HostService.gate.enabled = false; }
		if (AppStorage.instance != null) AppStorage.instance.messages.close();
		AppStorage.instance = null;
		RemoteAccessibility.instance = null;
	}

	static ServiceController<HostService> startService() {
		// The consent extra is an empty Intent; startCommand passes flags 0 and start id 1.
		return Robolectric.buildService(HostService.class, new Intent().putExtra("consent", new Intent())).create().startCommand(0, 1);
	}

	HostFixture start() throws Exception {
		new HostIdentityStore(RuntimeEnvironment.getApplication()).saveIdentity(new JSONObject("{id:h1,secret:s1,password:p1,name:Phone,certificate:cert}"));
		// controller is assigned inside the expression so destroy can tear the service down even
		// if a later step fails.
		service = (controller = startService()).get();
		// Reporting the page as loaded makes the service create its port pair; element 1 of the
		// first pair is the page's end.
		shadowOf(service.engine).getWebViewClient().onPageFinished(service.engine, URL);
		page = (RoboWebMessagePort) shadowOf(service.engine).getCreatedPorts().get(0)[1];
		return this;
	}

	void destroy() { if (controller != null) controller.destroy(); controller = null; }

	/**
	 * idle runs the main-looper tasks already due; later also advances the clock by ms, so delayed
	 * tasks fire.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

	static void await(Callable<Boolean> done) throws Exception {
		// Polls up to 300 times, 10 ms apart (about 3 s), idling the looper each time so work
		// posted from background threads gets delivered.
		for (int i = 0; i < 300; i++, Thread.sleep(10)) { idle(); if (done.call()) return; }
		fail("timed out");
	}

	static String vals(JSONObject o, String... keys) {
		// optString gives "" for a missing key, so a missing second key reads as "true|".
		return String.join("|", Arrays.stream(keys).map(o::optString).toList());
	}

	int send(String op, Object... pairs) throws Exception {
		// op, cid, nonce and request are put after the pairs, so they override any pair with the
		// same name.
		page.postMessage(new WebMessage(ScreenShareManager.buildJson(pairs).put("op", op).put("cid", cid).put("nonce", nonce).put("request", ++request).toString()));
		idle();
		return request;
	}

	List<JSONObject> got(String op) throws Exception {
		List<JSONObject> list = new ArrayList<>();
		// A null op returns every received message in arrival order.
		for (String s : page.getReceivedMessages()) if (op == null || new JSONObject(s).optString("op").equals(op)) list.add(new JSONObject(s));
		return list;
	}

	JSONObject reply(int id) throws Exception {
		// The default -1 never matches a request id, because ids start at 1.
		for (JSONObject m : got(null)) if (m.optInt("reply", -1) == id) return m;
		return null;
	}

	JSONObject call(String op, Object... pairs) throws Exception {
		int id = send(op, pairs);
		// Fails the test with "timed out" if no matching reply arrives.
		await(() -> reply(id) != null);
		return reply(id);
	}

	/**
	 * result throws if the reply has no result object, as with an error reply; failed only checks
	 * for an error key.
	 */
	JSONObject result(String op, Object... pairs) throws Exception { return call(op, pairs).getJSONObject("result"); }
	boolean failed(String op, Object... pairs) throws Exception { return call(op, pairs).has("error"); }
	PeerState session() { return service.peer.sessions.get(cid); }

	HostFixture connect() throws Exception {
		// Stores the nonce so every later call in the chain carries it.
		nonce = result("session.new").getString("nonce");
		result("peer.create", "ice", new JSONArray("[{urls:'stun:stun.example'}]"));
		// The offer's own SDP is sent back as the local description.
		result("peer.local", "sdp", result("peer.offer").getString("sdp"));
		result("peer.answer", "sdp", "v=0\r\no=remote\r\n");
		return this;
	}

	HostFixture authorize() throws Exception { connect().result("peer.authorized"); return this; }
}
