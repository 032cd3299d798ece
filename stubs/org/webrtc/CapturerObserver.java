// Plain stand-in for the WebRTC engine (not the real library), kept only so the project's code can run on the JVM.
package org.webrtc;

public interface CapturerObserver {
}
