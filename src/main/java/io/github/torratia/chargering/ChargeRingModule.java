/*
 * The module's start, named in assets/xposed_init. LSPosed calls it for each package it loads;
 * in SystemUI alone it hooks the lock screen's root view and, once that view is attached, binds a
 * ChargeOverlay to it. Other packages are left alone.
 */
package io.github.torratia.chargering;

import android.view.ViewGroup;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public final class ChargeRingModule implements IXposedHookLoadPackage {
    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!"com.android.systemui".equals(lpparam.packageName)) return;
        XposedHelpers.findAndHookMethod("com.android.systemui.shade.NotificationShadeWindowView",
                lpparam.classLoader, "onAttachedToWindow", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        ChargeOverlay.bind((ViewGroup) param.thisObject);
                    }
                });
    }
}
