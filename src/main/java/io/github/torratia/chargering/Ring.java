/*
 * Draws an animated charging indicator: a circular track, a progress arc sized by the battery
 * level, one or two lightning bolts, a centred percentage and a caption. All geometry is laid out
 * in a 390 by 620 design space that is scaled to fit the bounds. Each draw works out an eased
 * progress from the time since construction or restart, and keeps rescheduling itself until the
 * 330 ms entrance ends. The update, setBatteryLevel and restart methods only change state and
 * invalidate; draw reads that state.
 */
package io.github.torratia.chargering;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.util.Locale;

final class Ring extends Drawable {
    /**
     * One Paint is reused for every stroke, fill and text, so each drawing step sets its own
     * style, shader, colour and width before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Lightning-bolt outline in small local units, about 12 wide and 20 tall around the origin;
     * draw scales it and places it.
     */
    private final Path bolt = new Path();
    private final Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
    private final Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private int level;
    private boolean fast;
    /**
     * Start of the entrance animation. It is set at construction, so a new ring animates in
     * immediately; a ring built without animation starts one 330 ms entrance back, so it shows its
     * final state at once.
     */
    private long started = SystemClock.uptimeMillis();

    Ring(int level, boolean fast, boolean animate) {
        this.level = level;
        this.fast = fast;
        if (!animate)
            started -= 330;
        bolt.moveTo(2, -10);
        bolt.lineTo(-6, 1);
        bolt.lineTo(-1, 1);
        bolt.lineTo(-2, 10);
        bolt.lineTo(6, -2);
        bolt.lineTo(1, -2);
        bolt.close();
    }

    /**
     * A negative level keeps the previous level, while fast is always taken; setBatteryLevel has
     * no such guard.
     */
    void update(int level, boolean fast) {
        if (level >= 0)
            this.level = level;
        this.fast = fast;
        invalidateSelf();
    }

    void setBatteryLevel(int level) {
        this.level = level;
        invalidateSelf();
    }

    /**
     * Resets the animation clock, so the following frames replay the fade, the rise and the
     * grow-in.
     */
    void restart() {
        started = SystemClock.uptimeMillis();
        invalidateSelf();
    }

    /**
     * Resets the shared paint for text. The shader is cleared because the arc drawing may have
     * left a gradient set.
     */
    private void text(float size, int color, Typeface face) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(face);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(size);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();
        // Empty bounds draw nothing and schedule no animation frame.
        if (width <= 0 || height <= 0)
            return;

        // Fits the 390 by 620 design box into the bounds: for 1080 by 2400, width gives 2.77 and
        // height gives 3.87, so unit is 2.77.
        float unit = Math.min(width / 390f, height / 620f);
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        // t falls from 1 to 0 over 330 ms, and cubing it gives an ease-out: at 165 ms t is 0.5 and
        // eased is 0.875.
        float t = 1f - Math.min(1f, (SystemClock.uptimeMillis() - started) / 330f);
        float eased = 1f - t * t * t;

        canvas.save();
        // The whole drawing starts 7 design units low and rises into place as eased reaches 1.
        canvas.translate(cx, cy + (1f - eased) * 7f * unit);
        canvas.scale(unit, unit);

        // Eased alpha goes in the top byte, so white fades in and is fully opaque once eased is 1.
        int alpha = Math.round(eased * 255f) << 24;
        int white = alpha | 0x00ffffff;
        // The ring grows from 93% to full size, so the radius goes from 74.4 to 80.
        float scale = 0.93f + eased * 0.07f;
        float radius = 80f * scale;
        RectF arc = new RectF(-radius, -radius, radius, radius);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12f);
        paint.setShader(new SweepGradient(0f, 0f,
                new int[]{0x1af6f3ff, 0x33fdf7e9, 0x11abb4c9, 0x23ecf7ff, 0x1af6f3ff}, null));
        canvas.drawOval(arc, paint);

        paint.setShader(null);
        paint.setStrokeWidth(0.8f);
        paint.setColor((Math.round(eased * 51f) << 24) | 0x00f4f3f9);
        // Thin outlines sit just inside both edges of the 12-wide track.
        canvas.drawCircle(0f, 0f, radius + 5.8f, paint);
        canvas.drawCircle(0f, 0f, radius - 5.8f, paint);

        // Arc length in degrees, 3.6 per percent, growing with the animation: level 50 ends at 180
        // degrees, drawn from -90 so the arc starts at the top and runs clockwise.
        float sweep = level * 3.6f * eased;
        if (sweep > 0f) {
            // A wide faint band goes down first, then a thin gradient line on top of it, then a
            // bright tip.
            paint.setStrokeWidth(7f);
            paint.setColor((Math.round(eased * 34f) << 24) | (fast ? 0x00f9e7d8 : 0x00e9efff));
            canvas.drawArc(arc, -90f, sweep, false, paint);
            paint.setStrokeWidth(1.7f);
            paint.setShader(new SweepGradient(0f, 0f,
                    new int[]{0x98f1effb, 0x4ab6c5ed, 0xc0fff0da, 0x55ffffff, 0x98f1effb}, null));
            canvas.drawArc(arc, -90f, sweep, false, paint);
            paint.setShader(null);
            paint.setColor((Math.round(eased * 120f) << 24) | 0x00fff5e9);
            // The tip covers the last 15 degrees: a sweep of 180 draws from 75 over 15, while a
            // sweep of 10 draws the whole 10 from -90.
            canvas.drawArc(arc, -90f + Math.max(0f, sweep - 15f), Math.min(sweep, 15f), false, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(white);
        canvas.save();
        // The bolt sits 39 units above centre at 73% size.
        canvas.translate(0f, -39f);
        canvas.scale(0.73f, 0.73f);
        // Fast charging shows two bolts: the first is shifted 4 bolt units left, then the canvas
        // moves 8 right, so the second lands 4 units right of centre.
        if (fast) {
            canvas.translate(-4f, 0f);
            canvas.drawPath(bolt, paint);
            canvas.translate(8f, 0f);
        }
        canvas.drawPath(bolt, paint);
        canvas.restore();

        String value = Integer.toString(level);
        text(51f, white, light);
        float numberWidth = paint.measureText(value);
        text(19f, white, medium);
        float signWidth = paint.measureText("%");
        // The number and the percent sign use different sizes, so both are measured and the pair
        // is centred with a 4-unit gap: widths 60 and 14 give start -39 and put the sign at 25.
        float start = -(numberWidth + 4f + signWidth) / 2f;
        // The paint returns to the number style because measuring the sign left the sign's size
        // and face on it.
        text(51f, white, light);
        // The shadow covers both number and sign; it is cleared afterwards so the caption has
        // none.
        paint.setShadowLayer(10f, 0f, 1f, 0x50000000);
        canvas.drawText(value, start, 23f, paint);
        text(19f, white, medium);
        canvas.drawText("%", start + numberWidth + 4f, 23f, paint);
        paint.clearShadowLayer();

        // The caption depends on the default locale's language: Russian text for "ru", English
        // otherwise.
        String label = "ru".equals(Locale.getDefault().getLanguage())
                ? fast ? "Быстрая зарядка" : "Зарядка"
                : fast ? "Fast charging" : "Charging";
        text(13f, (Math.round(eased * 231f) << 24) | 0x00f4f5f8, medium);
        // Centred horizontally, 107 units below centre.
        canvas.drawText(label, -paint.measureText(label) / 2f, 107f, paint);
        canvas.restore();

        // Requests a frame about every 16 ms while the entrance runs; once eased reaches 1 no more
        // frames are requested.
        if (eased < 1f)
            scheduleSelf(this::invalidateSelf, SystemClock.uptimeMillis() + 16);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    /**
     * Reported as translucent because the drawing covers only part of the bounds, with partly
     * transparent colours.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
