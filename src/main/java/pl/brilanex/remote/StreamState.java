/*
 * Mutable holder without methods; its fields start at zero, null and false until set.
 */
package pl.brilanex.remote;

public final class StreamState {
	public long windowStart;
	public long lastSequence;
	public String token;
	public int count;
	public boolean authorized;
}
