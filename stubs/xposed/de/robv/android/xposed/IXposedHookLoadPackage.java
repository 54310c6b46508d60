/*
 * Stand-in for the Xposed framework's API, which LSPosed provides at run time and no registry
 * serves: the interface of a module's entry, called once for each package loaded.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
