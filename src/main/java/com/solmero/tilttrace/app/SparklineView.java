/*
 * Keeps timestamped heart-rate samples from the last minute and draws them as a line with a faded
 * fill that drifts leftward with age. push stores a sample and starts a frame loop, and the
 * animating flag keeps that loop to one chain of posted frames. onDraw continues the loop until
 * fewer than two samples remain or the newest is a minute old. Pruning runs in push, stats and
 * onDraw, so old samples drop out even when nothing new arrives.
 */
package com.solmero.tilttrace.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class SparklineView extends View {
    /**
     * MAX_AGE_MS decides which samples are kept. WINDOW_SECONDS maps age to x, and because both
     * are one minute, the oldest kept sample sits at the left edge.
     */
    private static final long MAX_AGE_MS = 60_000;
    private static final float WINDOW_SECONDS = 60f;

    private static final class Sample {
        final long at; final int bpm;
        Sample(long at, int bpm) { this.at = at; this.bpm = bpm; }
    }

    private final List<Sample> samples = new ArrayList<>();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint idlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();
    private final Path fillPath = new Path();
    private int accent = Color.rgb(36, 216, 211);
    /**
     * True while frames are being posted. onDraw clears it when the loop ends, and detaching from
     * the window also clears it.
     */
    private boolean animating;

    public SparklineView(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dp(2.5f));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        dotPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp(1));
        gridPaint.setColor(Color.rgb(26, 34, 60));
        idlePaint.setStyle(Paint.Style.STROKE);
        idlePaint.setStrokeWidth(dp(1.5f));
        idlePaint.setColor(Color.rgb(40, 50, 78));
        idlePaint.setPathEffect(new DashPathEffect(new float[]{dp(6), dp(6)}, 0));
    }

    public void setAccent(int accent) { this.accent = accent; invalidate(); }

    public void push(int bpm) {
        // Readings outside 25–240 bpm are ignored and do not start the animation.
        if (bpm < 25 || bpm > 240) return;
        long now = SystemClock.elapsedRealtime();
        // A second push in the same millisecond is dropped, so timestamps strictly increase along
        // the list.
        if (!samples.isEmpty() && samples.get(samples.size() - 1).at == now) return;
        samples.add(new Sample(now, bpm));
        prune(now);
        startAnimating();
    }

    public void clear() { samples.clear(); invalidate(); }

    public int sampleCount() { return samples.size(); }

    /** Returns {min, avg, max} over the last minute, or null when empty. */
    public int[] stats() {
        // Pruning first means stale samples are excluded even when no frame has been drawn
        // recently.
        prune(SystemClock.elapsedRealtime());
        if (samples.isEmpty()) return null;
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, sum = 0;
        for (Sample s : samples) { min = Math.min(min, s.bpm); max = Math.max(max, s.bpm); sum += s.bpm; }
        // The mean is rounded, so samples 70 and 71 give 141 / 2 = 70.5, which is reported as 71.
        return new int[]{min, Math.round(sum / (float) samples.size()), max};
    }

    /**
     * Removing only from the front works because samples are appended with increasing
     * elapsedRealtime values.
     */
    private void prune(long now) {
        while (!samples.isEmpty() && now - samples.get(0).at > MAX_AGE_MS) samples.remove(0);
    }

    private void startAnimating() {
        if (animating) return;
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        animating = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        float padY = dp(10);
        long now = SystemClock.elapsedRealtime();
        prune(now);

        for (int i = 1; i < 4; i++) {
            float y = (h * i) / 4f;
            canvas.drawLine(0, y, w, y, gridPaint);
        }

        // A single point cannot make a line, so a dashed midline is shown and the loop stops until
        // the next push.
        if (samples.size() < 2) {
            float y = h / 2f;
            canvas.drawLine(0, y, w, y, idlePaint);
            animating = false;
            return;
        }

        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (Sample s : samples) { min = Math.min(min, s.bpm); max = Math.max(max, s.bpm); }
        // Narrow ranges get a fixed 6 bpm span centred on the midpoint.
        if (max - min < 6) { int mid = (max + min) / 2; min = mid - 3; max = mid + 3; }

        float usable = h - padY * 2;
        linePath.reset();
        fillPath.reset();
        float endX = 0, endY = 0;
        for (int i = 0; i < samples.size(); i++) {
            Sample s = samples.get(i);
            float age = (now - s.at) / 1000f;
            // The newest sample sits at the right edge, and a 15-second-old sample in a 600-px
            // view lands at 600 − 0.25 × 600 = 450.
            float x = w - (age / WINDOW_SECONDS) * w;
            // Higher rates plot higher: with min 60 and max 80, a reading of 70 lands halfway down
            // the usable band. A flat run at 72 is widened to 69–75, which keeps the divisor from
            // being zero.
            float y = padY + (1f - (s.bpm - min) / (float) (max - min)) * usable;
            if (i == 0) {
                linePath.moveTo(x, y);
                // The fill starts and ends on the bottom edge, so closing it makes a polygon under
                // the line.
                fillPath.moveTo(x, h);
                fillPath.lineTo(x, y);
            } else {
                linePath.lineTo(x, y);
                fillPath.lineTo(x, y);
            }
            endX = x; endY = y;
        }
        fillPath.lineTo(endX, h);
        fillPath.close();

        // The gradient runs from alpha 80 at the top to fully transparent at the bottom.
        fillPaint.setShader(new LinearGradient(0, 0, 0, h,
                Color.argb(80, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Color.argb(0, Color.red(accent), Color.green(accent), Color.blue(accent)),
                Shader.TileMode.CLAMP));
        canvas.drawPath(fillPath, fillPaint);

        linePaint.setColor(accent);
        canvas.drawPath(linePath, linePaint);

        // A faint large halo is drawn first, then a solid smaller dot on top marks the latest
        // reading.
        dotPaint.setColor(Color.argb(70, Color.red(accent), Color.green(accent), Color.blue(accent)));
        canvas.drawCircle(endX, endY, dp(9), dotPaint);
        dotPaint.setColor(accent);
        canvas.drawCircle(endX, endY, dp(4.5f), dotPaint);

        // Keep animating while the newest sample is still inside the window.
        if (now - samples.get(samples.size() - 1).at < MAX_AGE_MS) {
            postInvalidateOnAnimation();
        } else {
            animating = false;
        }
    }

    /**
     * Converts density-independent units to pixels using the current display density.
     */
    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
