/*
 * Launching through the package's launcher intent creates MainActivity, records it as the static
 * instance, loads the portal URL in its browser WebView and makes that WebView the root's first
 * child.
 */
package pl.brilanex.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
    }
}
