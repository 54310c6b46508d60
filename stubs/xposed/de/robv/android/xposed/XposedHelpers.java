/*
 * Stand-in for the Xposed framework's API. findAndHookMethod resolves the class and its declared
 * method as the framework does, throwing when either is missing, and keeps the callback. The
 * framework rewrites the method to run it; here the host program's stand-in calls runAfterHooks
 * at the end of the hooked method instead.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedHelpers {
    private static final Map<Method, List<XC_MethodHook>> HOOKS = new HashMap<>();

    private XposedHelpers() {}

    /**
     * The last argument is the callback, the ones before it the method's parameter types.
     */
    public static void findAndHookMethod(String className, ClassLoader classLoader,
            String methodName, Object... parameterTypesAndCallback) {
        int count = parameterTypesAndCallback.length - 1;
        var types = new Class<?>[count];
        for (int i = 0; i < count; i++) types[i] = (Class<?>) parameterTypesAndCallback[i];
        Method method;
        try {
            method = Class.forName(className, false, classLoader).getDeclaredMethod(methodName, types);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(className);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(className + '#' + methodName);
        }
        HOOKS.computeIfAbsent(method, m -> new ArrayList<>())
                .add((XC_MethodHook) parameterTypesAndCallback[count]);
    }

    /**
     * Runs the callbacks kept for the method of that name and types declared on thisObject's class.
     */
    public static void runAfterHooks(Object thisObject, String methodName, Class<?>... types) {
        List<XC_MethodHook> hooks;
        try {
            hooks = HOOKS.get(thisObject.getClass().getDeclaredMethod(methodName, types));
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(methodName);
        }
        if (hooks == null) return;
        var param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        for (var hook : hooks) {
            try {
                hook.afterHookedMethod(param);
            } catch (Throwable t) {
                throw new IllegalStateException(t);
            }
        }
    }
}
