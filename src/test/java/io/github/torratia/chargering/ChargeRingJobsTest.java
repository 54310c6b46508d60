/*
 * One test a job, through the module's own start as LSPosed and SystemUI join it: the entry loaded
 * from xposed_init, the lock screen's root view attached, battery broadcasts sent.
 */
package io.github.torratia.chargering;

import static io.github.torratia.chargering.LockScreenExample.battery;
import static io.github.torratia.chargering.LockScreenExample.idle;
import static io.github.torratia.chargering.LockScreenExample.label;
import static io.github.torratia.chargering.LockScreenExample.lockScreen;
import static io.github.torratia.chargering.LockScreenExample.overlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public final class ChargeRingJobsTest {
    /**
     * Draws a Ring or a view on Robolectric's recording canvas.
     */
    static ShadowCanvas draw(Object item) {
        var canvas = new Canvas(Bitmap.createBitmap(400, 700, Bitmap.Config.ARGB_8888));
        // The Ring goes onto the overlay as a drawable and the Capsule as a view, and each draws
        // through its own method.
        if (item instanceof Drawable drawable) drawable.draw(canvas); else ((View) item).draw(canvas);
        return shadowOf(canvas);
    }

    static List<String> texts(Object item) {
        var canvas = draw(item);
        var texts = new ArrayList<String>();
        // Texts come back in drawing order, so a test can compare whole sequences.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i).text);
        return texts;
    }

    @Test
    public void otherPackagesAreLeftAlone() throws Throwable {
        // The test passes just by not throwing: the package name fails the module's SystemUI
        // check.
        var param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.android.settings";
        // With no class loader, any hook it tried to place would throw.
        new ChargeRingModule().handleLoadPackage(param);
    }

    @Test
    public void plugInShowsRingAndCapsuleAndHidesTheChargeLabel() throws Throwable {
        var host = lockScreen();
        var label = label(host);
        // 0.5 A at 5 V is 2.5 W, which is normal charging; show adds the ring before the capsule,
        // and overlay lists drawables first.
        battery(50, true, 500_000, 5_000_000);
        var items = overlay(host);
        assertEquals(2, items.size());
        // show set the ring's bounds to the host's full size.
        assertEquals(host.getHeight(), ((Ring) items.get(0)).getBounds().height());
        var capsule = (Capsule) items.get(1);
        assertTrue(capsule.getTop() > host.getHeight() / 2 && capsule.getBottom() < host.getHeight());
        // label() put the fast-charging string on the label, and the watcher that show starts then
        // hides it.
        assertEquals(0f, label.getTransitionAlpha(), 0f);
    }

    @Test
    public void aChangeWhileTheyShowReachesBoth() throws Throwable {
        var host = lockScreen();
        battery(40, true, 1_000_000, 5_000_000);
        idle(500);
        var items = overlay(host);
        var ring = (Ring) items.get(0);
        var capsule = (Capsule) items.get(1);
        int normalWidth = capsule.getWidth();
        // 3 A at 9 V is 27 W, which is over 7.5 W; the charger is already plugged and the ring is
        // showing, so this only updates both.
        battery(41, true, 3_000_000, 9_000_000);
        idle(CapsuleMotion.CHANGE);
        assertEquals(2, overlay(host).size());
        assertTrue(capsule.getWidth() > normalWidth);
        // The ring draws the number and the sign as separate texts, while the capsule draws the
        // percent as one.
        assertEquals(List.of("41", "%", "Fast charging"), texts(ring));
        assertTrue(texts(capsule).contains("41%"));
    }

    @Test
    public void theyLeaveAfterTheirTimeOrAtOnceOnUnplug() throws Throwable {
        var host = lockScreen();
        var label = label(host);
        // With no voltage, 5 V is taken, and with no current the result is 0 W, so this is normal
        // charging.
        battery(50, true, 0, 0);
        // The end posted at show runs now, removing both and giving the label back.
        idle(Capsule.TOTAL);
        assertEquals(List.of(), overlay(host));
        assertEquals(1f, label.getTransitionAlpha(), 0f);
        // Without this unplug, plugged would still be true, and the next plug-in would only try to
        // update instead of showing again.
        battery(50, false, 0, 0);
        battery(50, true, 0, 0);
        assertEquals(0f, label.getTransitionAlpha(), 0f);
        // Unplugging ends everything at once and drops the end still posted for later.
        battery(50, false, 0, 0);
        assertEquals(List.of(), overlay(host));
        assertEquals(1f, label.getTransitionAlpha(), 0f);
    }

    @Test
    @Config(qualifiers = "ru")
    public void captionsAreRussianForARussianLocale() throws Throwable {
        // The ru qualifier makes Robolectric resolve Russian resources, so both captions come from
        // them.
        var host = lockScreen();
        battery(50, true, 3_000_000, 9_000_000);
        assertTrue(texts(overlay(host).get(0)).contains("Быстрая зарядка"));
        assertTrue(texts(overlay(host).get(1)).contains("Быстрая зарядка"));
    }
}
