package pl.brilanex.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilanex.remote.HostFixture.*;

import android.graphics.RectF;
import android.view.View;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.webrtc.PeerConnection.PeerConnectionState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class RemoteInputTest {
	final HostFixture f = new HostFixture();
	RemoteAccessibility a11y;

	@Before public void setUp() throws Exception {
		reset();
		a11y = Robolectric.setupService(RemoteAccessibility.class);
		a11y.onServiceConnected();
		f.start().authorize();
	}

	@After public void tearDown() throws Exception { f.destroy(); reset(); }

	@Test public void inputBecomesScaledGestureAndIndicator() throws Exception {
		assertEquals("590x1280", f.service.peer.width + "x" + f.service.peer.height);
		input(1, "{x:295,y:640}");
		input(2, "{x:0,y:0,toX:590,toY:1280,duration:400}");
		assertEquals("540.0,1170.0,540.0,1170.0 50|0.0,0.0,1080.0,2340.0 400", stroke(0) + "|" + stroke(1));
		assertEquals("1080.0,2340.0", a11y.indicator.x + "," + a11y.indicator.y);
		later(699);
		assertEquals("shown, hide pending", indicator());
		later(1);
		assertEquals("hidden", indicator());
	}

	@Test public void inputRefusesBadEventsStaleSequencesAndInactiveClients() throws Exception {
		String[] bad = {"{x:591,y:1}", "{x:1,y:-1}", "{x:1}", "{x:1,y:1,toX:1,toY:1281}", "{x:1,y:1,duration:10001}"};
		for (int i = 0; i < bad.length; i++) input(i + 1, bad[i]);
		input(10, "{x:590,y:1280,duration:10000}");
		input(10, "{x:1,y:1}");
		input(9, "{x:1,y:1}");
		f.session().pc.observer.onConnectionChange(PeerConnectionState.FAILED);
		idle();
		input(11, "{x:1,y:1}");
		f.cid = "webclient_b";
		f.connect();
		input(12, "{x:1,y:1}");
		assertEquals(1, shadowOf(a11y).getGesturesDispatched().size());
	}

	@Test public void androidActionsBecomeGlobalActions() throws Exception {
		for (String action : new String[]{"back", "home", "recents", "notifications"}) assertTrue(action(f.request, action));
		assertFalse(action(f.request, "power"));
		assertFalse(action(1, "back"));
		a11y.onDestroy();
		assertFalse(action(f.request, "back"));
		assertEquals(List.of(1, 2, 3, 4), shadowOf(a11y).getGlobalActionsPerformed());
	}

	@Test public void lastClientCloseAndStopReleaseIndicator() throws Exception {
		String a = f.nonce;
		f.cid = "webclient_b";
		f.authorize();
		input(1, "{x:1,y:1,duration:5000}");
		f.result("peer.close");
		assertEquals("shown, hide pending", indicator());
		f.cid = "webclient_a";
		f.nonce = a;
		f.result("peer.close");
		assertEquals("hidden", indicator());
		f.authorize();
		input(1, "{x:1,y:1,duration:5000}");
		HostService.requestStop(f.service);
		idle();
		assertEquals("hidden", indicator());
	}

	private String indicator() {
		return (a11y.indicator.getVisibility() == View.VISIBLE ? "shown" : "hidden") + (a11y.main.hasMessagesOrCallbacks() ? ", hide pending" : "");
	}

	private void input(long sequence, String event) throws Exception {
		assertNull(f.reply(f.send("input", "sequence", sequence, "event", new JSONObject(event))));
	}

	private boolean action(long sequence, String action) throws Exception {
		return f.result("android.action", "sequence", sequence, "action", action).getBoolean("ok");
	}

	private String stroke(int index) {
		var stroke = shadowOf(a11y).getGesturesDispatched().get(index).description().getStroke(0);
		RectF b = new RectF();
		stroke.getPath().computeBounds(b, true);
		return b.left + "," + b.top + "," + b.right + "," + b.bottom + " " + stroke.getDuration();
	}
}
