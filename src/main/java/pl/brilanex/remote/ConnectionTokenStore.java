/*
 * Issues per-client tokens to at most four clients and decides whether each request from them may
 * proceed. createToken stores a StreamState holding a random token. matchesToken compares tokens
 * in constant time. isAuthorized also needs the state's authorized flag, which nothing here sets.
 * allowRequest adds strict sequence ordering and a per-second limit. Every method locks the store,
 * and no check passes while enabled is false.
 */
package pl.brilanex.remote;

import android.os.SystemClock;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

public final class ConnectionTokenStore {
    public final HashMap<String, StreamState> tokens = new HashMap<>();
    public boolean enabled;

    public final synchronized boolean hasAuthorizedToken() {
        // Returns false while disabled, even if some state is flagged, and also when there are no
        // entries.
        for (StreamState value : tokens.values()) if (enabled && value.authorized) return true;
        return false;
    }

    public final synchronized boolean isAuthorized(String clientId, String token) {
        // matchesToken returns false for an unknown id, so get is only reached when an entry
        // exists.
        return matchesToken(clientId, token) && tokens.get(clientId).authorized;
    }

    public final synchronized boolean allowRequest(String clientId, String token, long sequence) {
        if (!isAuthorized(clientId, token)) return false;
        final StreamState state = tokens.get(clientId);
        // Sequences must strictly increase per client, so a repeated or older sequence is rejected.
        if (sequence <= state.lastSequence) return false;
        final long time = SystemClock.elapsedRealtime();
        // Fixed one-second window of at most 240 requests. Rejected requests still count but do
        // not advance the sequence.
        if (time - state.windowStart >= 1_000L) { state.count = 0; state.windowStart = time; }
        // The 241st request in one window fails, and so does every later one until a request
        // arrives 1000 ms or more after windowStart.
        if (++state.count > 240) return false;
        state.lastSequence = sequence;
        return true;
    }

    public final synchronized String createToken(String clientId) {
        // An empty string means refusal: store disabled, id already present, or four clients
        // already held.
        if (!enabled || tokens.containsKey(clientId) || tokens.size() >= 4) return "";
        // 24 random bytes encode to 32 Base64 characters, with no line breaks because of NO_WRAP.
        final byte[] bytes = new byte[24]; new SecureRandom().nextBytes(bytes);
        final StreamState item = new StreamState(); item.token = Base64.encodeToString(bytes, Base64.NO_WRAP); tokens.put(clientId, item); return item.token;
    }

    public final synchronized boolean matchesToken(String clientId, String token) {
        final StreamState item = tokens.get(clientId);
        // An empty token is rejected before comparing, and MessageDigest.isEqual takes the same
        // time wherever the bytes differ.
        return enabled && item != null && !token.isEmpty() && MessageDigest.isEqual(item.token.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

}
