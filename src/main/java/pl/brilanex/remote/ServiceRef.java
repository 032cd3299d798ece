/*
 * Immutable holder of one HostService reference, fixed at construction.
 */
package pl.brilanex.remote;

public final class ServiceRef {
	public final HostService service;

	public ServiceRef(HostService service) {
		this.service = service;
	}
}
