/*
 * Draws a filled heart that pulses in time with a heart rate, or a still grey heart when the rate
 * is zero or less. setBpm stores the rate and colour. While the rate is positive, onDraw sizes the
 * heart from the clock and posts its own next frame.
 */
package com.solmero.tilttrace.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.view.View;

public final class PulseView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path heart = new Path();
    private int bpm;
    private int accent = Color.rgb(36, 216, 211);

    public PulseView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setBpm(int bpm, int accent) {
        // The stopped state matters because a stopped view posts no frames of its own, so only the
        // change to a positive rate restarts the loop. Any other change needs just one redraw.
        boolean wasStopped = this.bpm <= 0;
        this.bpm = bpm; this.accent = accent;
        if (wasStopped && bpm > 0) postInvalidateOnAnimation();
        else invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        float beat = 0f;
        float scale = 0.82f;
        if (bpm > 0) {
            // The rate is clamped to 30–220, so 60 bpm gives a 1000 ms period and 300 bpm is
            // treated as 220, about 272 ms.
            float period = 60000f / Math.max(30, Math.min(220, bpm));
            beat = (SystemClock.elapsedRealtime() % (long) period) / period;
            // The first 18% of each beat is a full sine hump peaking at 1. The rest is a softer
            // hump peaking at 0.28, so the scale swings between 0.78 and 1.0.
            float lub = beat < 0.18f ? (float) Math.sin(beat / 0.18f * Math.PI) : (float) Math.sin((beat - 0.18f) / 0.82f * Math.PI) * 0.28f;
            scale = 0.78f + lub * 0.22f;
        }
        float size = Math.min(w, h) * scale;
        buildHeart(w / 2f, h / 2f, size);
        paint.setColor(bpm > 0 ? accent : Color.rgb(60, 70, 100));
        canvas.drawPath(heart, paint);
        if (bpm > 0) postInvalidateOnAnimation();
    }

    /**
     * The two mirrored cubic curves run from the bottom tip to the top notch and back, scaled by
     * half of size.
     */
    private void buildHeart(float cx, float cy, float size) {
        float r = size / 2f;
        heart.reset();
        heart.moveTo(cx, cy + r * 0.75f);
        heart.cubicTo(cx - r * 1.5f, cy - r * 0.25f, cx - r * 0.60f, cy - r * 1.15f, cx, cy - r * 0.45f);
        heart.cubicTo(cx + r * 0.60f, cy - r * 1.15f, cx + r * 1.5f, cy - r * 0.25f, cx, cy + r * 0.75f);
        heart.close();
    }
}
