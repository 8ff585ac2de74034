/*
 * Stand-in for the snowfall view library, which no registry serves: white flakes fall down the
 * view while it is falling.
 */
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Draws 60 white 3 dp dots that wrap down the view, ignoring the XML attributes the library reads
 * for flake count, image and speed.
 */
public class SnowfallView extends View {

    private static final int FLAKES = 60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] x = new float[FLAKES];
    private final float[] y = new float[FLAKES];
    private final Random random = new Random();
    private boolean falling;

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void restartFalling() {
        for (int i = 0; i < FLAKES; i++) {
            x[i] = random.nextFloat();
            y[i] = random.nextFloat();
        }
        falling = true;
        invalidate();
    }

    public void stopFalling() {
        falling = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!falling) {
            return;
        }
        float radius = 3 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < FLAKES; i++) {
            canvas.drawCircle(x[i] * getWidth(), y[i] * getHeight(), radius, paint);
            y[i] = (y[i] + 0.004f) % 1f;
        }
        postInvalidateOnAnimation();
    }
}
