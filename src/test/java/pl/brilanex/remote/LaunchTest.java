package pl.brilanex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launcherIntentOpensThePortal() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("pl.brilanex.remote");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertSame(activity, MainActivity.instance);
        assertEquals("https://web.portal.example/", shadowOf(activity.browser).getLastLoadedUrl());
        assertSame(activity.browser, activity.root.getChildAt(0));
        assertEquals(403, ShadowServiceWorkerController.controller.client.shouldInterceptRequest(null).getStatusCode());
    }

    @Test public void onlyTheTwoHttpsOriginsAreAppPages() {
        assertTrue(WebAccessPolicy.isAllowedUrl(Uri.parse("https://web.portal.example/a")));
        assertTrue(WebAccessPolicy.isAllowedUrl(Uri.parse("https://app.remote-service.example:443/x")));
        for (String url : new String[]{"http://web.portal.example/", "https://evil.example/", "https://u@web.portal.example/",
                "https://web.portal.example:8443/", "https://web.portal.example.evil.example/"})
            assertFalse(url, WebAccessPolicy.isAllowedUrl(Uri.parse(url)));
    }
}
