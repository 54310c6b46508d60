/*
 * A pill-shaped overlay shows the battery percent as a growing arc and number, a pulsing bolt
 * icon, and a "Charging" or "Fast charging" label. Until position(host) runs, hostWidth stays 0
 * and widthFor never lays the view out. Attaching sets up the blur and starts the animate
 * runnable, which reposts itself every frame until TOTAL ms after start, driving alpha, scale,
 * lift and width. update() changes the percent and restarts the normal/fast transition from the
 * current fraction, so width and labels keep moving smoothly. All drawing uses a 45-unit-high
 * design space that the canvas multiplies by scale.
 */
package io.github.torratia.chargering;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import java.lang.reflect.Method;

final class Capsule extends View {
    /**
     * Same lifetime as the motion curves, so callers can read how long one capsule stays up.
     */
    static final long TOTAL = CapsuleMotion.TOTAL;

    /**
     * Design units at scale 1: H is the pill height and the X values are left offsets inside the
     * pill.
     */
    private static final float H = 45f, ICON_X = 23f, PCT_SIZE = 17f, PCT_X = 43f, LABEL_SIZE = 12f;
    private static final int WHITE = 0xfff3f9f9, CYAN = 0xff70dcff;
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface REG = Typeface.create("sans-serif", Typeface.NORMAL);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF pill = new RectF();
    private final RectF dial = new RectF(11f, 10.5f, 35f, 34.5f);
    private final Path bolt = new Path();
    private final String normalLabel, fastLabel;
    private final boolean nativeRequested;
    private final long start;
    private int percent, hostWidth, height, bottom;
    private boolean fast, nativeBlur, softGlass;
    /**
     * A value of -1 means fast has never been toggled, so fastFraction returns the target at once
     * with no easing.
     */
    private long changed = -1;
    /**
     * fromFast holds the fast fraction at the moment of the last toggle, so a reversal can start
     * from where the transition was.
     */
    private float scale = 1f, initialY, fromFast, normalWidth, fastWidth, splitX, labelX;
    private Shader sheen, rim, edge;

    /**
     * Time is counted from the start passed to the constructor, not from attach. At t = 175 ms
     * show gives ease(.5) = .5, so the scale is .975 and the view sits at half of initialY. Once t
     * reaches TOTAL, alpha goes to 0 and the runnable stops reposting.
     */
    private final Runnable animate = new Runnable() { public void run() {
        long now = SystemClock.uptimeMillis(), t = now - start;
        if (t >= TOTAL) { setAlpha(0f); return; }
        float a = CapsuleMotion.show(t);
        setAlpha(a); setScaleX(.95f + .05f * a); setScaleY(.95f + .05f * a);
        setTranslationY(initialY * (1f - a)); widthFor(fastFraction(now)); invalidate(); postOnAnimation(this);
    }};

    Capsule(Context context, int percent, boolean fast, long start, boolean blur) {
        super(context);
        // The label language comes from the first configured locale only, and anything other than
        // Russian falls back to English.
        boolean ru = "ru".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        normalLabel = ru ? "Зарядка" : "Charging";
        fastLabel = ru ? "Быстрая зарядка" : "Fast charging";
        this.percent = percent; this.fast = fast; fromFast = fast ? 1f : 0f; this.start = start; nativeRequested = blur;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false); setFocusable(false); setWillNotDraw(false);
        GradientDrawable g = new GradientDrawable(); g.setColor(Color.TRANSPARENT); setBackground(g);
        // A corner radius of half the height gives full round ends, and clipToOutline clips both
        // the drawing and any blur to that pill.
        setOutlineProvider(new ViewOutlineProvider() { public void getOutline(View v, Outline o) {
            o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), v.getHeight() / 2f);
        }});
        setClipToOutline(true);
        // The bolt is built around the origin, spanning about ±10 units, so onDraw can translate
        // it to the icon center and scale it about that point.
        bolt.moveTo(2f, -10f); bolt.lineTo(-6f, 1f); bolt.lineTo(-1f, 1f); bolt.lineTo(-2f, 10f);
        bolt.lineTo(6f, -2f); bolt.lineTo(1f, -2f); bolt.close();
        paint.setTypeface(MEDIUM); paint.setTextSize(PCT_SIZE);
        // The divider is placed after room for the widest value "100%" (at least 42 units), so it
        // never shifts as the percent changes. If "100%" measured 38, then 42 + 43 + 5 = 90 for
        // splitX, and labelX is 100.
        splitX = Math.max(42f, paint.measureText("100%")) + PCT_X + 5f; labelX = splitX + 10f;
        paint.setTypeface(REG); paint.setTextSize(LABEL_SIZE);
        // Each width is the label start plus its text plus 13 units of right padding, still
        // unscaled.
        normalWidth = labelX + paint.measureText(normalLabel) + 13f;
        fastWidth = labelX + paint.measureText(fastLabel) + 13f;
    }

    void position(ViewGroup host) {
        hostWidth = host.getWidth();
        // The smaller ratio against a 390×620 reference wins. A 780×1000 host gives min(2, 1.61) =
        // 1.61.
        scale = Math.min(hostWidth / 390f, host.getHeight() / 620f);
        height = Math.max(1, Math.round(H * scale));
        // The capsule's bottom edge sits above the host bottom by the larger of 99·scale and 13.5%
        // of the host height, plus 22·scale.
        bottom = host.getHeight() - Math.round(Math.max(99f * scale, host.getHeight() * .135f) + 22f * scale);
        widthFor(fast ? 1f : 0f);
        // The capsule starts hidden, at 95% size and 12·scale lower, which are exactly the values
        // animate eases from.
        initialY = 12f * scale; setTranslationY(initialY); setAlpha(0f); setScaleX(.95f); setScaleY(.95f);
    }

    private void widthFor(float f) {
        if (hostWidth <= 0) return;
        // The width blends the normal and fast widths by f, then scales, and the capsule is kept
        // centred in the host.
        int w = Math.max(1, Math.round(CapsuleMotion.lerp(normalWidth, fastWidth, f) * scale));
        int left = (hostWidth - w) / 2;
        // This runs every frame, so it returns early when nothing changed to avoid a relayout.
        if (getWidth() == w && getHeight() == height && getLeft() == left && getBottom() == bottom) return;
        measure(
            MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
        // The outline is refreshed so the rounded clip follows the new width.
        layout(left, bottom - height, left + w, bottom); invalidateOutline();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Shaders are built in design units because onDraw scales the canvas. They are rebuilt on
        // every resize, which includes each frame of a width transition.
        float ww = w / scale;
        sheen = new LinearGradient(0, 0, ww, H, new int[]{0x29eeeeee, 0x09ffffff, 0x18bebebe}, null, Shader.TileMode.CLAMP);
        rim = new LinearGradient(0, 0, ww, H, new int[]{0x70eeeeee, 0x29ffffff, 0x39cccccc}, null, Shader.TileMode.CLAMP);
        edge = new LinearGradient(0, 0, 0, H, new int[]{0x2aeeeeee, 0x00ffffff, 0x1bcccccc}, null, Shader.TileMode.CLAMP);
    }

    /**
     * Only methods declared on View itself are looked up, and any missing name throws.
     */
    private static Method hidden(String name, Class<?> type) throws ReflectiveOperationException {
        Method m = View.class.getDeclaredMethod(name, type); m.setAccessible(true); return m;
    }

    private void configureBlur() {
        if (!nativeRequested) return;
        // When SoftGlass.apply reports success, the reflective blur is skipped, and onDraw also
        // skips the tinted pill.
        softGlass = SoftGlass.apply(this);
        if (softGlass) return;
        // Hidden HyperOS View blur methods, reached through reflection
        Method pass = null, radius = null, mode = null, viewMode = null;
        try {
            mode = hidden("setMiBackgroundBlurMode", int.class);
            radius = hidden("setMiBackgroundBlurRadius", int.class);
            viewMode = hidden("setMiViewBlurMode", int.class);
            pass = hidden("setPassWindowBlurEnabled", boolean.class);
            // Nothing is invoked until all four lookups succeed. A failure during the calls leaves
            // nativeBlur false and triggers the cleanup below.
            pass.invoke(this, true);
            mode.invoke(this, 1);
            radius.invoke(this, Math.round(22f * scale));
            viewMode.invoke(this, 1);
            nativeBlur = true;
            Log.i("HyperOSChargeRing", "Native HyperOS capsule blur requested");
        } catch (Exception | LinkageError ignored) {
            // Switch off whatever was found before falling back to the tinted glass
            Method[] cleanup = {viewMode, radius, mode, pass};
            for (Method candidate : cleanup) {
                if (candidate == null) continue;
                try {
                    // The off value is false for the boolean setter and 0 for the int setters.
                    Object off = candidate.getParameterTypes()[0] == boolean.class ? false : 0;
                    candidate.invoke(this, off);
                } catch (Exception ignoredDuringCleanup) {}
            }
            Log.i("HyperOSChargeRing", "Native blur unavailable; using glass tint fallback");
        }
    }

    @Override protected void onAttachedToWindow() {
        // The blur is set up before the first frame. run() draws that frame immediately and posts
        // the next one.
        super.onAttachedToWindow(); configureBlur(); animate.run();
    }

    /**
     * Removing the callback stops the runnable from reposting after detach.
     */
    @Override protected void onDetachedFromWindow() { removeCallbacks(animate); super.onDetachedFromWindow(); }

    void update(int percent, boolean fast) {
        // A percent outside 0..100 is ignored and the previous value kept.
        if (percent >= 0 && percent <= 100) this.percent = percent;
        if (this.fast != fast) {
            // The current, possibly mid-transition fraction is captured before fast flips, so
            // width and label never jump. Calling animate directly restarts a single frame chain
            // instead of adding a second one.
            long n = SystemClock.uptimeMillis(); fromFast = fastFraction(n); this.fast = fast; changed = n;
            removeCallbacks(animate); animate.run();
        }
        invalidate();
    }

    private float fastFraction(long now) {
        float target = fast ? 1f : 0f;
        // The fraction is eased over CHANGE ms. 210 ms after a switch from 0 to fast, ease(.5)
        // gives .5.
        return changed < 0 ? target : CapsuleMotion.lerp(fromFast, target, CapsuleMotion.ease((now - changed) / (float) CapsuleMotion.CHANGE));
    }

    private static int withAlpha(int color, float alpha) {
        // The alpha byte is replaced by the clamped alpha × 255, so .56 becomes 143.
        return (color & 0x00ffffff) | (Math.round(CapsuleMotion.clamp(alpha) * 255f) << 24);
    }

    /**
     * Each channel is interpolated linearly and truncated toward zero.
     */
    private static int mix(int c0, int c1, float f) {
        return Color.rgb(
            (int) CapsuleMotion.lerp(Color.red(c0),   Color.red(c1),   f),
            (int) CapsuleMotion.lerp(Color.green(c0), Color.green(c1), f),
            (int) CapsuleMotion.lerp(Color.blue(c0),  Color.blue(c1),  f));
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() / scale; long now = SystemClock.uptimeMillis(), elapsed = now - start;
        float f = fastFraction(now);
        int accent = mix(WHITE, CYAN, f);
        canvas.save(); canvas.scale(scale, scale);
        if (!softGlass) {
            // The pill is inset .65 units so the stroke stays inside the clip. With native blur
            // the fill is more transparent (.27 instead of .56).
            pill.set(.65f, .65f, w - .65f, 44.35f);
            paint.setShader(null); paint.setStyle(Paint.Style.FILL);
            paint.setColor(withAlpha(0x424242, nativeBlur ? .27f : .56f));
            canvas.drawRoundRect(pill, 22.5f, 22.5f, paint);
            paint.setShader(sheen); canvas.drawRoundRect(pill, 22.5f, 22.5f, paint);
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.95f);
            paint.setShader(rim); canvas.drawRoundRect(pill, 22.5f, 22.5f, paint);
            // The inner edge stroke sits 1.05 units further in, with a radius reduced to 21.5 to
            // match.
            pill.inset(1.05f, 1.05f); paint.setShader(edge); canvas.drawRoundRect(pill, 21.5f, 21.5f, paint);
        }
        paint.setStyle(Paint.Style.STROKE); paint.setShader(null); paint.setStrokeWidth(1.85f);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setColor(0x777b8891); canvas.drawOval(dial, paint);
        paint.setColor(accent);
        // The sweep grows from 0 to the percent's share of 360° between 70 and 720 ms. At 50% and
        // elapsed 395 ms, ease(.5) = .5 gives 90°.
        float arc = percent * 360f / 100f * CapsuleMotion.ease((elapsed - 70f) / 650f);
        if (arc > 0) canvas.drawArc(dial, -90f, arc, false, paint);
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
        // The bolt only pulses when the system allows animators; otherwise it stays at its base
        // size.
        float s = ValueAnimator.areAnimatorsEnabled() ? CapsuleMotion.pulse(elapsed) : 1f;
        canvas.save(); canvas.translate(ICON_X, 22.5f); canvas.scale(.58f * s, .58f * s); canvas.drawPath(bolt, paint); canvas.restore();
        paint.setTypeface(MEDIUM); paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(PCT_SIZE); paint.setColor(0xfffafbfb);
        // Subtracting half of ascent + descent centres the digits vertically on y = 22.5.
        canvas.drawText(percent + "%", PCT_X, 22.5f - (paint.ascent() + paint.descent()) / 2f, paint);
        paint.setColor(0x777b8891); paint.setStrokeWidth(.8f); canvas.drawLine(splitX, 16.5f, splitX, 28.5f, paint);
        paint.setTypeface(REG); paint.setTextSize(LABEL_SIZE);
        float labelY = 22.5f - (paint.ascent() + paint.descent()) / 2f;
        // Cross-fade the two labels while sliding them vertically
        float out = 1f - CapsuleMotion.ease(f / .76f), in = CapsuleMotion.ease((f - .52f) / .48f);
        if (out > 0) { paint.setColor(withAlpha(0xe8f0f4, out * .92f)); canvas.drawText(normalLabel, labelX, labelY + 3f * f, paint); }
        if (in > 0) { paint.setColor(withAlpha(0xe8f0f4, in * .92f)); canvas.drawText(fastLabel, labelX, labelY - 3f * (1f - f), paint); }
        canvas.restore();
    }
}
