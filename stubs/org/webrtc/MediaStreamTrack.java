// Plain stand-in for the WebRTC engine (not the real library), kept only so the project's code can run on the JVM.
package org.webrtc;

public abstract class MediaStreamTrack {
    private final String id;
    public boolean enabled = true;
    public boolean disposed;

    protected MediaStreamTrack(String id) {
        this.id = id;
    }

    public abstract String kind();

    public String id() {
        return id;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean enabled() {
        return enabled;
    }

    public void dispose() {
        disposed = true;
    }
}
