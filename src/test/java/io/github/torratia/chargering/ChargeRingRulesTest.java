/*
 * The rules the jobs rest on, related cases grouped: the charge-string match, the stock label's
 * hiding and giving back, the glass parameters and the off-device pill, the capsule's timing and
 * percent, and the fast-charge rule.
 */
package io.github.torratia.chargering;

import static io.github.torratia.chargering.ChargeRingJobsTest.draw;
import static io.github.torratia.chargering.ChargeRingJobsTest.texts;
import static io.github.torratia.chargering.LockScreenExample.battery;
import static io.github.torratia.chargering.LockScreenExample.lockScreen;
import static io.github.torratia.chargering.LockScreenExample.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.widget.TextView;

import com.android.systemui.R;
import com.android.systemui.shade.NotificationShadeWindowView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class ChargeRingRulesTest {
    @Test
    public void chargeStringsMatchWhateverFillsTheirSlots() {
        var pattern = ChargeLabelPatterns.compile("%1$s • Charging rapidly");
        // No-break and narrow no-break spaces still match the format's plain spaces, and a
        // trailing space is allowed.
        assertTrue(ChargeLabelPatterns.matches(pattern, "50%\u00A0•\u202FCharging rapidly "));
        // Text past the format's end fails, so the match covers the whole string.
        assertFalse(ChargeLabelPatterns.matches(pattern, "50% • Charging rapidly, full in 1 h"));
        // With nothing in the slot, the string fails.
        assertFalse(ChargeLabelPatterns.matches(pattern, " • Charging rapidly"));
        // This format, with a numeric second slot, compiles to null.
        assertNull(ChargeLabelPatterns.compile("%1$s • %2$d%%"));
        assertFalse(ChargeLabelPatterns.matches(null, "50%"));
    }

    @Test
    public void theStockLabelIsHiddenOnlyWhileItShowsAChargeString() {
        var context = RuntimeEnvironment.getApplication();
        // The host is never attached here, so the test calls onPreDraw itself to make the watcher
        // look again.
        var host = new NotificationShadeWindowView(context);
        var label = (TextView) host.findViewById(R.id.keyguard_indication_text_bottom);
        label.setText("Swipe up to open");
        // This is not a charge string, so watching leaves the label at full alpha.
        var stock = StockChargeLabel.watch(host);
        assertEquals(1f, label.getTransitionAlpha(), 0f);
        label.setText("Fully charged");
        stock.onPreDraw();
        assertEquals(0f, label.getTransitionAlpha(), 0f);
        // A new TextView under the id: the old one is given back, the new one hidden.
        host.removeView(label);
        var fresh = new TextView(context);
        fresh.setId(R.id.keyguard_indication_text_bottom);
        fresh.setText("80% • Charging slowly");
        host.addView(fresh);
        // Each pre-draw finds the label by id again.
        stock.onPreDraw();
        assertEquals(1f, label.getTransitionAlpha(), 0f);
        assertEquals(0f, fresh.getTransitionAlpha(), 0f);
        // An alpha that something else set meanwhile stays, and a second close does nothing.
        fresh.setTransitionAlpha(.5f);
        stock.close(false);
        assertEquals(.5f, fresh.getTransitionAlpha(), 0f);
        fresh.setTransitionAlpha(0f);
        stock.close(false);
        assertEquals(0f, fresh.getTransitionAlpha(), 0f);
    }

    @Test
    public void glassParametersAreAllOrNothing() {
        // There are 43 strings, one past the 42 the parser takes; the extra one is ignored and can
        // hold anything, while 41 strings give null.
        var values = new String[43];
        Arrays.fill(values, "0.5");
        values[42] = "past the end";
        assertEquals(42, SoftGlass.parse(values).length);
        assertNull(SoftGlass.parse(Arrays.copyOf(values, 41)));
        // A non-finite number makes the whole parse fail, as does a word that does not parse.
        values[3] = "Infinity";
        assertNull(SoftGlass.parse(values));
        values[3] = "half";
        assertNull(SoftGlass.parse(values));
    }

    @Test
    public void offTheDeviceTheCapsuleDrawsItsOwnTintedPill() throws Throwable {
        var host = lockScreen();
        battery(50, true, 0, 0);
        var capsule = (Capsule) overlay(host).get(1);
        // apply returns false under Robolectric, so drawing the capsule records its own pill as
        // four round rects.
        assertFalse(SoftGlass.apply(capsule));
        var canvas = draw(capsule);
        assertEquals(4, canvas.getRoundRectPaintHistoryCount());
    }

    @Test
    public void theCapsuleFadesInHoldsFadesOutAndPulses() {
        // The show curve is 0 at the start, half at 175 ms, full at ENTER plus HOLD, half again
        // 175 ms before TOTAL, and 0 at TOTAL.
        assertEquals(0f, CapsuleMotion.show(0), 0f);
        assertEquals(.5f, CapsuleMotion.show(175), 1e-6f);
        assertEquals(1f, CapsuleMotion.show(CapsuleMotion.ENTER + CapsuleMotion.HOLD), 0f);
        assertEquals(.5f, CapsuleMotion.show(CapsuleMotion.TOTAL - 175), 1e-6f);
        assertEquals(0f, CapsuleMotion.show(CapsuleMotion.TOTAL), 0f);
        // The pulse is 1 just before ENTER, 1 at 1000 ms past it, and 1.22 at 1725 ms past it.
        assertEquals(1f, CapsuleMotion.pulse(CapsuleMotion.ENTER - 1), 0f);
        assertEquals(1.22f, CapsuleMotion.pulse(CapsuleMotion.ENTER + 1230 + 495), 1e-6f);
        assertEquals(1f, CapsuleMotion.pulse(CapsuleMotion.ENTER + 1000), 0f);
    }

    @Test
    public void theCapsuleKeepsItsPercentWhenGivenOneOutOfRange() {
        var capsule = new Capsule(RuntimeEnvironment.getApplication(), 50, false, SystemClock.uptimeMillis(), true);
        // Both 101 and -1 fall outside 0 to 100 and are ignored, so the capsule still draws 50%.
        capsule.update(101, false);
        capsule.update(-1, false);
        assertTrue(texts(capsule).contains("50%"));
    }

    @Test
    public void chargingIsFastOnlyOverSevenAndAHalfWatts() throws Throwable {
        var host = lockScreen();
        // 1.5 A at the 5 V taken when no voltage is given: exactly 7.5 W.
        battery(50, true, 1_500_000, 0);
        // The same ring stays shown, so later broadcasts update it in place.
        var ring = overlay(host).get(0);
        // 1,500,000 times 5,000,000 divided by 1,000,000 is 7,500,000 microwatts, which is not
        // over the limit, so exactly 7.5 W is normal charging.
        assertTrue(texts(ring).contains("Charging"));
        // A voltage of -1 also falls back to 5 V, so 1.6 A gives 8 W, which is fast.
        battery(50, true, 1_600_000, -1);
        assertTrue(texts(ring).contains("Fast charging"));
        // 1 A is 5 W at 5 V, but 9 W at the 9 V given.
        battery(50, true, 1_000_000, 5_000_000);
        assertTrue(texts(ring).contains("Charging"));
        battery(50, true, 1_000_000, 9_000_000);
        assertTrue(texts(ring).contains("Fast charging"));
    }
}
