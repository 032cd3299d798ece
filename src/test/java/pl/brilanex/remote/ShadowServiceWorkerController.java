package pl.brilanex.remote;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: Robolectric has no WebView provider, so this records the registered client.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    static final Recorder controller = new Recorder();

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return controller;
    }

    static final class Recorder extends ServiceWorkerController {
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    }
}
