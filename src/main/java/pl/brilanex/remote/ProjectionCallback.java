/*
 * Turns the projection's stop callback into a posted DispatchRunnable, so sharing stops on the
 * manager's handler thread unless the manager has already closed.
 */
package pl.brilanex.remote;

import android.media.projection.MediaProjection;

public final class ProjectionCallback extends MediaProjection.Callback {
	public final ScreenShareManager owner;

	public ProjectionCallback(ScreenShareManager owner) {
		this.owner = owner;
	}

	@Override
	public void onStop() {
		owner.handler.post(new DispatchRunnable(this, 1));
	}
}
