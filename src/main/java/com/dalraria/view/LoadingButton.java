package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that keeps its label and shows a spinning arc at its right end while loading. It stays
 * clickable; callers check loading to ignore taps during a request.
 */
public class LoadingButton extends AppCompatButton {
    public boolean loading;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public void startLoading() {
        loading = true;
        invalidate();
    }

    public void stopLoading() {
        loading = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loading) {
            // The arc is a third of the height, inset from the right padding: a 96 px tall button
            // gets a 32 px square starting 48 px left of the padding.
            float size = getHeight() / 3f;
            float left = getWidth() - getPaddingRight() - size * 1.5f;
            float top = (getHeight() - size) / 2f;
            arc.set(left, top, left + size, top + size);
            // Read each frame so the arc follows the text colour through enabled, disabled and
            // pressed states.
            paint.setColor(getCurrentTextColor());
            // One turn per 1000 ms: 1000 × 0.36 = 360°, so the arc's start moves 18° every 50 ms
            // frame.
            float start = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(arc, start, 270, false, paint);
            postInvalidateDelayed(50);
        }
    }
}
