/*
 * Tests HostService end to end through HostFixture. Each test starts the service, plays the host
 * page over the message port, and checks the replies, the messages sent to the page, and the
 * service's static state, gate and session objects. The static state is reset both before and
 * after every test. The cases cover startup, signalling and authorization, the gate's nonce, token
 * and rate checks, ICE limits, the chat and file tool protocols, owner messages, stop paths and
 * asset serving.
 */
package pl.brilanex.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilanex.remote.HostFixture.*;
import static pl.brilanex.remote.HostService.*;

import android.net.Uri;
import android.webkit.*;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Map;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.*;

@RunWith(RobolectricTestRunner.class)
public class HostServiceTest {
	/**
	 * A new fixture for each test instance; tearDown destroys its service before resetting the
	 * statics.
	 */
	final HostFixture f = new HostFixture();

	@Before public void setUp() throws Exception { reset(); }

	@After public void tearDown() throws Exception { f.destroy(); reset(); }

	@Test public void startSharingLoadsHostPageAndSendsConfig() throws Exception {
		// No identity has been saved yet, so the service stops itself and state ends as "failed".
		var noIdentity = startService();
		assertTrue(shadowOf(noIdentity.get()).isStoppedBySelf());
		noIdentity.destroy();
		assertEquals("failed", state);
		f.start();
		var n = shadowOf(f.service).getLastForegroundNotification();
		assertEquals("Brilanex Remote|Screen sharing is on|Stop|stop", shadowOf(n).getContentTitle() + "|" + shadowOf(n).getContentText()
				+ "|" + n.actions[0].title + "|" + shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
		assertTrue(state.equals("connecting") && gate.enabled && f.service.peer.screenCapturer.capturing);
		assertEquals(URL, shadowOf(f.service.engine).getLastLoadedUrl());
		// The first message to the page is config, carrying the saved identity fields plus width
		// 320 and height 470.
		assertEquals("config|h1|s1|p1|Phone|cert|320|470", vals(f.got(null).get(0), "op", "id", "secret", "password", "name", "certificate", "width", "height"));
	}

	@Test public void signallingConnectsAuthorizesRelaysAndCloses() throws Exception {
		var s = f.start().connect().session();
		var pc = s.pc;
		assertTrue(f.got("ice").get(0).getJSONObject("candidate").getString("candidate").endsWith("typ host"));
		assertEquals("connected|control|open", f.got("state").get(0).get("state") + "|" + vals(f.got("channel").get(0), "label", "state"));
		// Video stays disabled until the page reports peer.authorized.
		assertFalse(s.videoTrack.enabled());
		f.result("peer.authorized");
		assertTrue(s.videoTrack.enabled() && state.equals("connected") && f.service.peer.videoSource.fps == 15);
		f.result("peer.fps", "fps", 60);
		f.result("peer.bitrate", "max", 2_000_000);
		var e = pc.getSenders().get(0).getParameters().encodings.get(0);
		// After asking for 60 fps, the source and the sender's maxFramerate both read 30; the
		// 2,000,000 bitrate is applied unchanged.
		assertEquals("30/30/2000000", f.service.peer.videoSource.fps + "/" + e.maxFramerate + "/" + e.maxBitrateBps);
		// The data field is base64; the assertion shows that the control channel sent bytes 1, 2,
		// 3.
		f.result("peer.send", "label", "control", "data", "AQID");
		assertArrayEquals(new byte[]{1, 2, 3}, s.control.sent.get(0));

		var data = new DataChannel("files");
		var extra = new DataChannel("extra");
		// Two remotely opened channels: the one labelled "files" is kept and reported, while
		// "extra" is disposed.
		pc.observer.onDataChannel(data);
		pc.observer.onDataChannel(extra);
		idle();
		data.open();
		// One text and one binary message arrive on "files"; exactly one data event reaches the
		// page.
		for (boolean binary : new boolean[]{false, true}) data.observer.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(new byte[]{4, 5}), binary));
		idle();
		assertTrue(extra.disposed);
		assertEquals("files|open", vals(f.got("channel").get(1), "label", "state"));
		assertEquals("[files|BAU=]", f.got("data").stream().map(m -> vals(m, "label", "data")).toList().toString());

		f.result("peer.close");
		// peer.close drops the token and session, disposes the connection and its channels, and
		// returns state to online.
		assertTrue(gate.tokens.isEmpty() && f.service.peer.sessions.isEmpty() && pc.disposed && data.disposed && state.equals("online"));
		// The stored sessions are cleared asynchronously, hence the await.
		await(() -> AppStorage.instance.sessions.isEmpty());
	}

	@Test public void gateRefusesBadNoncesUnconnectedSessionsAndFifthToken() throws Exception {
		String nonce = f.start().result("session.new").getString("nonce");
		// A nonce with a prefix no longer matches, so both session.new and peer.create are
		// refused.
		f.nonce = "x" + nonce;
		assertTrue(f.failed("session.new") && f.failed("peer.create", "ice", new JSONArray()));
		f.nonce = nonce;
		// With the correct nonce but no peer created yet, peer.offer fails.
		assertTrue(f.failed("peer.offer"));
		f.result("peer.create", "ice", new JSONArray());
		// peer.authorized needs a connected peer, and an unknown op is refused.
		assertTrue(f.failed("peer.authorized") && f.failed("no.such.op"));
		f.cid = "webclient_b";
		// A connected but unauthorized client cannot use tools.request.
		assertTrue(f.connect().failed("tools.request", "data", new JSONObject("{protocol:rd-chat-v1,type:hello}")));
		// Clients a and b already hold sessions. c and d succeed, and the fifth client, e, is
		// refused.
		for (String c : "cde".split("")) {
			f.cid = "webclient_" + c;
			assertEquals(c.equals("e"), f.call("session.new").has("error"));
		}
	}

	@Test public void sessionNewChecksCidAndAuthFailureWindow() throws Exception {
		f.start();
		// Each malformed cid is ignored: there is no reply at all, not even an error. The cases
		// are a non-web prefix with 11 digits, an empty suffix, a 65-character suffix and a dot.
		for (String bad : new String[]{"client_12345678901", "webclient_", "webclient_" + "a".repeat(65), "webclient_a.b"}) {
			f.cid = bad;
			assertNull(bad, f.reply(f.send("session.new")));
		}
		// A client_ id with 12 digits and a 64-character webclient_ suffix are both accepted.
		f.cid = "client_123456789012";
		assertTrue(f.result("session.new").has("nonce"));
		f.cid = "webclient_" + "a".repeat(64);
		for (int i = 0; i < 4; i++) f.result("auth.failed");
		var rate = f.service.getSharedPreferences("rate", 0);
		// Moving the stored window start back 300,000 ms (5 minutes) puts the fifth failure in a
		// fresh window, so session.new is not blocked.
		rate.edit().putLong("window", rate.getLong("window", 0) - 300_000).apply();
		f.result("auth.failed");
		assertFalse(f.result("session.new").getBoolean("blocked"));
		f.cid = "webclient_x";
		for (int i = 0; i < 4; i++) f.result("auth.failed");
		// After four more failures, session.new answers blocked true and an empty nonce.
		assertEquals("true|", vals(f.result("session.new"), "blocked", "nonce"));
	}

	@Test public void peerCreateEnforcesIceLimits() throws Exception {
		f.nonce = f.start().result("session.new").getString("nonce");
		JSONArray many = new JSONArray(), urls = new JSONArray();
		for (int i = 0; i < 33; i++) many.put(new JSONObject().put("urls", "stun:s" + i));
		for (int i = 0; i < 17; i++) urls.put("turn:t" + i);
		// The limits are tested one at a time: 33 servers, 17 urls in one server, and a scheme
		// that is not stun or turn. Each is refused without creating a session.
		for (Object ice : new Object[]{many, new JSONArray().put(new JSONObject().put("urls", urls)), new JSONArray("[{urls:'https://x'}]")}) {
			assertTrue(f.failed("peer.create", "ice", ice));
			assertNull(f.session());
		}
		many.remove(32);
		urls.remove(16);
		// Trimming to 32 servers and 16 urls, and replacing entries 0 and 1 in place, keeps the
		// count at 32. The uppercase TURNS scheme is accepted.
		f.result("peer.create", "ice", many.put(0, new JSONObject().put("urls", urls)).put(1, new JSONObject("{urls:'TURNS:x'}")));
		assertEquals(32, f.session().pc.config.iceServers.size());
	}

	@Test public void chatToolsAnswerAndStoreMessages() throws Exception {
		f.start().authorize();
		JSONArray hello = chat("hello");
		// hello answers with three frames: ready, an identity frame carrying the host name, then
		// clear-ready.
		assertEquals("ready|Phone|clear-ready", hello.getJSONObject(0).get("type") + "|" + hello.getJSONObject(1).get("name") + "|" + hello.getJSONObject(2).get("type"));
		chat("identity,name:Desk");
		assertEquals("Desk", AppStorage.instance.remoteName);
		chat("message,text:'hello there'");
		JSONArray history = chat("history");
		// Frame 1 of history holds the remote message, and frame 2 reports that no more history
		// remains.
		assertEquals("remote|hello there|false", vals(history.getJSONObject(1), "from", "text") + "|" + history.getJSONObject(2).get("more"));
		assertEquals("cleared", chat("clear").getJSONObject(0).get("type"));
		// After clear, history has two frames, one fewer than when it held the single message.
		assertEquals(2, chat("history").length());
	}

	@Test public void fileToolsUploadReadMoveAndRemoveRealFiles() throws Exception {
		f.start().authorize();
		File root = AppStorage.instance.files.rootDir;
		// Uploads go through begin, write and finish; the file shows up on disk with the 5 decoded
		// bytes.
		file("{op:mkdir,path:docs}");
		file("{op:begin,path:'docs/a.txt',size:5}");
		file("{op:write,offset:0,data:'aGVsbG8='}");
		file("{op:finish}");
		assertEquals("hello", Files.readString(new File(root, "docs/a.txt").toPath()));
		assertEquals("a.txt|5", vals(file("{op:list,path:docs}").getJSONArray("entries").getJSONObject(0), "name", "size"));
		assertEquals(5, file("{op:read-open,path:'docs/a.txt'}").getInt("size"));
		assertEquals("aGVsbG8=", file("{op:read,offset:0}").get("data"));
		file("{op:read-close}");
		// move's target is resolved from the storage root, so the file leaves docs. The empty docs
		// directory is then removed, leaving only b.txt.
		file("{op:move,path:'docs/a.txt',target:'b.txt'}");
		file("{op:remove,path:docs}");
		assertArrayEquals(new String[]{"b.txt"}, root.list());
	}

	@Test public void fileToolsRefuseEscapesBadChunksAndRootRemoval() throws Exception {
		f.start().authorize();
		// Pairs of request and expected error code; "" means the step succeeds. The steps cover a
		// path escaping the root, id 0, an unsupported op, a write at the wrong offset, a chunk of
		// the wrong length, a begin over an existing file, and removing the root.
		String[] steps = {"{op:list,path:'../'}", "INVALID_REQUEST", "{op:list,path:'.',id:0}", "INVALID_REQUEST",
				"{op:chmod,path:'.'}", "UNSUPPORTED", "{op:begin,path:c,size:1}", "", "{op:write,offset:1,data:YQ}", "INVALID_REQUEST",
				"{op:write,offset:0,data:YWI}", "INVALID_REQUEST", "{op:write,offset:0,data:YQ}", "", "{op:finish}", "",
				"{op:begin,path:c,size:1}", "EXISTS", "{op:remove,path:'.'}", "BUSY"};
		for (int i = 0; i < steps.length; i += 2) assertEquals(steps[i], steps[i + 1], file(steps[i]).optString("error"));
		// Only the one upload that finished remains.
		assertArrayEquals(new String[]{"c"}, AppStorage.instance.files.rootDir.list());
	}

	@Test public void ownerChatAndFrameReachAuthorizedClient() throws Exception {
		f.start();
		// Sent before any client is authorized, this message never reaches the page as
		// owner.tools.
		ownerChat(f.service, "ignored");
		idle();
		f.authorize();
		ownerChat(f.service, "from owner");
		await(() -> !f.got("owner.tools").isEmpty());
		assertEquals("message|from owner", vals(f.got("owner.tools").get(0).getJSONObject("frame"), "type", "text"));
		assertEquals("owner|from owner", vals(AppStorage.instance.messages.loadHistory(0).getJSONObject(0), "from", "text"));
		// ownerFrame forwards a ready-made protocol frame to the authorized client unchanged.
		ownerFrame(AppStorage.protocolMessage("cleared"));
		idle();
		assertEquals("cleared", f.got("owner.tools").get(1).getJSONObject("frame").get("type"));
	}

	@Test public void notificationStopEndsSharingAndDestroyGoesOffline() throws Exception {
		var s = f.start().authorize().session();
		var capture = f.service.peer.screenCapturer;
		var n = shadowOf(f.service).getLastForegroundNotification();
		// Replays the notification's Stop action as start id 2.
		f.controller.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
		assertFalse(gate.enabled || capture.capturing || s.videoTrack.enabled());
		assertEquals(1, f.got("owner.stop").size());
		// Once stopped, peer requests fail and the page is told to stop once.
		assertTrue(f.failed("peer.fps", "fps", 5));
		f.send("owner.stopped");
		// After the page confirms with owner.stopped, the service stops itself within 150 ms.
		later(150);
		assertTrue(shadowOf(f.service).isStoppedBySelf());
		f.destroy();
		assertEquals("offline", state);
		// Destroying the service clears the instance, disposes the capturer, drops the connection
		// and closes the page port.
		assertTrue(instance == null && capture.disposed && s.pc == null && f.page.getConnectedPort().isClosed());
	}

	@Test public void projectionStopAndRequestStopFallBackAfterTimeout() throws Exception {
		for (int pass = 0; pass < 2; pass++) {
			f.start();
			// Pass 0 ends projection from the capturer's callback, and pass 1 requests a stop.
			// Both send one owner.stop.
			if (pass == 0) f.service.peer.screenCapturer.callback.onStop();
			else requestStop(f.service);
			idle();
			assertEquals(1, f.got("owner.stop").size());
			// With no owner.stopped reply, the fallback fires at exactly 1,200 ms: not at 1,199,
			// but one millisecond later.
			later(1_199);
			assertFalse(shadowOf(f.service).isStoppedBySelf());
			later(1);
			assertTrue(shadowOf(f.service).isStoppedBySelf());
			f.destroy();
		}
	}

	@Test public void hostPageClientServesOnlyItsAssets() throws Exception {
		var client = shadowOf(f.start().service.engine).getWebViewClient();
		// The client serves host.js, which contains the owner.stopped op, but answers 403 for
		// owner.js under the host path.
		assertTrue(new String(client.shouldInterceptRequest(null, request(URL.replace(".html", ".js"))).getData().readAllBytes()).contains("owner.stopped"));
		assertEquals(403, client.shouldInterceptRequest(null, request(URL.replace("host.html", "owner.js"))).getStatusCode());
	}

	private JSONArray tools(JSONObject data) throws Exception {
		return f.result("tools.request", "data", data).getJSONArray("frames");
	}

	private JSONArray chat(String type) throws Exception {
		return tools(new JSONObject("{protocol:rd-chat-v1,type:" + type + "}"));
	}

	private JSONObject file(String request) throws Exception {
		JSONObject data = new JSONObject(request).put("protocol", "mr-files-v1");
		// The protocol is always added, and id 7 only when the request has no id, so the id 0 step
		// keeps its own value. Returns the first frame of the answer.
		return tools(data.has("id") ? data : data.put("id", 7)).getJSONObject(0);
	}

	/**
	 * A minimal main-frame GET request with no headers, enough for shouldInterceptRequest to read
	 * the URL.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}
}
