package com.telsadex.okswingers.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The radar's LINES concentric rings, evenly spaced out to the edge of the view.
 */
public class RadarView extends View {
    private static final int LINES = 4;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(120, 255, 255, 255));
        paint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public int getLines() {
        return LINES;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float max = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 1; i <= LINES; i++) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, max * i / LINES, paint);
        }
    }
}
