/*
 * Captures the screen from a media projection intent through WebRTC and streams it to at most four
 * peer sessions keyed by client id. The constructor builds a factory with codecs that share one
 * EGL context, computes a scaled even-sized frame and starts capture at 15 fps. Output is then
 * throttled to 1 fps until updateOutputFormat raises it to the rate of the active sessions.
 * startSession checks the ICE server list and creates the session's peer connection, screen track
 * and ordered "control" data channel. It always answers through the reply handler exactly once,
 * either with success or with an error.
 */
package pl.brilanex.remote;

import android.content.Intent;
import android.os.Handler;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;

public final class ScreenShareManager {
    private static final int MAX_WIDTH = 1280;
    private static final int FRAME_RATE = 15;
    public final PeerConnectionFactory peerFactory;
    public final EglBase eglBase;

    public final ScreenCapturerAndroid screenCapturer;
    public final SurfaceTextureHelper surfaceHelper;
    public final VideoSource videoSource;
    public final int width;
    public final int height;
    public final ServiceRef listener;
    public final Handler handler;
    public final LinkedHashMap<String, PeerState> sessions = new LinkedHashMap<>();
    public boolean closed;
    public boolean started;

    public ScreenShareManager(HostService service, Intent projection, Handler handler, ServiceRef listener) {
        this.handler = handler;
        this.listener = listener;
        eglBase = EglBase.create();
        final PeerConnectionFactory.InitializationOptions options = PeerConnectionFactory.InitializationOptions.builder(service).setEnableInternalTracer(false).createInitializationOptions();
        PeerConnectionFactory.initialize(options);
        // The field trial sets the minimum and maximum playout delay to 0 ms. Encoder and decoder
        // factories use the shared EGL context.
        peerFactory = PeerConnectionFactory.builder().setFieldTrials("WebRTC-ForceSendPlayoutDelay/min_ms:0,max_ms:0/").setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase.getEglBaseContext(), true, true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase.getEglBaseContext())).createPeerConnectionFactory();
        videoSource = peerFactory.createVideoSource(true);
        final DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        // The longer side is scaled down to at most 1280 and never up. Example: 1080x2400 gives
        // scale 1280/2400 ≈ 0.5333, hence 576x1280. A 720x1280 screen keeps scale 1.
        final float scale = Math.min(1.0f, MAX_WIDTH / (float) Math.max(metrics.widthPixels, metrics.heightPixels));
        // & ~1 rounds down to an even number, for example 1081 to 1080, and the floor of 2 covers
        // tiny or zero metrics.
        width = Math.max(2, ((int) (metrics.widthPixels * scale)) & ~1);
        height = Math.max(2, ((int) (metrics.heightPixels * scale)) & ~1);
        surfaceHelper = SurfaceTextureHelper.create("BrilanexScreen", eglBase.getEglBaseContext());
        screenCapturer = new ScreenCapturerAndroid(projection, new ProjectionCallback(this));
        screenCapturer.initialize(surfaceHelper, service, videoSource.getCapturerObserver());
        screenCapturer.startCapture(width, height, FRAME_RATE);
        // Frames are delivered at 1 fps until updateOutputFormat raises the rate for active
        // sessions.
        videoSource.adaptOutputFormat(width, height, 1);
    }

    // Uses the highest frame rate requested by any active session, at least 1.
    public static void updateOutputFormat(ScreenShareManager manager) {
        // Example: active sessions asking for 10 and 30 fps and an inactive one asking for 60 give
        // 30. With no active sessions the rate is 1.
        int frameRate = 1;
        for (PeerState session : manager.sessions.values()) {
            if (session.active) {
                frameRate = Math.max(frameRate, session.frameRate);
            }
        }
        manager.videoSource.adaptOutputFormat(manager.width, manager.height, frameRate);
    }

    // Builds a JSON object from alternating key/value arguments.
    public static JSONObject buildJson(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                // An odd count makes pairs[i + 1] throw, and a non-String key throws
                // ClassCastException. Both are swallowed, so the object holds the pairs added
                // before the failure.
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (Exception ignored) {}
        return object;
    }

    public final void startSession(String clientId, String nonce, JSONArray iceJson, ReplyHandler reply) {
        // Refused when closed, when the id already has a session, or when four sessions exist,
        // which matches the token store's client limit.
        if (closed || sessions.containsKey(clientId) || sessions.size() >= 4) { reply.sendError(); return; }
        final PeerState session = new PeerState(this, clientId, nonce);
        // The session is registered before validation, so every failure below goes through
        // session.close().
        sessions.put(clientId, session);
        try {
            final ArrayList<PeerConnection.IceServer> ice = new ArrayList<>();
            // At most 32 servers are accepted, each with at most 16 URLs.
            if (iceJson.length() > 32) throw new IllegalArgumentException();
            for (int i = 0; i < iceJson.length(); i++) {
                JSONObject raw = iceJson.getJSONObject(i);
                // A missing "urls" key makes get throw, which ends in an error reply.
                Object rawUrls = raw.get("urls");
                ArrayList<String> urls = new ArrayList<>();
                if (rawUrls instanceof JSONArray) {
                    JSONArray array = (JSONArray) rawUrls;
                    if (array.length() > 16) throw new IllegalArgumentException();
                    for (int j = 0; j < array.length(); j++) urls.add(array.getString(j));
                } else urls.add(rawUrls.toString());
                for (String url : urls) if (!url.matches("(?i)^(stun|turn|turns):[^\\s]{1,512}$")) throw new IllegalArgumentException();
                // optString gives an empty username or password when the key is absent.
                ice.add(PeerConnection.IceServer.builder(urls).setUsername(raw.optString("username")).setPassword(raw.optString("credential")).createIceServer());
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(ice);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            // MAXBUNDLE puts all media and data on one transport.
            config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
            session.pc = session.manager.peerFactory.createPeerConnection(config, new PeerObserver(session, nonce));
            // createPeerConnection can return null, and this turns that into the error path.
            if (session.pc == null) throw new IllegalStateException();
            session.pc.addTrack(session.videoTrack, Collections.singletonList("screen"));
            final DataChannel.Init init = new DataChannel.Init(); init.ordered = true;
            // The control channel is ordered and is registered with the same nonce given to the
            // observer.
            session.control = session.pc.createDataChannel("control", init); session.registerChannel(session.control, nonce);
            // An empty object signals success to the caller.
            reply.sendReply(new JSONObject());
        } catch (Exception ignored) { session.close(); reply.sendError(); }
    }

}
