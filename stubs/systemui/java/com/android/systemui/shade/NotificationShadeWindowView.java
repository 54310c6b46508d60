/*
 * Stand-in for SystemUI, the host program: the lock screen's root view, holding the bottom
 * indication label. Where the Xposed framework would run the hooks on its onAttachedToWindow by
 * itself, this view asks the Xposed stand-in to run them when that method ends.
 */
package com.android.systemui.shade;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.systemui.R;

import de.robv.android.xposed.XposedHelpers;

public class NotificationShadeWindowView extends FrameLayout {
    public NotificationShadeWindowView(Context context) {
        super(context);
        var label = new TextView(context);
        label.setId(R.id.keyguard_indication_text_bottom);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        XposedHelpers.runAfterHooks(this, "onAttachedToWindow");
    }
}
