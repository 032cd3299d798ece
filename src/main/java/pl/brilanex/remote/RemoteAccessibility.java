package pl.brilanex.remote;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.json.JSONObject;

/**
 * Performs an authorized client's input as gestures and global actions. `instance` is set while
 * the service is connected.
 */
public final class RemoteAccessibility extends AccessibilityService {
    static volatile RemoteAccessibility instance;

    final Handler main = new Handler(Looper.getMainLooper());
    TouchIndicatorView indicator;

    @Override protected void onServiceConnected() {
        indicator = new TouchIndicatorView(this);
        // The overlay covers the display but never takes touches, so gestures reach the apps below.
        getSystemService(WindowManager.class).addView(indicator, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT));
        instance = this;
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}

    @Override public void onInterrupt() {}

    @Override public void onDestroy() {
        if (instance == this) instance = null;
        release();
        if (indicator != null) getSystemService(WindowManager.class).removeView(indicator);
        super.onDestroy();
    }

    /**
     * The event is {x, y, toX?, toY?, duration?} in video pixels of width x height. It becomes one
     * stroke on the real display: a tap without toX/toY, lasting duration ms (1..10000, default 50).
     * Values out of range are ignored.
     */
    final void input(JSONObject event, int width, int height) {
        final boolean swipe = event.has("toX") || event.has("toY");
        final double x = event.optDouble("x"), y = event.optDouble("y");
        final double toX = swipe ? event.optDouble("toX") : x, toY = swipe ? event.optDouble("toY") : y;
        final long duration = event.optLong("duration", 50);
        // NaN fails every comparison, so a missing or non-numeric coordinate is refused too.
        if (!(x >= 0 && x <= width && toX >= 0 && toX <= width && y >= 0 && y <= height && toY >= 0 && toY <= height)
                || duration < 1 || duration > 10_000) return;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float scaleX = metrics.widthPixels / (float) width, scaleY = metrics.heightPixels / (float) height;
        final Path path = new Path();
        path.moveTo((float) x * scaleX, (float) y * scaleY);
        if (swipe) path.lineTo((float) toX * scaleX, (float) toY * scaleY);
        dispatchGesture(new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(path, 0, duration)).build(), null, null);
        if (indicator == null) return;
        indicator.show((float) toX * scaleX, (float) toY * scaleY);
        main.removeCallbacksAndMessages(null);
        main.postDelayed(new DispatchRunnable(indicator, 2), duration + 300);
    }

    final boolean navigate(String action) {
        switch (action) {
            case "back": return performGlobalAction(GLOBAL_ACTION_BACK);
            case "home": return performGlobalAction(GLOBAL_ACTION_HOME);
            case "recents": return performGlobalAction(GLOBAL_ACTION_RECENTS);
            case "notifications": return performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
            default: return false;
        }
    }

    final void release() {
        main.removeCallbacksAndMessages(null);
        if (indicator != null) indicator.hide();
    }
}
