package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Connection progress ring: a spinning arc while loading, then a full ring with a check mark on
 * success.
 */
public class CustomStatusView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progressRadius;
    private boolean success;

    public CustomStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.rgb(0x1e, 0x88, 0xe5));
    }

    public void setProgressRadius(float radius) {
        progressRadius = radius;
        invalidate();
    }

    public void startLoading() {
        success = false;
        invalidate();
    }

    public void loadSuccess() {
        success = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = progressRadius;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        if (success) {
            canvas.drawCircle(cx, cy, r, paint);
            // The check mark scales with r: with r 40 its short stroke runs from (cx-20, cy) to
            // (cx-5, cy+13.3).
            canvas.drawLine(cx - r / 2, cy, cx - r / 8, cy + r / 3, paint);
            canvas.drawLine(cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3, paint);
        } else {
            // One turn every 1200 ms: 1200 × 0.3 = 360°; at 400 ms the arc starts at 120°.
            float start = (SystemClock.uptimeMillis() % 1200) * 0.3f;
            canvas.drawArc(oval, start, 100, false, paint);
            // About 20 frames a second while loading; the success branch posts no further frame,
            // so loadSuccess stops the spin.
            postInvalidateDelayed(50);
        }
    }
}
