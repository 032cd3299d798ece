/*
 * Runs one of three deferred actions chosen by kind: an error reply, stopping sharing after
 * projection ends, or hiding a touch indicator.
 */
package pl.brilanex.remote;

public final class DispatchRunnable implements Runnable {
	public final int kind;
	public final Object target;

	public DispatchRunnable(Object target, int kind) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0: ((ReplyHandler)target).sendError(); break;
			case 1: {
				ProjectionCallback callback = (ProjectionCallback)target;
				// Does nothing when the manager has already closed, so a late projection stop is
				// harmless.
				if (!callback.owner.closed)
					callback.owner.listener.service.stopSharing();
				break;
			}
			default: ((TouchIndicatorView)target).hide();
		}
	}
}
