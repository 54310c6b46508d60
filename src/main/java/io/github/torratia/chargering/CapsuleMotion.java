/*
 * Timing curves for the capsule: smoothstep easing, a fade-in, hold and fade-out envelope lasting
 * TOTAL = 5200 ms, and a repeating icon pulse.
 */
package io.github.torratia.chargering;

final class CapsuleMotion {
    static final long ENTER = 350, HOLD = 4500, EXIT = 350, CHANGE = 420;
    static final long TOTAL = ENTER + HOLD + EXIT;
    private static final long ACTIVE = 990, CYCLE = 1230;

    private CapsuleMotion() {}

    static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    static float ease(float v) {
        v = clamp(v);
        return v * v * (3f - 2f * v);
    }

    static float show(long t) {
        if (t <= 0 || t >= TOTAL) return 0f;
        if (t < ENTER) return ease((float) t / ENTER);
        if (t > TOTAL - EXIT) return ease((float) (TOTAL - t) / EXIT);
        return 1f;
    }

    static float pulse(long t) {
        if (t < ENTER) return 1f;
        // After the enter phase the pulse repeats every 1230 ms. It is active for the first 990 ms
        // and peaks at 1.22 halfway through, then stays at 1 until the next cycle.
        long p = (t - ENTER) % CYCLE;
        if (p >= ACTIVE) return 1f;
        double height = Math.sin(Math.PI * p / ACTIVE);
        return 1f + .22f * (float) (height * height);
    }

    static float lerp(float a, float b, float f) { return a + (b - a) * f; }
}
