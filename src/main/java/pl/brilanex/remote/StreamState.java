package pl.brilanex.remote;

/**
 * Mutable field holder with no behaviour. Fields start as zero, null or false.
 */
public final class StreamState {
	public long total;
	public long elapsed;
	public String name;
	public int count;
	public boolean flag;
}
