/*
 * Draws one translucent red dot where the last remote touch ended, hidden until show supplies a
 * position.
 */
package pl.brilanex.remote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A dot drawn in the accessibility overlay where the last remote touch ended.
 */
public final class TouchIndicatorView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public float x, y;

    public TouchIndicatorView(Context context) {
        super(context);
        paint.setColor(Color.argb(160, 255, 64, 64));
        // Stays hidden until the first show call.
        setVisibility(GONE);
    }

    public void show(float x, float y) {
        this.x = x;
        this.y = y;
        setVisibility(VISIBLE);
        // Redraws at the new point even when the view was already visible.
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override protected void onDraw(Canvas canvas) {
        // The radius is 24 dp, so it is 72 pixels at density 3.
        canvas.drawCircle(x, y, 24 * getResources().getDisplayMetrics().density, paint);
    }
}
