/*
 * Hides SystemUI's bottom keyguard indication label while it shows charging text, and puts it back
 * otherwise. watch compiles patterns from SystemUI's charge strings and registers a pre-draw
 * listener. On every frame that listener finds the label, matches its text, and zeroes its
 * transition alpha while remembering the earlier value. restore brings that value back when the
 * text stops matching, when a different TextView appears, or when close is called.
 */
package io.github.torratia.chargering;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class StockChargeLabel implements ViewTreeObserver.OnPreDrawListener {
    private static final String PKG = "com.android.systemui";
    private static final String[] CHARGE_STRINGS = {
            "keyguard_charged", "keyguard_charging_double_fast_and_level_tip",
            "keyguard_charging_normal_and_level_tip",
            "keyguard_charging_quick_and_level_tip",
            "keyguard_charging_super_quick_and_level_tip",
            "keyguard_indication_charging_time",
            "keyguard_indication_charging_time_fast",
            "keyguard_indication_charging_time_slowly",
            "keyguard_plugged_in_charging_fast",
            "keyguard_plugged_in_charging_slowly"
    };

    private final ViewGroup host;
    private final ViewTreeObserver observer;
    private final int labelId;
    private final List<Pattern> patterns;
    /**
     * The label currently hidden, and the transition alpha to give back to it.
     */
    private TextView held;
    private float oldTransitionAlpha;

    /**
     * Returns null and registers nothing when the label id is absent, when no charge string
     * compiles, or when the observer is dead.
     */
    static StockChargeLabel watch(ViewGroup host) {
        var resources = host.getResources();
        int labelId = resources.getIdentifier(
                "keyguard_indication_text_bottom", "id", PKG);
        if (labelId == 0) return null;

        var patterns = new ArrayList<Pattern>(CHARGE_STRINGS.length);
        for (String name : CHARGE_STRINGS) {
            int id = resources.getIdentifier(name, "string", PKG);
            if (id == 0) continue;
            try {
                var pattern = ChargeLabelPatterns.compile(
                        resources.getString(id));
                if (pattern != null) patterns.add(pattern);
            } catch (RuntimeException ignored) {}
        }

        var observer = host.getViewTreeObserver();
        if (patterns.isEmpty() || !observer.isAlive()) return null;
        var label = new StockChargeLabel(host, observer, labelId, patterns);
        observer.addOnPreDrawListener(label);
        // Runs once right away, so a label already showing charging text is hidden before the next
        // frame.
        label.onPreDraw();
        return label;
    }

    private StockChargeLabel(ViewGroup host, ViewTreeObserver observer,
            int labelId, List<Pattern> patterns) {
        this.host = host;
        this.observer = observer;
        this.labelId = labelId;
        this.patterns = patterns;
    }

    private boolean isChargingText(TextView view) {
        var text = view.getText();
        for (var pattern : patterns) {
            if (ChargeLabelPatterns.matches(pattern, text)) return true;
        }
        return false;
    }

    @Override
    public boolean onPreDraw() {
        try {
            var view = host.findViewById(labelId);
            var label = view instanceof TextView ? (TextView) view : null;
            if (label == null || !isChargingText(label)) {
                restore(false);
                return true;
            }

            // When a different TextView holds the id, the old one is restored before the new one
            // is tracked.
            if (held != label) {
                restore(false);
                held = label;
                oldTransitionAlpha = label.getTransitionAlpha();
            }

            float alpha = label.getTransitionAlpha();
            // If something raised the alpha since the last frame, that value becomes the one to
            // restore and the label is hidden again.
            if (alpha != 0f) {
                oldTransitionAlpha = alpha;
                label.setTransitionAlpha(0f);
            }
        } catch (RuntimeException ignored) {
            // On failure the listener removes itself and shows the label again, instead of failing
            // on every frame.
            close(false);
        }
        return true;
    }

    void close(boolean refreshText) {
        // The stored observer may have died if the host's tree observer was replaced. Removing a
        // listener from a dead observer throws, so the host's current observer is used instead.
        if (observer.isAlive()) {
            observer.removeOnPreDrawListener(this);
        } else if (host.getViewTreeObserver().isAlive()) {
            host.getViewTreeObserver().removeOnPreDrawListener(this);
        }
        restore(refreshText);
    }

    /**
     * held is cleared first, so a second call does nothing.
     */
    private void restore(boolean refreshText) {
        var label = held;
        held = null;
        if (label == null) return;
        // The alpha is put back only while it is still 0, so a value set elsewhere is left alone.
        if (label.getTransitionAlpha() == 0f)
            label.setTransitionAlpha(oldTransitionAlpha);
        // When a refresh is asked for and the label still shows charging text, turning its
        // selected state off and on again makes TextView restart behaviour tied to selection, such
        // as marquee scrolling.
        if (refreshText && label.isAttachedToWindow()
                && label.isSelected() && isChargingText(label)) {
            label.setSelected(false);
            label.setSelected(true);
        }
    }
}
