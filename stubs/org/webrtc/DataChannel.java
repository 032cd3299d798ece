// Plain stand-in for the WebRTC engine (not the real library), kept only so the project's code can run on the JVM.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Init {
        public boolean ordered;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    public State state = State.CONNECTING;
    public Observer observer;
    public long bufferedAmount;
    public final List<byte[]> sent = new ArrayList<>();
    public boolean disposed;

    public DataChannel(String label) {
        this.label = label;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public long bufferedAmount() {
        return bufferedAmount;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        sent.add(bytes);
        return true;
    }

    public void open() {
        state = State.OPEN;
        if (observer != null) observer.onStateChange();
    }

    public void close() {
        state = State.CLOSED;
    }

    public void dispose() {
        disposed = true;
    }
}
