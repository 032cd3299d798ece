// Plain stand-in for the WebRTC engine (not the real library), kept only so the project's code can run on the JVM.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid {
    public final Intent mediaProjectionPermissionResultData;
    public final MediaProjection.Callback callback;
    public CapturerObserver capturerObserver;
    public boolean capturing;
    public int width;
    public int height;
    public int framerate;
    public boolean disposed;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback callback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.callback = callback;
    }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        capturing = true;
    }

    public void stopCapture() {
        capturing = false;
    }

    public void dispose() {
        disposed = true;
    }
}
