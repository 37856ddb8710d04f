/*
 * Stand-in for Pulsator4Droid (the served 1.0.3 lacks DECELERATE): a RelativeLayout that draws
 * count rings growing from its centre in the given colour while started.
 */
package pl.bclogic.pulsator4droid.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PulsatorLayout extends RelativeLayout {
    public static final int DECELERATE = 2;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int count = 4;
    private int duration = 7000;
    private int interpolator;
    private long startedAt = -1;

    public PulsatorLayout(Context context) {
        this(context, null);
    }

    public PulsatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulsatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        paint.setColor(0xFF0099CC);
    }

    public void start() {
        startedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    public void stop() {
        startedAt = -1;
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDuration(int millis) {
        duration = millis;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Only DECELERATE changes the drawing in this stub; any other type, including the library's
     * accelerating ones, grows the rings linearly.
     */
    public void setInterpolator(int type) {
        interpolator = type;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (startedAt < 0 || duration <= 0) return;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        long now = SystemClock.uptimeMillis() - startedAt;
        int alpha = paint.getAlpha();
        for (int i = 0; i < count; i++) {
            float t = ((now + (long) i * duration / count) % duration) / (float) duration;
            if (interpolator == DECELERATE) t = 1 - (1 - t) * (1 - t);
            paint.setAlpha((int) (alpha * (1 - t)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * t, paint);
        }
        paint.setAlpha(alpha);
        postInvalidateOnAnimation();
    }
}
