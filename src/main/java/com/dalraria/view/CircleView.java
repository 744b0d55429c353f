package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain ring of the given radius, centred in the view.
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progressRadius;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Width in pixels, not dp, so the ring looks thinner on dense screens.
        paint.setStrokeWidth(2);
        paint.setColor(Color.LTGRAY);
    }

    public void setProgressRadius(float radius) {
        progressRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius is 0 until setProgressRadius; a radius above half the smaller side is clipped
        // by the view bounds.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, progressRadius, paint);
    }
}
