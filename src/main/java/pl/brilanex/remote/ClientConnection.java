/*
 * Marker interface with no methods; ReplyHandler implements it.
 */
package pl.brilanex.remote;

public interface ClientConnection {}
