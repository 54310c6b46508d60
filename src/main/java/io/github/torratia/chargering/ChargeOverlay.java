/*
 * Listens to the battery broadcast for one host, the lock screen's root view. When the charger
 * goes from unplugged to plugged, a Ring filling the host and a positioned Capsule go onto the
 * host's overlay and the stock charge label is hidden; later broadcasts update both while they
 * show. After Capsule.TOTAL ms, or at once on unplug, both leave and the label comes back.
 */
package io.github.torratia.chargering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.ViewGroup;

final class ChargeOverlay extends BroadcastReceiver {
    /**
     * AOSP keyguard's rule: a charger whose maximum power is over 7.5 W charges fast, and a
     * missing or non-positive voltage counts as 5 V.
     */
    private static final long FAST_MICROWATTS = 7_500_000, DEFAULT_MICROVOLTS = 5_000_000;
    private final ViewGroup host;
    private final Runnable end = this::end;
    private boolean plugged;
    private Ring ring;
    private Capsule capsule;
    private StockChargeLabel label;

    private ChargeOverlay(ViewGroup host) { this.host = host; }

    static void bind(ViewGroup host) {
        host.getContext().registerReceiver(new ChargeOverlay(host),
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        long microvolts = intent.getIntExtra("max_charging_voltage", 0);
        if (microvolts <= 0) microvolts = DEFAULT_MICROVOLTS;
        boolean fast = intent.getIntExtra("max_charging_current", 0) * microvolts / 1_000_000 > FAST_MICROWATTS;
        boolean now = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (!now) {
            end();
        } else if (!plugged) {
            show(level, fast);
        } else if (ring != null) {
            ring.update(level, fast);
            capsule.update(level, fast);
        }
        plugged = now;
    }

    private void show(int level, boolean fast) {
        ring = new Ring(level, fast, true);
        ring.setBounds(0, 0, host.getWidth(), host.getHeight());
        capsule = new Capsule(host.getContext(), level, fast, SystemClock.uptimeMillis(), true);
        capsule.position(host);
        host.getOverlay().add(ring);
        host.getOverlay().add(capsule);
        label = StockChargeLabel.watch(host);
        host.postDelayed(end, Capsule.TOTAL);
    }

    private void end() {
        host.removeCallbacks(end);
        if (ring == null) return;
        host.getOverlay().remove(ring);
        host.getOverlay().remove(capsule);
        if (label != null) label.close(true);
        ring = null;
        capsule = null;
        label = null;
    }
}
