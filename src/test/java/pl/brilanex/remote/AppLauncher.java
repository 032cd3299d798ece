package pl.brilanex.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric plays the device. It launches MainActivity from the launcher intent and
 * prints what the screen holds. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test public void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Launched " + activity.getComponentName().flattenToShortString() + " (" + activity.getTitle() + ")");
        System.out.println("Main browser loaded: " + shadowOf(activity.browser).getLastLoadedUrl());
        ViewGroup root = activity.root;
        for (int i = 0; i < root.getChildCount(); i++) System.out.println("Root view " + i + ": " + root.getChildAt(i).getClass().getSimpleName());
    }
}
