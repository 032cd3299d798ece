package pl.brilanex.remote;

public final class ServiceTask implements Runnable {
	public final int action;
	public final HostService service;

	public ServiceTask(HostService service, int action) {
		this.action = action;
		this.service = service;
	}

	@Override
	public final void run() {
		// 0 stops the service and 1 stops sharing. Any other value closes the session hub.
		switch(action) {
		case 0 -> service.stopSelf();
		case 1 -> HostService.endSharing(service);
		default -> HostService.releaseTools(service);
		}
	}
}
