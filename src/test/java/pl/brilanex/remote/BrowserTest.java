package pl.brilanex.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore.Downloads;
import android.view.*;
import android.webkit.*;
import android.webkit.WebChromeClient.FileChooserParams;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
  static final String PORTAL = "https://web.portal.example/";
  MainActivity a;
  WebView b;
  final List<Object[]> posted = new ArrayList<>();
  final List<String> in = new ArrayList<>(), hidden = new ArrayList<>();
  WebMessagePort port;

  @Before public void launch() {
    Context app = RuntimeEnvironment.getApplication();
    app.getApplicationInfo().setEnableOnBackInvokedCallback(true);
    a = Robolectric.buildActivity(MainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    b = a.browser;
  }

  @After public void reset() { MainActivity.instance = null; HostService.state = "offline"; }

  void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  MainChromeClient chrome(WebView w) { return (MainChromeClient) shadowOf(w).getWebChromeClient(); }
  AppWebViewClient client(WebView w) { return (AppWebViewClient) shadowOf(w).getWebViewClient(); }
  void back() { a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked(); }
  boolean bars() { int bars = WindowInsets.Type.systemBars(); return (a.getWindow().getInsetsController().getRequestedVisibleTypes() & bars) == bars; }
  void load(WebView w) { client(w).onPageStarted(w, PORTAL, null); client(w).onPageFinished(w, PORTAL); }
  void spy(WebView w) { // the WebView provider records postWebMessage
    ReflectionHelpers.setField(w, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewProvider.class},
        (p, m, x) -> { if (m.getName().equals("postMessageToMainFrame")) posted.add(x); return null; }));
  }
  void page(String name) { // the page takes its end of the last port handed over
    Object[] last = posted.get(posted.size() - 1);
    assertEquals(name + " https://web.portal.example", ((WebMessage) last[0]).getData() + " " + last[1]);
    port = ((WebMessage) last[0]).getPorts()[0];
    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override public void onMessage(WebMessagePort p, WebMessage m) { in.add(m.getData()); }
    });
  }
  void send(String json) { port.postMessage(new WebMessage(json)); }
  boolean closed() { return ((RoboWebMessagePort) port).getConnectedPort().isClosed(); }
  WebView popup(boolean gesture) {
    WebView.WebViewTransport t = b.new WebViewTransport();
    boolean open = chrome(b).onCreateWindow(b, false, gesture, Message.obtain(new Handler(Looper.getMainLooper()), 0, t));
    idle(0);
    return open ? t.getWebView() : null;
  }
  WebResourceRequest req(String url, boolean flag) { // flag answers hasGesture and isForMainFrame
    return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
        (p, m, x) -> m.getName().equals("getUrl") ? Uri.parse(url) : flag);
  }
  boolean choose(List<Uri[]> got, int mode) {
    return chrome(b).onShowFileChooser(b, got::add, new FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return null; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    });
  }
  List<String> files() { // name + is_pending of each Downloads row
    List<String> rows = new ArrayList<>();
    try (var c = a.getContentResolver().query(Downloads.EXTERNAL_CONTENT_URI, new String[]{"_display_name", "is_pending"}, null, null, null)) {
      while (c.moveToNext()) rows.add(c.getString(0) + c.getInt(1));
    }
    return rows;
  }
  String toast() { return ShadowToast.getTextOfLatestToast(); }
  String reply(int id, boolean error) { return "{\"reply\":" + id + ",\"error\":" + error + "}"; }

  @Test public void serviceWorkersDeniedAndBackUnwinds() {
    assertEquals(403, ShadowServiceWorkerController.controller.client.shouldInterceptRequest(req(PORTAL, false)).getStatusCode());
    chrome(b).onShowCustomView(new View(a), () -> hidden.add("video"));
    popup(true);
    a.openOwner();
    back(); assertEquals(List.of("video"), hidden);
    back(); assertTrue(a.sessions.isEmpty() && a.owner != null);
    back(); assertNull(a.owner);
    shadowOf(b).setCanGoBack(true);
    back(); assertEquals(1, shadowOf(b).getGoBackInvocations());
    shadowOf(b).setCanGoBack(false);
    back(); assertTrue(a.isFinishing());
  }

  @Test public void popupsStackAndClose() {
    assertTrue(popup(false) == null && a.root.getChildCount() == 1);
    WebView first = popup(true), second = popup(true);
    assertEquals(List.of(first, second), a.sessions);
    assertSame(second, a.root.getChildAt(2));
    assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), List.of(b.getVisibility(), first.getVisibility(), second.getVisibility()));
    chrome(second).onCloseWindow(second);
    assertTrue(shadowOf(second).wasDestroyCalled() && MainActivity.isClosed(second) && !a.clipboards.containsKey(second));
    assertTrue(a.sessions.equals(List.of(first)) && first.getVisibility() == View.VISIBLE);
    chrome(first).onCloseWindow(first);
    assertTrue(a.sessions.isEmpty() && b.getVisibility() == View.VISIBLE);
  }

  @Test public void fullscreenVideo() {
    View video = new View(a);
    chrome(b).onShowCustomView(video, () -> hidden.add("video"));
    View cover = a.fullscreen;
    assertTrue(cover == a.root.getChildAt(a.root.getChildCount() - 1) && cover == video.getParent() && !bars());
    chrome(b).onShowCustomView(new View(a), () -> hidden.add("second"));
    chrome(b).onHideCustomView();
    assertEquals(List.of("second", "video"), hidden);
    assertTrue(cover.getParent() == null && bars());
  }

  @Test public void fileChooserAnswersOnce() {
    List<Uri[]> got = new ArrayList<>();
    Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");
    choose(got, 0);
    assertTrue(choose(got, FileChooserParams.MODE_OPEN_MULTIPLE));
    var pick = shadowOf(a).getNextStartedActivityForResult();
    assertTrue(pick.requestCode == 303 && pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent several = new Intent();
    several.setClipData(ClipData.newRawUri("", one));
    several.getClipData().addItem(new ClipData.Item(two));
    ShadowActivity sa = shadowOf(a);
    sa.receiveResult(pick.intent, Activity.RESULT_OK, several);
    sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
    choose(got, 0);
    sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(one));
    choose(got, 0);
    sa.receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(one));
    assertTrue(got.size() == 4 && got.get(0) == null && got.get(3) == null); // [0]: pending chooser replaced
    assertArrayEquals(new Uri[]{one, two}, got.get(1));
    assertArrayEquals(new Uri[]{one}, got.get(2));
  }

  @Test public void linksAndLoadErrors() {
    AppWebViewClient c = client(b);
    String out = "https://web.portal.example:8443/"; // a foreign https link with a gesture
    assertTrue(c.shouldOverrideUrlLoading(b, req(out, true)));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + out, view.getAction() + view.getDataString());
    for (String url : new String[]{"https://other.example/", "http://other.example/", "https://u@web.portal.example/"})
      assertTrue(c.shouldOverrideUrlLoading(b, req(url, url.startsWith("http:"))));
    assertNull(shadowOf(a).getNextStartedActivity());
    for (String url : new String[]{PORTAL + "a", "https://app.remote-service.example:443/", "blob:https://web.portal.example/1"})
      assertFalse(c.shouldOverrideUrlLoading(b, req(url, true)));
    c.onReceivedError(b, req(PORTAL + "x.js", false), null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    c.onReceivedError(b, req(PORTAL, true), null);
    retry("No server connection.", "Try again", 1);
    a.getSharedPreferences("appearance", 0).edit().putString("locale", "pl").commit();
    boolean[] cancelled = {false};
    c.onReceivedSslError(b, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
    retry("Nie mo\u017cna potwierdzi\u0107 bezpiecznego po\u0142\u0105czenia.", "Spr\u00f3buj ponownie", 2);
    assertTrue(cancelled[0]);
  }

  void retry(String message, String button, int reloads) {
    var d = ShadowAlertDialog.getLatestAlertDialog();
    var retry = d.getButton(DialogInterface.BUTTON_POSITIVE);
    assertEquals(List.of(message, button), List.of(shadowOf(d).getMessage(), retry.getText()));
    retry.performClick();
    idle(0);
    assertEquals(reloads, shadowOf(b).getReloadInvocations());
  }

  @Test public void downloadsLandInMediaStore() throws Exception {
    WebView w = popup(true);
    w.loadUrl(PORTAL + "files");
    spy(w); load(w);
    assertEquals(1, posted.size()); // the clipboard port; the downloads port waits for the script
    shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
    page("brilanex-downloads-v1");
    send("{op:'begin',id:1,name:'a.txt',size:5,type:'text/plain'}");
    assertEquals("Downloading", toast());
    send("{op:'begin',id:2,name:'b.txt',size:1}");
    assertEquals("Wait for the download to finish.", toast());
    send("{op:'chunk',id:3,data:'aGVsbG8='}");
    send("{op:'end',id:4}");
    assertEquals(List.of("a.txt0"), files());
    try (var s = a.getContentResolver().openInputStream(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, 1))) {
      assertEquals("hello", new String(s.readAllBytes()));
    }
    send("{op:'begin',id:5,name:'big',size:268435457}");
    assertEquals("Could not save the file (256 MB limit).", toast());
    send("{op:'begin',id:6,name:'c.txt',size:3}");
    send("{op:'chunk',id:7,data:'A'}");
    assertEquals("Could not save the file.", toast());
    send("{op:'begin',id:8,name:'d.txt',size:3}");
    send("{op:'abort'}");
    assertEquals(List.of(reply(1, false), reply(2, true), reply(3, false), reply(4, false), reply(5, true),
        reply(6, false), reply(7, true), reply(8, false)), in);
    assertEquals(List.of("a.txt0"), files());
    load(w);
    assertTrue(closed());
  }

  @Test public void clipboardBridge() {
    spy(b); load(b);
    page("brilanex-clipboard-v1");
    send("{op:'read'}");
    send("{op:'write',text:'a\\r\\nb'}");
    idle(99);
    send("{op:'write',text:'too soon'}");
    assertEquals("a\nb", a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    idle(1);
    send("{op:'write',text:'x\\u0000y'}");
    send("{op:'write',text:'c'}");
    send("{op:'read'}");
    assertEquals(List.of("{\"op\":\"clipboard\",\"text\":\"\"}", "{\"op\":\"clipboard\",\"text\":\"c\"}"), in);
    client(b).onPageStarted(b, PORTAL, null);
    assertTrue(closed());
  }

  @Test public void clientBridge() throws Exception {
    spy(b); load(b);
    assertEquals("location.origin", shadowOf(b).getLastEvaluatedJavascript());
    ValueCallback<String> origin = shadowOf(b).getLastEvaluatedJavascriptCallback();
    origin.onReceiveValue("\"https://app.remote-service.example\"");
    origin.onReceiveValue("\"https://web.portal.example\"");
    page("brilanex-client-v1");
    origin.onReceiveValue("\"https://web.portal.example\"");
    assertEquals(2, posted.size()); // clipboard and one client port
    MainActivity.refreshHost(); idle(0); // not ready: nothing reaches the portal
    send("{op:'ready'}");
    HostService.state = "online";
    MainActivity.refreshHost(); idle(0);
    assertEquals(List.of("{\"op\":\"host\",\"state\":\"offline\"}", "{\"op\":\"host\",\"state\":\"online\"}"), in);
    send("{op:'identity',id:'1',secret:'2',password:'3',name:'4',certificate:'5'}");
    HostIdentityStore store = new HostIdentityStore(a);
    assertEquals("{\"id\":\"1\",\"secret\":\"2\",\"password\":\"3\",\"name\":\"4\"}5", store.loadIdentity() + store.getCertificateBase64());
    send("{op:'host'}");
    assertSame(a.owner.webView, a.root.getChildAt(a.root.getChildCount() - 1));
    client(b).onPageStarted(b, PORTAL, null);
    assertTrue(closed() && !a.clientReady);
  }
}
