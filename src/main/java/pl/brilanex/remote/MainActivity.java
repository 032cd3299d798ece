/*
 * Hosts the app's WebViews in one FrameLayout, layered in the order they are added: the main
 * browser showing the portal, popups kept in sessions, the owner page, and a fullscreen video
 * cover. handleBack unwinds them in a fixed order: fullscreen, newest popup, owner page, history,
 * then the activity itself. The portal and the owner page talk to the activity over message ports,
 * and clientMessage and ownerMessage dispatch their JSON. Requests that need another activity come
 * back to onActivityResult with codes 303 to 306. The static instance lets other threads post host
 * and tools state to the UI thread, where sendJson hands it to both pages.
 */
package pl.brilanex.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ServiceWorkerController;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The launcher activity: the portal in the main browser, popups stacked over it, and the owner
 * page laid over everything while it is open.
 */
public final class MainActivity extends Activity {
    /**
     * Loaded with a trailing slash at start, compared as a JSON-quoted origin in
     * handleScriptResult, and used as the target origin for the client port.
     */
    private static final String PORTAL = "https://web.portal.example";

    /**
     * Read from other threads by refreshHost and refreshTools, hence volatile.
     */
    static volatile MainActivity instance;

    /**
     * The main browser is child 0; later children are drawn above it.
     */
    FrameLayout root;
    WebView browser;
    /**
     * Popups in opening order; the last entry is the one handleBack closes first and the one
     * closeBrowser reveals.
     */
    final List<WebView> sessions = new ArrayList<>();
    /**
     * Non-null exactly while a custom view is shown; updateSystemBars and handleBack decide by it.
     */
    FrameLayout fullscreen;
    WebChromeClient.CustomViewCallback fullscreenCallback;
    /**
     * Pending file chooser answer; request 303 clears it before answering, so it is answered at
     * most once.
     */
    ValueCallback<Uri[]> chooser;
    /**
     * One bridge per WebView built by createBrowser; closeBrowser drops a popup's entry.
     */
    final Map<WebView, ClipboardBridge> clipboards = new HashMap<>();
    /**
     * Until the portal sends ready, sendJson posts nothing to clientPort even when the port
     * exists.
     */
    boolean clientReady;
    /**
     * The app's end of the portal channel; while it is set, handleScriptResult creates no second
     * channel.
     */
    WebMessagePort clientPort;
    /**
     * Non-null while the owner page is in root; openOwner and closeOwner keep that pairing.
     */
    OwnerWebController owner;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new BackInvokedHandler(this));
        // Installed before the first load so the portal's service worker requests also pass
        // through the interceptor.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerInterceptor());
        root = new FrameLayout(this);
        browser = createBrowser();
        root.addView(browser, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        browser.loadUrl(PORTAL + "/");
        // HostService's notification opens the owner page.
        if ("pl.brilanex.remote.OPEN_HOST".equals(getIntent().getAction())) openOwner();
    }

    // singleTop: the notification reaches the running activity here.
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if ("pl.brilanex.remote.OPEN_HOST".equals(intent.getAction())) openOwner();
    }

    @Override protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity that was already created keeps
        // its reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /**
     * Without the manifest opt-in the system calls this instead of the back callback.
     */
    @Override public void onBackPressed() {
        // Same unwinding as the registered back callback.
        handleBack(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    WebView createBrowser() {
        final WebView view = new WebView(this);
        final WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setSupportMultipleWindows(true);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        view.setWebChromeClient(new MainChromeClient(this));
        view.setWebViewClient(new AppWebViewClient(this, new DownloadSession(this, view)));
        clipboards.put(view, new ClipboardBridge(view));
        return view;
    }

    /**
     * Removes the view from root before destroying it, then drops closed entries from sessions.
     */
    void closeBrowser(WebView window) {
        if (!sessions.contains(window)) return; // popups only: the main browser stays
        root.removeView(window);
        clipboards.remove(window);
        window.destroy();
        sessions.removeIf(new WebViewFilter());
        // The newest remaining popup, or else the main browser, becomes visible again.
        (sessions.isEmpty() ? browser : sessions.get(sessions.size() - 1)).setVisibility(View.VISIBLE);
        updateSystemBars();
    }

    /**
     * A WebView counts as closed once detached from its parent, as closeBrowser does with
     * removeView.
     */
    static boolean isClosed(WebView window) {
        return window.getParent() == null;
    }

    void updateSystemBars() {
        if (fullscreen != null) getWindow().getInsetsController().hide(WindowInsets.Type.systemBars());
        else getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
    }

    /**
     * Both fields are cleared before onCustomViewHidden runs, so a callback that leads back here
     * returns at once.
     */
    void hideFullscreen() {
        if (fullscreen == null) return;
        root.removeView(fullscreen);
        fullscreen = null;
        final WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        updateSystemBars();
        if (callback != null) callback.onCustomViewHidden();
    }

    String tr(String text) {
        return Localizer.translate(this, text);
    }

    /**
     * The retry button reloads the view given here, not necessarily the main browser.
     */
    void clientError(WebView view, String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(tr("Spr\u00f3buj ponownie"), (dialog, which) -> view.reload()).show();
    }

    /**
     * Does nothing while an owner page is open; otherwise the new page goes above every current
     * child of root.
     */
    void openOwner() {
        if (owner != null) return;
        owner = new OwnerWebController(this, new ActivityRef(this));
        root.addView(owner.webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Requires owner to be set, as handleBack checks. The closed flag and the port close come
     * before the view is destroyed.
     */
    void closeOwner() {
        owner.closed = true;
        if (owner.messagePort != null) owner.messagePort.close();
        root.removeView(owner.webView);
        owner.webView.destroy();
        owner = null;
    }

    void installClientBridge(WebView view) {
        // The origin arrives through ResultCallback and is checked by handleScriptResult; popups
        // never get a client bridge.
        if (view == browser) browser.evaluateJavascript("location.origin", new ResultCallback(this, 1));
    }

    static void showMessage(MainActivity a, String text) {
        Toast.makeText(a, a.tr(text), Toast.LENGTH_LONG).show();
    }

    /**
     * Goes to the owner page while it is open, and to the portal once its client bridge is ready.
     */
    static void sendJson(MainActivity a, JSONObject json) {
        // While both are open, the owner page and the ready portal each get the same JSON.
        if (a.owner != null) a.owner.sendMessage(json);
        if (a.clientReady && a.clientPort != null) a.clientPort.postMessage(new WebMessage(json.toString()));
    }

    static JSONObject hostState() {
        return ScreenShareManager.buildJson("op", "host", "state", HostService.state);
    }

    // May run on any thread; the message is posted to the UI thread.
    static void refreshHost() {
        // Read once into a local so the check and the use see the same activity.
        final MainActivity a = instance;
        // hostState is built on the calling thread, so the state sent is the one at call time;
        // kind 2 runs sendJson on the UI thread.
        if (a != null) a.getMainExecutor().execute(new ActionRunnable(a, hostState(), 2));
    }

    static void refreshTools(boolean incoming) {
        final MainActivity a = instance;
        if (a == null) return;
        try {
            // Storage or JSON failures are dropped and nothing is sent.
            final JSONObject json = AppStorage.getInstance(a).getState().put("incoming", incoming);
            a.getMainExecutor().execute(new ActionRunnable(a, json, 2));
        } catch (Exception ignored) {
        }
    }

    /**
     * With a video, two popups and the owner page open, the first four presses hide the video,
     * close both popups newest first, then close the owner page; only after that does the browser
     * go back.
     */
    static void handleBack(MainActivity a) {
        if (a.fullscreen != null) a.hideFullscreen();
        else if (!a.sessions.isEmpty()) a.closeBrowser(a.sessions.get(a.sessions.size() - 1));
        else if (a.owner != null) a.closeOwner();
        else if (a.browser.canGoBack()) a.browser.goBack();
        else a.finish();
    }

    /**
     * evaluateJavascript gives the origin as a JSON string. Only the portal gets the client bridge,
     * once per page load.
     */
    static void handleScriptResult(MainActivity a, String value) {
        // value looks like the origin wrapped in double quotes; any other origin, a null, or a
        // second match while clientPort is set returns here.
        if (!("\"" + PORTAL + "\"").equals(value) || a.clientPort != null) return;
        // ports[0] stays with the app and ports[1] is transferred to the page; giving PORTAL as
        // target origin limits delivery to a page from that origin.
        final WebMessagePort[] ports = a.browser.createWebMessageChannel();
        a.clientPort = ports[0];
        // Kind 3 routes the page's messages to clientMessage.
        a.clientPort.setWebMessageCallback(new MessageHandler(a, 3));
        a.browser.postWebMessage(new WebMessage("brilanex-client-v1", new WebMessagePort[]{ports[1]}), Uri.parse(PORTAL));
    }

    static void clientMessage(MainActivity a, String data) {
        try {
            final JSONObject message = new JSONObject(data);
            switch (message.optString("op")) {
                // The flag is set before sendJson, which checks it, so the first host state
                // reaches the portal.
                case "ready": a.clientReady = true; sendJson(a, hostState()); break;
                // Only id, secret, password, name and certificate are kept from the message.
                case "identity": new HostIdentityStore(a).saveIdentity(message); break;
                case "host": a.openOwner(); break;
            }
        } catch (Exception ignored) {
        }
    }

    static void ownerMessage(MainActivity a, String data) {
        try {
            final JSONObject message = new JSONObject(data);
            switch (message.optString("op")) {
                case "ready":
                    // A fresh owner page gets host state and tools state, the latter with incoming
                    // false.
                    sendJson(a, hostState());
                    sendJson(a, AppStorage.getInstance(a).getState().put("incoming", false));
                    break;
                case "start":
                    // Consent is asked only while no HostService runs; the answer arrives as
                    // request 304.
                    if (HostService.instance == null)
                        a.startActivityForResult(a.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent(), 304);
                    break;
                case "stop": HostService.requestStop(a); break;
                case "chat":
                    // Chat goes out only during a running session with an authorized token;
                    // otherwise a message is shown.
                    if (HostService.instance == null || !HostService.gate.hasAuthorizedToken()) showMessage(a, "Czat jest dost\u0119pny podczas po\u0142\u0105czenia.");
                    else HostService.ownerChat(a, message.optString("text"));
                    break;
                case "clear":
                    try {
                        final ChatStore messages = AppStorage.getInstance(a).messages;
                        // The delete holds the ChatStore's monitor and removes every row of
                        // messages.
                        synchronized (messages) { messages.database.delete("messages", null, null); }
                        refreshTools(false);
                        // After clearing, the tools state is refreshed and the protocol message is
                        // passed to HostService.ownerFrame.
                        HostService.ownerFrame(AppStorage.protocolMessage("cleared"));
                    } catch (Exception e) {
                        showMessage(a, "Nie uda\u0142o si\u0119 wyczy\u015bci\u0107 rozmowy.");
                    }
                    break;
                case "import":
                    a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), 305);
                    break;
                case "copy": HostService.copied(message.optString("text")); break;
                // The reply goes straight to the owner page, so the portal never sees pasted text.
                case "paste": a.owner.sendMessage(ScreenShareManager.buildJson("op", "paste", "text", HostService.pasteText())); break;
                case "diagnostics":
                    a.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/octet-stream")
                            .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "Brilanex-diagnostics.mrlog"), 306);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null unless the result is OK with an intent carrying data.
        final Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        switch (requestCode) {
            case 303: {
                final ValueCallback<Uri[]> callback = chooser;
                chooser = null;
                if (callback == null) return;
                // Clip data wins over the single URI: an OK result with two clip items gives both
                // URIs, one with only data gives one, and a cancel gives null.
                final ClipData clip = resultCode == RESULT_OK && data != null ? data.getClipData() : null;
                Uri[] result = picked != null ? new Uri[]{picked} : null;
                if (clip != null) {
                    result = new Uri[clip.getItemCount()];
                    for (int i = 0; i < result.length; i++) result[i] = clip.getItemAt(i).getUri();
                }
                callback.onReceiveValue(result);
                break;
            }
            case 304:
                // The consent intent travels to HostService as the consent extra; without it a
                // failure message is shown.
                if (resultCode == RESULT_OK && data != null) startForegroundService(new Intent(this, HostService.class).putExtra("consent", data));
                else showMessage(this, "Nie mo\u017cna uruchomi\u0107 udost\u0119pniania ekranu.");
                break;
            case 305:
                if (picked == null) return;
                // The copy runs off the UI thread; its failure message is posted back.
                new Thread(() -> {
                    try {
                        AppStorage.getInstance(this).files.importFromUri(this, picked);
                        // refreshTools posts to the UI thread itself, so calling it from this
                        // thread is fine.
                        refreshTools(false);
                    } catch (Exception e) {
                        // Kind 1 runs showMessage on the UI thread.
                        getMainExecutor().execute(new ActionRunnable(this, "Nie uda\u0142o si\u0119 skopiowa\u0107 pliku. Sprawd\u017a nazw\u0119 i wolne miejsce.", 1));
                    }
                }, "BrilanexImport").start();
                break;
            case 306:
                if (picked == null) return;
                try {
                    // Runs on the UI thread; try-with-resources closes both streams, and any
                    // failure shows one message.
                    final File report = Diagnostics.createReport(this);
                    try (InputStream input = new FileInputStream(report); OutputStream output = getContentResolver().openOutputStream(picked)) {
                        input.transferTo(output);
                    }
                } catch (Exception e) {
                    showMessage(this, "Nie uda\u0142o si\u0119 przygotowa\u0107 logu.");
                }
                break;
        }
    }
}
