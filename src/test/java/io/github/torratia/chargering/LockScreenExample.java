/*
 * The README's start: does LSPosed's part (load the class named in assets/xposed_init into
 * SystemUI) and SystemUI's (show the lock screen's root view, put a charge string on its bottom
 * label, send the battery broadcast), then prints what the module put on the overlay and saves
 * the lock screen to target/lockscreen.png. Run with mvn test -Dtest=LockScreenExample; the tests
 * use its helpers for the same joins.
 */
package io.github.torratia.chargering;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.widget.TextView;

import com.android.systemui.R;
import com.android.systemui.shade.NotificationShadeWindowView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class LockScreenExample {
    /**
     * LSPosed loads a module once a process, as the hooks it keeps live as long as the process.
     */
    private static boolean loaded;

    static NotificationShadeWindowView lockScreen() throws Throwable {
        if (!loaded) {
            var entry = Files.readAllLines(Path.of("src/main/assets/xposed_init")).get(0).trim();
            var module = (IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance();
            var param = new XC_LoadPackage.LoadPackageParam();
            param.packageName = "com.android.systemui";
            param.classLoader = RuntimeEnvironment.getApplication().getClassLoader();
            module.handleLoadPackage(param);
            loaded = true;
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        var host = new NotificationShadeWindowView(activity);
        activity.setContentView(host);
        idle(0);
        // From here frames run as the clock is stepped by hand, without moving it themselves.
        ShadowChoreographer.setPaused(true);
        return host;
    }

    static TextView label(View host) {
        var label = (TextView) host.findViewById(R.id.keyguard_indication_text_bottom);
        label.setText(host.getContext().getString(R.string.keyguard_plugged_in_charging_fast, "50%"));
        return label;
    }

    static void battery(int level, boolean plugged, int microamps, int microvolts) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra("max_charging_current", microamps).putExtra("max_charging_voltage", microvolts));
        // One frame, so that a traversal the view tree asked for lets the delivery through.
        idle(16);
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS); }

    /**
     * What the host's overlay holds, drawables first, read from ViewOverlay's hidden fields.
     */
    static List<Object> overlay(ViewGroup host) throws ReflectiveOperationException {
        var group = ViewOverlay.class.getDeclaredField("mOverlayViewGroup");
        group.setAccessible(true);
        var view = (ViewGroup) group.get(host.getOverlay());
        var drawables = view.getClass().getDeclaredField("mDrawables");
        drawables.setAccessible(true);
        var all = new ArrayList<Object>();
        var added = (List<?>) drawables.get(view);
        if (added != null) all.addAll(added);
        for (int i = 0; i < view.getChildCount(); i++) all.add(view.getChildAt(i));
        return all;
    }

    @Test
    public void plugInOnTheLockScreen() throws Throwable {
        var host = lockScreen();
        var label = label(host);
        battery(64, true, 3_000_000, 9_000_000);
        idle(1000);
        print(host, label);
        var shot = Bitmap.createBitmap(host.getWidth(), host.getHeight(), Bitmap.Config.ARGB_8888);
        shot.eraseColor(0xff202830);
        host.draw(new Canvas(shot));
        try (var out = new FileOutputStream("target/lockscreen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        idle(Capsule.TOTAL);
        print(host, label);
    }

    private static void print(ViewGroup host, TextView label) throws ReflectiveOperationException {
        System.out.println("host " + host.getWidth() + "x" + host.getHeight() + ", overlay:");
        for (var item : overlay(host)) {
            System.out.println("  " + item.getClass().getSimpleName()
                    + (item instanceof View v ? " at " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() : ""));
        }
        System.out.println("label \"" + label.getText() + "\" transition alpha " + label.getTransitionAlpha());
    }
}
