/*
 * Shows six coloured heart-rate zones side by side, highlights the one containing the current
 * rate, and slides a marker to the rate's place inside it. setBpm asks for a frame. Each onDraw
 * moves the marker part of the way to its target and posts another frame until it is close enough.
 */
package com.solmero.tilttrace.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

public final class ZoneBarView extends View {
    /**
     * These are exclusive upper limits, so 91 falls in the second zone, and any rate of 163 or
     * more falls in the last.
     */
    private static final int[] BOUNDS = {91, 109, 127, 145, 163, 181};
    private static final String[] NAMES = {"Rest", "Light", "Moderate", "Intense", "Very", "Max"};
    private static final int[] COLORS = {
            Color.rgb(244, 143, 177), Color.rgb(66, 133, 244), Color.rgb(36, 216, 211),
            Color.rgb(124, 210, 88), Color.rgb(245, 166, 35), Color.rgb(232, 74, 95)
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int bpm;
    /**
     * A negative value means no position yet, so the first visible frame snaps straight to the
     * target instead of sliding in from the left.
     */
    private float marker = -1f;

    public ZoneBarView(Context context) {
        super(context);
        paint.setTextSize(dp(9));
    }

    public void setBpm(int bpm) { this.bpm = bpm; postInvalidateOnAnimation(); }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0) return;
        float segH = h * 0.42f, gap = dp(1), segW = w / BOUNDS.length;
        for (int index = 0; index < BOUNDS.length; index++) {
            boolean active = bpm > 0 && zoneOf(bpm) == index;
            paint.setStyle(Paint.Style.FILL);
            // Inactive zones use their colour at alpha 70.
            paint.setColor(active ? COLORS[index] : Color.argb(70, Color.red(COLORS[index]), Color.green(COLORS[index]), Color.blue(COLORS[index])));
            rect.set(index * segW + gap, 0, (index + 1) * segW - gap, segH);
            canvas.drawRoundRect(rect, dp(3), dp(3), paint);
            paint.setColor(active ? COLORS[index] : Color.rgb(96, 105, 138));
            paint.setTextSize(dp(9));
            paint.setTypeface(Typeface.create("sans-serif", active ? Typeface.BOLD : Typeface.NORMAL));
            float labelWidth = paint.measureText(NAMES[index]);
            // Labels are centred under their segment, 13 dp below the bar.
            canvas.drawText(NAMES[index], index * segW + (segW - labelWidth) / 2f, segH + dp(13), paint);
        }
        if (bpm <= 0) { marker = -1f; return; }
        float target = targetX(w);
        if (marker < 0) marker = target;
        // Each frame covers 18% of the remaining distance, so a 100-px gap shrinks to 82, then
        // 67.24, and so on.
        marker += (target - marker) * 0.18f;
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.WHITE);
        canvas.drawCircle(marker, segH / 2f, dp(5.5f), paint);
        paint.setColor(COLORS[zoneOf(bpm)]); canvas.drawCircle(marker, segH / 2f, dp(3.2f), paint);
        // Frames stop once the marker is within half a pixel of the target.
        if (Math.abs(target - marker) > .5f) postInvalidateOnAnimation();
    }

    private int zoneOf(int value) { for (int index = 0; index < BOUNDS.length; index++) if (value < BOUNDS[index]) return index; return BOUNDS.length - 1; }
    private float targetX(float width) {
        float segW = width / BOUNDS.length; int zone = zoneOf(bpm);
        // The first zone starts at 40. At 100 bpm the zone is 91–109, within is 0.5 and the marker
        // sits at 1.5 segments. At 200 bpm within clamps to 1, which puts it on the right edge.
        int low = zone == 0 ? 40 : BOUNDS[zone - 1], high = BOUNDS[zone];
        float within = Math.max(0, Math.min(1, (bpm - low) / (float) (high - low)));
        return (zone + within) * segW;
    }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
