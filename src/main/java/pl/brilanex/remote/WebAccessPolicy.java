package pl.brilanex.remote;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Only https pages of the portal and of the remote service, on the default port and without user
 * info, are app pages; everything else gets the denied response.
 */
public abstract class WebAccessPolicy {
    public static boolean isAllowedUrl(Uri uri) {
        return "https".equals(uri.getScheme()) && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443)
                && ("web.portal.example".equals(uri.getHost()) || "app.remote-service.example".equals(uri.getHost()));
    }

    public static WebResourceResponse deniedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }
}
