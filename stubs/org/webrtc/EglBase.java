// Plain stand-in for the WebRTC engine (not the real library), kept only so the project's code can run on the JVM.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {};
    public boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
        released = true;
    }
}
