package pl.brilanex.remote;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.ScreenCapturerAndroid;

/**
 * Foreground service that hosts screen sharing. Only one running instance is kept in `instance`.
 * It routes messages from the page loaded in `engine` to peer sessions and checks each client's
 * token in `gate` before acting.
 */
public final class HostService extends Service {
    private static final String PATH = "/__brilanex_android__/host.html";

    static volatile HostService instance;

    private HostIdentityStore store;
    ScreenShareManager peer;
    WebView engine;
    WebMessagePort port;
    JSONObject identity;
    String certificate;
    /**
     * One thread with a queue of 32 runs tools tasks one at a time in arrival order. Further tasks
     * are rejected while 32 are waiting.
     */
    private final ThreadPoolExecutor toolsWorker = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32));
    private final ClipboardHelper clipboard = new ClipboardHelper();
    final Handler main = new Handler(Looper.getMainLooper());
    static volatile String state = "offline";
    static final ConnectionTokenStore gate = new ConnectionTokenStore();
    boolean closing;
    private boolean stopping;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        if ("stop".equals(intent.getAction())) {
            if (instance != null) instance.stopSharing();
            else stopSelf();
            return START_NOT_STICKY;
        }
        // A start while an instance exists is ignored, so a second capture is never set up.
        if (instance != null) return START_NOT_STICKY;
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("sharing", Localizer.translate(this, "Udostępnianie ekranu"), NotificationManager.IMPORTANCE_LOW));
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, HostService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent open = PendingIntent.getActivity(this, 2,
                new Intent(this, MainActivity.class).setAction("pl.brilanex.remote.OPEN_HOST"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(this, "sharing")
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Brilanex Remote")
                .setContentText(Localizer.translate(this, "Udostępnianie ekranu jest włączone"))
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, Localizer.translate(this, "Zatrzymaj"), stop).build())
                .build();
        // Foreground is entered before the consent check, so the early stop path below already has
        // the notification posted.
        startForeground(741, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);

        Intent consent = intent.getParcelableExtra("consent");
        if (consent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            store = new HostIdentityStore(this);
            identity = store.loadIdentity();
            certificate = store.getCertificateBase64();
            // A missing identity takes the same path as a load error: state becomes "failed" and
            // the service stops.
            if (identity == null) throw new IOException();
            peer = new ScreenShareManager(this, consent, main, new ServiceRef(this));
            // Tokens are cleared and the gate enabled before the page loads, so no token from an
            // earlier run is accepted.
            synchronized (gate) { gate.tokens.clear(); gate.enabled = true; }
            createEngine();
            status("connecting");
        } catch (Exception e) {
            status("failed");
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void createEngine() {
        WebView.setWebContentsDebuggingEnabled(false);
        engine = new WebView(this);
        engine.getSettings().setJavaScriptEnabled(true);
        engine.getSettings().setAllowFileAccess(false);
        engine.getSettings().setAllowContentAccess(false);
        engine.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        engine.getSettings().setDomStorageEnabled(false);
        engine.setWebChromeClient(new QuietChromeClient());
        engine.setWebViewClient(new HostWebViewClient(this));
        engine.loadUrl("https://app.remote-service.example" + PATH);
    }

    final void receive(String raw) {
        // Messages after close, null messages and messages over 262144 characters are dropped with
        // no reply.
        if (closing || raw == null || raw.length() > 262144) return;
        try {
            JSONObject message = new JSONObject(raw);
            String operation = message.optString("op");
            String cid = message.optString("cid");
            String nonce = message.optString("nonce");
            int id = message.optInt("request");
            ReplyHandler reply = new ReplyHandler(this, id);
            // These two ops come before the stopping check so they still work during shutdown.
            // Every other op gets an error once stopSharing has run.
            if (operation.equals("status")) { status(message.optString("state")); return; }
            if (operation.equals("owner.stopped")) {
                // owner.stopped runs the same task that stopSharing schedules, but after 150 ms
                // instead of its 1.2 s fallback.
                if (stopping) main.postDelayed(new ServiceTask(this, 0), 150);
                return;
            }
            if (stopping) { reply.sendError(); return; }
            // The window starts at the first failure, and any failure 300 000 ms or more after
            // that start resets the count to 1. Example: failures at 0, 60, 120, 180 and 240 s
            // give a count of 5, so blockedUntil becomes 240 + 300 = 540 s. Fewer failures leave
            // blockedUntil unchanged.
            if (operation.equals("auth.failed")) {
                // Five failures within a five-minute window block new sessions for five minutes.
                SharedPreferences preferences = getSharedPreferences("rate", MODE_PRIVATE);
                long now = System.currentTimeMillis();
                long start = preferences.getLong("window", 0);
                int failures = now - start < 300_000 ? preferences.getInt("failures", 0) + 1 : 1;
                preferences.edit()
                        .putLong("window", failures == 1 ? now : start)
                        .putInt("failures", failures)
                        .putLong("blockedUntil", failures >= 5 ? now + 300_000 : preferences.getLong("blockedUntil", 0))
                        .apply();
                reply.sendReply(new JSONObject());
                return;
            }
            if (operation.equals("session.new")) {
                // The cid must be "webclient_" plus 1–64 characters from [a-zA-Z0-9_-], or
                // "client_" plus exactly 12 digits. Anything else throws, and the outer catch
                // drops the message without a reply.
                if (!cid.matches("(webclient_[a-zA-Z0-9_-]{1,64}|client_[0-9]{12})")) throw new IllegalArgumentException();
                if (getSharedPreferences("rate", MODE_PRIVATE).getLong("blockedUntil", 0) > System.currentTimeMillis()) {
                    reply.sendReply(ScreenShareManager.buildJson("blocked", true));
                    return;
                }
                String token = gate.createToken(cid);
                // An empty token means none was issued, and the client gets an error.
                if (token.isEmpty()) { reply.sendError(); return; }
                reply.sendReply(ScreenShareManager.buildJson(
                        "nonce", token,
                        "blocked", getSharedPreferences("rate", MODE_PRIVATE).getLong("blockedUntil", 0) > System.currentTimeMillis()));
                return;
            }
            // From here on, every op needs the nonce to match the cid's current token.
            if (!gate.matchesToken(cid, nonce)) { reply.sendError(); return; }
            PeerState session = peer.sessions.get(cid);
            // Only peer.create and peer.close may run without an existing session, because every
            // other case dereferences `session`.
            if (!operation.equals("peer.create") && !operation.equals("peer.close") && session == null) {
                reply.sendError();
                return;
            }
            switch (operation) {
                case "peer.create": peer.startSession(cid, nonce, message.getJSONArray("ice"), reply); return;
                case "peer.local": session.applySdp("offer", message.getString("sdp"), true, reply); return;
                case "peer.offer": {
                    if (session.pc == null) { reply.sendError(); return; }
                    session.pc.createOffer(new SdpCreateObserver(session, session.nonce, reply), new MediaConstraints());
                    return;
                }
                case "peer.answer": session.applySdp("answer", message.getString("sdp"), false, reply); return;
                case "peer.ice": {
                    JSONObject candidate = message.getJSONObject("candidate");
                    if (session.pc != null) session.pc.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
                    reply.sendReply(new JSONObject());
                    return;
                }
                case "peer.authorized": {
                    boolean confirmed = false;
                    // The token is checked again inside the gate lock, so it cannot be removed
                    // between the check and being marked authorized. peer.close removes it under
                    // the same lock.
                    if (session.active) {
                        synchronized (gate) {
                            if (gate.matchesToken(cid, nonce)) {
                                gate.tokens.get(cid).authorized = true;
                                confirmed = true;
                            }
                        }
                    }
                    if (!confirmed) { reply.sendError(); return; }
                    AppStorage.getInstance(this).addSession(cid, identity.optString("name"));
                    session.ready = true;
                    // Video stays disabled until the client is authorized.
                    session.videoTrack.setEnabled(true);
                    ScreenShareManager.updateOutputFormat(session.manager);
                    status("connected");
                    reply.sendReply(new JSONObject());
                    return;
                }
                case "peer.send": session.handleControl(message.optString("label"), message.optString("data")); reply.sendReply(new JSONObject()); return;
                // fps and bitrate changes apply only to an authorized token, but the reply reports
                // success either way. fps defaults to 15.
                case "peer.fps": if (gate.isAuthorized(cid, nonce)) session.setFramerate(message.optInt("fps", 15)); reply.sendReply(new JSONObject()); return;
                case "peer.bitrate": if (gate.isAuthorized(cid, nonce)) session.setBitrate(message.optInt("max")); reply.sendReply(new JSONObject()); return;
                // Input never gets a reply. Each event's sequence must pass allowRequest before it
                // reaches the accessibility service.
                case "input":
                    if (session.active && gate.allowRequest(cid, nonce, message.optLong("sequence")) && RemoteAccessibility.instance != null) {
                        RemoteAccessibility.instance.input(message.getJSONObject("event"), peer.width, peer.height);
                    }
                    return;
                case "clipboard.set":
                    if (!session.active || !gate.isAuthorized(cid, nonce)) { reply.sendError(); return; }
                    reply.sendReply(ScreenShareManager.buildJson("digest", clipboard.setText(this, message.getString("text"))));
                    return;
                case "tools.request":
                    // Data larger than 65536 bytes of UTF-8 JSON is refused. If the worker queue
                    // is full, execute throws, and the message is dropped by the outer catch.
                    if (!gate.isAuthorized(cid, nonce) || !session.active || message.optJSONObject("data") == null
                            || message.getJSONObject("data").toString().getBytes(StandardCharsets.UTF_8).length > 65536) {
                        reply.sendError();
                        return;
                    }
                    toolsWorker.execute(() -> {
                        try {
                            // Authorization is checked again on the worker, because the token can
                            // be removed while the task waits in the queue.
                            if (!gate.isAuthorized(cid, nonce)) throw new IllegalStateException();
                            JSONObject response = AppStorage.getInstance(this).handleRequest(cid, message.optJSONObject("data"));
                            main.post(new HostServiceCallback(cid, nonce, reply, response));
                        } catch (Exception e) {
                            main.post(reply::sendError);
                        }
                    });
                    return;
                case "android.action":
                    reply.sendReply(ScreenShareManager.buildJson("ok", session.active && gate.allowRequest(cid, nonce, message.optLong("sequence")) &&
                            RemoteAccessibility.instance != null && RemoteAccessibility.instance.navigate(message.optString("action"))));
                    return;
                case "peer.close": {
                    synchronized (gate) {
                        // The token and the session are removed only when the nonce matches, so a
                        // stale nonce cannot close a newer session for the same cid.
                        if (gate.matchesToken(cid, nonce)) gate.tokens.remove(cid);
                    }
                    PeerState active = peer.sessions.get(cid);
                    if (active != null && active.nonce.equals(nonce)) active.close();
                    toolsWorker.execute(new ActionRunnable(this, cid, 0));
                    // The clipboard text and the accessibility service are released only when no
                    // authorized client remains.
                    if (!gate.hasAuthorizedToken()) {
                        clipboard.text = null;
                        if (RemoteAccessibility.instance != null) RemoteAccessibility.instance.release();
                    }
                    status(gate.hasAuthorizedToken() ? "connected" : "online");
                    reply.sendReply(new JSONObject());
                    return;
                }
                default: reply.sendError();
            }
        } catch (Exception e) {
        }
    }

    private void closeSessionHub() {
        try { AppStorage.getInstance(this).closeAll(); } catch (Exception ignored) {}
    }

    final void send(JSONObject message) {
        if (!closing && port != null) port.postMessage(new WebMessage(message.toString()));
    }

    final void status(String value) {
        List<String> allowed = Arrays.asList("offline", "online", "connecting", "connected", "failed");
        if (!allowed.contains(value)) return;
        // "online" is shown as "connected" while any authorized token exists. Values outside the
        // list are ignored.
        if (value.equals("online") && gate.hasAuthorizedToken()) value = "connected";
        state = value;
        Diagnostics.logEvent(this, value);
        MainActivity.refreshHost();
    }

    final void stopSharing() {
        // Runs at most once. Setting `stopping` first makes receive refuse new ops.
        if (closing || stopping) return;
        stopping = true;
        clipboard.text = null;
        synchronized (gate) { gate.enabled = false; gate.tokens.clear(); }
        if (RemoteAccessibility.instance != null) RemoteAccessibility.instance.release();
        if (peer != null && !peer.started && !peer.closed) {
            // `started` marks capture as already stopped here, so onDestroy does not call
            // stopCapture a second time.
            peer.started = true;
            for (PeerState session : peer.sessions.values()) session.videoTrack.setEnabled(false);
            peer.screenCapturer.stopCapture();
        }
        send(ScreenShareManager.buildJson("op", "owner.stop"));
        // This is a fallback in case the page never answers with owner.stopped.
        main.postDelayed(new ServiceTask(this, 0), 1_200);
    }

    @Override public void onDestroy() {
        // Read before `closing` is set. A failed start keeps "failed" after destroy, while a
        // deliberate stop reports "offline".
        boolean wasFailed = !stopping && state.equals("failed");
        closing = true;
        clipboard.text = null;
        synchronized (gate) { gate.enabled = false; gate.tokens.clear(); }
        toolsWorker.shutdownNow();
        // The session hub is closed on its own thread, not on the main thread.
        new Thread(new ServiceTask(this, 2), "BrilanexToolsStop").start();
        if (RemoteAccessibility.instance != null) RemoteAccessibility.instance.release();
        if (port != null) port.close();
        if (engine != null) { engine.stopLoading(); engine.destroy(); engine = null; }
        if (peer != null) {
            ScreenCapturerAndroid capture = peer.screenCapturer;
            peer.closed = true;
            // Iterates a snapshot, so the loop is unaffected if closing a session changes the map.
            for (PeerState session : new ArrayList<>(peer.sessions.values())) session.close();
            if (!peer.started) capture.stopCapture();
            // The capturer, source and helper are disposed before the factory, and the EGL context
            // is released last.
            capture.dispose();
            peer.videoSource.dispose();
            peer.surfaceHelper.dispose();
            peer.peerFactory.dispose();
            peer.eglBase.release();
            peer = null;
        }
        // Cleared only if this is the registered instance.
        if (instance == this) instance = null;
        status(wasFailed ? "failed" : "offline");
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private static void sendOwnerChat(HostService service, JSONObject data) {
        if (gate.hasAuthorizedToken()) service.send(ScreenShareManager.buildJson("op", "owner.tools", "frame", data));
    }

    private static void loadOwnerChatMessage(Context context, String message, HostService service) {
        try {
            JSONObject result = AppStorage.getInstance(context).ownerMessage(message);
            service.main.post(new HostServiceJsonTask(service, result, 1));
        } catch (Exception ignored) {
        }
    }

    private static void sendOwnerFrame(HostService service, JSONObject data) {
        if (gate.hasAuthorizedToken()) service.send(ScreenShareManager.buildJson("op", "owner.tools", "frame", data));
    }

    private static void deliverResponse(String cid, String nonce, ReplyHandler reply, JSONObject response) {
        if (gate.isAuthorized(cid, nonce)) reply.sendReply(response);
        else reply.sendError();
    }

    private void removeSessionSafely(String sessionId) {
        try { AppStorage.getInstance(this).removeSession(sessionId); } catch (Exception ignored) {}
    }

    // Entry points used by the tasks this service posts to its handler and workers.
    public static void relayOwnerFrame(HostService service, JSONObject data) { sendOwnerFrame(service, data); }

    public static void relayOwnerChat(HostService service, JSONObject data) { sendOwnerChat(service, data); }

    /**
     * Does nothing unless sharing is running and a client is authorized. When the tools queue is
     * full, execute throws to the caller.
     */
    public static void ownerChat(Context context, String message) {
        HostService service = instance;
        if (service == null || !gate.hasAuthorizedToken()) return;
        service.toolsWorker.execute(new SessionEventRunnable(context, message, service, 3));
    }

    public static void ownerFrame(JSONObject data) {
        HostService service = instance;
        if (service != null) service.main.post(new HostServiceJsonTask(service, data, 0));
    }

    public static void respondGated(String cid, String nonce, ClientConnection reply, JSONObject response) { deliverResponse(cid, nonce, (ReplyHandler) reply, response); }

    public static void endSharing(HostService service) { service.stopSharing(); }

    public static void loadOwnerChat(Context context, String message, HostService service) { loadOwnerChatMessage(context, message, service); }

    public static void removePeer(HostService service, String sessionId) { service.removeSessionSafely(sessionId); }

    public static void releaseTools(HostService service) { service.closeSessionHub(); }

    /**
     * Returns null unless some client is authorized.
     */
    public static String pasteText() {
        HostService service = instance;
        return service != null && gate.hasAuthorizedToken() ? service.clipboard.text : null;
    }

    /**
     * The normalized text is put on the device clipboard and sent only to sessions marked ready.
     * Any error is ignored.
     */
    public static void copied(String text) {
        HostService service = instance;
        if (service == null || !gate.hasAuthorizedToken()) return;
        try {
            String value = ClipboardHelper.normalize(text);
            service.clipboard.setText(service, value);
            ArrayList<PeerState> targets = new ArrayList<>(service.peer.sessions.values());
            for (PeerState session : targets) if (session.ready) session.send("owner.clipboard", ScreenShareManager.buildJson("text", value));
        } catch (Exception ignored) {}
    }

    /**
     * While running, the stop goes through the main handler; otherwise the service is stopped
     * directly.
     */
    public static void requestStop(Context context) {
        HostService service = instance;
        if (service != null) service.main.post(new ServiceTask(service, 1));
        else context.stopService(new Intent(context, HostService.class));
    }
}
