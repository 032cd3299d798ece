/*
 * Tests MainActivity's owner page, which the OPEN_HOST intent or the portal's host message opens,
 * and its message channel with the activity. It checks how the activity relays page requests to
 * HostService, storage, system pickers and toasts. open builds the activity and finishes loading
 * the owner page so its port exists; say posts an op with optional text and runs the main looper.
 * startService starts HostService with a minimal identity and keeps its host-page port, so tests
 * can read what the activity forwards to clients.
 */
package pl.brilanex.remote;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OwnerPageTest {
	/**
	 * BASE is the app-assets origin for the owner page; HS is compared against the components of
	 * started and stopped services.
	 */
	static final String BASE = "https://appassets.androidplatform.net/brilanex/", OWNER = BASE + "owner.html", HS = HostService.class.getName();
	final Application app = RuntimeEnvironment.getApplication();
	MainActivity a;
	RoboWebMessagePort page, host;

	/**
	 * Runs both before and after each test, because these statics outlive a single test.
	 */
	@Before @After public void reset() {
		MainActivity.instance = null; HostService.instance = null; HostService.state = "offline"; AppStorage.instance = null;
		HostService.gate.tokens.clear(); HostService.gate.enabled = false;
	}

	void open() {
		a = Robolectric.buildActivity(MainActivity.class, new Intent("pl.brilanex.remote.OPEN_HOST").setClass(app, MainActivity.class)).setup().get();
		WebView w = a.owner.webView;
		shadowOf(w).getWebViewClient().onPageFinished(w, OWNER);
		// Element 1 of the first port pair is the page's end of the channel.
		page = shadowOf(w).getCreatedPorts().get(0)[1];
	}

	void say(String... v) throws Exception {
		// A null text removes the key, so ops without text carry only op.
		page.postMessage(new WebMessage(new JSONObject().put("op", v[0]).put("text", v.length > 1 ? v[1] : null).toString())); idle();
	}

	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	/**
	 * Scans from the newest message and returns the latest one with that op, or null.
	 */
	static JSONObject last(RoboWebMessagePort port, String op) throws Exception {
		var got = port.getReceivedMessages();
		for (int i = got.size() - 1; i >= 0; i--) if (new JSONObject(got.get(i)).optString("op").equals(op)) return new JSONObject(got.get(i));
		return null;
	}

	/**
	 * Polls up to 250 times, 20 ms apart (about 5 s), then asserts the condition.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) { Thread.sleep(20); idle(); }
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Checks the request code of the next activity started for a result, then consumes it and
	 * returns its intent.
	 */
	Intent asked(String op, int code) throws Exception {
		say(op);
		assertEquals(code, shadowOf(a).peekNextStartedActivityForResult().requestCode);
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	void answer(Intent request, int code, Intent data) { shadowOf(a).receiveResult(request, code, data); }

	HostService startService() throws Exception {
		// An identity with only an id is enough for the service to start.
		new HostIdentityStore(a).saveIdentity(new JSONObject().put("id", "h1"));
		HostService s = Robolectric.buildService(HostService.class, new Intent().putExtra("consent", new Intent())).create().startCommand(0, 1).get();
		shadowOf(s.engine).getWebViewClient().onPageFinished(s.engine, "https://app.remote-service.example/__brilanex_android__/host.html");
		host = shadowOf(s.engine).getCreatedPorts().get(0)[1];
		idle();
		return s;
	}

	/**
	 * Puts an authorized token for c1 straight into the gate, skipping signalling.
	 */
	static void authorize() { StreamState t = new StreamState(); t.authorized = true; HostService.gate.tokens.put("c1", t); }

	/**
	 * Reads a key from the frame of the latest owner.tools message sent to the host page.
	 */
	String frame(String key) throws Exception { return last(host, "owner.tools").getJSONObject("frame").getString(key); }

	@Test public void notificationAndClientBridgeOpenPageReadyGetsStateAndTools() throws Exception {
		open();
		WebView w = a.owner.webView;
		var sw = shadowOf(w);
		assertSame(w, a.root.getChildAt(1));
		assertEquals(OWNER, sw.getLastLoadedUrl());
		say("ready");
		assertEquals("offline", last(page, "host").getString("state"));
		// With nothing stored yet, the tools payload has empty lists, an empty remote name and
		// incoming false.
		assertEquals("{\"op\":\"tools\",\"messages\":[],\"files\":[],\"remote\":\"\",\"incoming\":false}", last(page, "tools").toString());
		// Further load events, including one with a query string, create no second port.
		sw.getWebViewClient().onPageFinished(w, OWNER);
		sw.getWebViewClient().onPageFinished(w, OWNER + "?x");
		assertEquals(1, sw.getCreatedPorts().size());
		a.onBackPressed();
		// Back closes the owner page, removes its WebView and closes the activity's end of the
		// port.
		assertTrue(a.owner == null && a.root.getChildCount() == 1 && sw.getCreatedPorts().get(0)[0].isClosed());
		var sb = shadowOf(a.browser);
		sb.getWebViewClient().onPageFinished(a.browser, "https://web.portal.example/");
		// The callback answers the origin check; the last port created on the portal then receives
		// a host op, which reopens the owner page.
		sb.getLastEvaluatedJavascriptCallback().onReceiveValue("\"https://web.portal.example\"");
		sb.getCreatedPorts().get(sb.getCreatedPorts().size() - 1)[1].postMessage(new WebMessage("{\"op\":\"host\"}"));
		assertSame(a.owner.webView, a.root.getChildAt(1));
	}

	@Test public void notificationReusesRunningActivityWhosePortalStays() throws Exception {
		var launched = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		a = launched.get();
		// The notification's tap intent targets a singleTop activity, so newIntent reuses the
		// running activity instead of creating another.
		Intent tap = shadowOf(shadowOf(startService()).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, app.getPackageManager().getActivityInfo(tap.getComponent(), 0).launchMode);
		launched.newIntent(tap);
		WebView w = a.owner.webView;
		assertTrue(a == MainActivity.instance && a.browser == a.root.getChildAt(0) && w == a.root.getChildAt(1));
		shadowOf(w).getWebViewClient().onPageFinished(w, OWNER);
		page = shadowOf(w).getCreatedPorts().get(0)[1];
		// A status message from the host page is forwarded to the owner page.
		host.postMessage(new WebMessage("{\"op\":\"status\",\"state\":\"online\"}")); idle();
		assertEquals("online", last(page, "host").getString("state"));
		// A close-window request from the portal leaves the browser attached, undestroyed and on
		// the portal URL.
		shadowOf(a.browser).getWebChromeClient().onCloseWindow(a.browser);
		assertTrue(a.browser.getParent() == a.root && !shadowOf(a.browser).wasDestroyCalled());
		assertEquals("https://web.portal.example/", shadowOf(a.browser).getLastLoadedUrl());
	}

	@Test public void servesOnlyTheThreeAssetsUnderCsp() throws Exception {
		open();
		WebView w = a.owner.webView;
		WebViewClient c = shadowOf(w).getWebViewClient();
		String all = "";
		for (String n : new String[]{"owner.html", "owner.js", "owner.css"}) {
			WebResourceResponse r = c.shouldInterceptRequest(w, request(BASE + n));
			// Each of the three assets carries a CSP limiting scripts and styles to the page's own
			// origin.
			assertTrue(r.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'; style-src 'self'"));
			all += new String(r.getData().readAllBytes(), UTF_8);
		}
		assertTrue(all.contains("<script src=\"owner.js\"></script>") && all.contains("href=\"owner.css\""));
		// The assets have no inline scripts or styles, and each op name appears as a quoted
		// literal.
		assertFalse(all.contains("<style") || all.contains("style=") || all.contains("<script>"));
		for (String op : "brilanex-owner-v1 ready start stop chat clear import copy paste diagnostics".split(" ")) assertTrue(op, all.contains("'" + op + "'"));
		// Any URL other than the three exact assets, even with only a query added, gets 403.
		assertEquals(403, c.shouldInterceptRequest(w, request(OWNER + "?x")).getStatusCode());
	}

	static WebResourceRequest request(String url) {
		// Every call on the proxy returns the parsed Uri; getUrl is the method the client reads.
		return (WebResourceRequest) Proxy.newProxyInstance(OwnerPageTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, v) -> Uri.parse(url));
	}

	@Test public void startAsksConsentRefusalToastsStopStops() throws Exception {
		open();
		// start asks for consent with request code 304. On OK, HostService starts with the
		// returned data as its consent extra.
		answer(asked("start", 304), RESULT_OK, new Intent("granted"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HS, started.getComponent().getClassName());
		assertEquals("granted", started.getParcelableExtra("consent", Intent.class).getAction());
		answer(asked("start", 304), RESULT_CANCELED, null);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Cannot start screen sharing.", toast());
		// Setting the locale preference to pl switches the toast text.
		a.getSharedPreferences("appearance", 0).edit().putString("locale", "pl").commit();
		answer(asked("start", 304), RESULT_CANCELED, null);
		assertEquals("Nie można uruchomić udostępniania ekranu.", toast());
		// With no service running, stop goes through stopping the service component.
		say("stop");
		assertEquals(HS, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		startService();
		// With the service running, start asks for nothing, and stop sends owner.stop to the host
		// page.
		say("start");
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		say("stop");
		assertNotNull(last(host, "owner.stop"));
	}

	@Test public void statusAndToolsReachPageOnUiThread() throws Exception {
		open();
		startService();
		// Starting the service pushes its connecting state to the owner page.
		assertEquals("connecting", last(page, "host").getString("state"));
		AppStorage st = AppStorage.getInstance(a);
		st.addSession("c1", "PC");
		int before = page.getReceivedMessages().size();
		Executors.newSingleThreadExecutor().submit(() -> st.handleRequest("c1", new JSONObject("{\"protocol\":\"rd-chat-v1\",\"type\":\"message\",\"text\":\"hej\"}"))).get(5, TimeUnit.SECONDS);
		// The request is handled on another thread, and no page message appears until the main
		// looper runs, so updates are posted to the UI thread.
		assertEquals(before, page.getReceivedMessages().size());
		idle();
		String tools = last(page, "tools").toString();
		assertTrue(tools.contains("\"from\":\"remote\",\"text\":\"hej\"}],\"files\":[],\"remote\":\"Zdalny komputer\",\"incoming\":true"));
	}

	@Test public void chatGoesToClientsAndClearTellsThem() throws Exception {
		open();
		say("chat", "hi");
		// Chat needs a running service and an authorized client. Each earlier attempt only shows a
		// toast, so two toasts are shown by the second attempt.
		assertEquals("Chat is available during a session.", toast());
		startService();
		say("chat", "hi");
		assertEquals(2, ShadowToast.shownToastCount());
		authorize();
		say("chat", "hi");
		await(() -> host.getReceivedMessages().toString().contains("owner.tools"));
		assertEquals("hi", frame("text"));
		// An authorized chat becomes an owner.tools frame for clients and an owner entry in the
		// page's messages.
		assertTrue(last(page, "tools").toString().contains("\"from\":\"owner\",\"text\":\"hi\""));
		say("clear");
		assertEquals(0, last(page, "tools").getJSONArray("messages").length());
		assertEquals("cleared", frame("type"));
		// With the message store closed, clear fails and shows its toast.
		AppStorage.getInstance(a).messages.close();
		say("clear");
		assertEquals("Could not clear the conversation.", toast());
	}

	@Test public void copyGoesToReadyClientsPasteAnswers() throws Exception {
		open();
		HostService s = startService();
		say("paste");
		// Before any copy, paste answers without a text key.
		assertFalse(last(page, "paste").has("text"));
		authorize();
		PeerState ready = new PeerState(s.peer, "c1", "n1");
		ready.ready = true;
		// Only c1 is marked ready; c2 is an unready session.
		s.peer.sessions.put("c1", ready);
		s.peer.sessions.put("c2", new PeerState(s.peer, "c2", "n2"));
		say("copy", "a\r\nb");
		say("paste");
		assertEquals("a\nb", last(page, "paste").getString("text"));
		String sent = host.getReceivedMessages().toString();
		// Copy turns CRLF into LF, the paste answer returns that text, and owner.clipboard goes
		// only to the ready client.
		assertTrue(sent.contains("{\"text\":\"a\\nb\",\"op\":\"owner.clipboard\",\"cid\":\"c1\"") && !sent.contains("c2"));
	}

	@Test public void importCopiesDocumentClashShowsError() throws Exception {
		Uri doc = Uri.parse("content://docs/1");
		open();
		var cr = shadowOf(a.getContentResolver());
		cr.registerInputStream(doc, new ByteArrayInputStream("data".getBytes(UTF_8)));
		// The cursor supplies note.txt as the document's display name.
		cr.setCursor(doc, new BaseCursor() { public boolean moveToFirst() { return true; } public String getString(int i) { return "note.txt"; } public void close() {} });
		// import uses request code 305 and copies the document into the files root under its
		// display name.
		Intent request = asked("import", 305);
		answer(request, RESULT_OK, new Intent().setData(doc));
		await(() -> page.getReceivedMessages().toString().contains("note.txt"));
		assertEquals("data", Files.readString(new File(AppStorage.getInstance(a).files.rootDir, "note.txt").toPath()));
		// Importing the same name again fails and shows the copy error toast.
		answer(request, RESULT_OK, new Intent().setData(doc));
		await(() -> "Could not copy the file. Check its name and free space.".equals(toast()));
	}

	@Test public void diagnosticsSavesEncryptedLog() throws Exception {
		open();
		Diagnostics.logEvent(a, "online");
		// diagnostics uses request code 306 and writes to the document the picker returns.
		Intent request = asked("diagnostics", 306);
		ContentResolver cr = a.getContentResolver();
		// Inserting into Downloads yields a URI the resolver can write and read back.
		Uri doc = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new ContentValues());
		answer(request, RESULT_OK, new Intent().setData(doc));
		try (InputStream in = cr.openInputStream(doc)) {
			String[] lines = new String(in.readAllBytes(), UTF_8).split("\n");
			assertEquals("BRILANEX-DIAGNOSTICS-2", lines[0]);
			// The log is three lines: a header, a second line, and a JSON object with v 2 that
			// does not contain the logged event text.
			assertTrue(lines.length == 3 && lines[2].startsWith("{\"v\":2,") && !lines[2].contains("online"));
		}
		// A URI the resolver cannot open leads to the log error toast.
		answer(request, RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/1")));
		assertEquals("Could not prepare the log.", toast());
	}
}
