/*
 * Asks a view, through reflection, to use a vendor glass blur and falls back to plain blur when
 * any stage is refused. Glass parameters come from a SystemUI keyguard array, then a normal array,
 * then a built-in backup; blur radii come from a theme token when present. Setup runs in order:
 * base blur setters, material type, radii, blend colours, then the glass parameters. Each of the
 * later stages tries a compat helper class, then a second helper class, then a View method. If any
 * stage fails, the setup is reversed and apply returns false.
 */
package io.github.torratia.chargering;

import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

final class SoftGlass {
    private static final String SYSTEM_UI = "com.android.systemui";
    private static final String KEYGUARD = "notification_glass_params_on_keyguard";
    private static final String NORMAL = "notification_glass_params_normal";
    private static final String TAG = "HyperOSChargeRing";
    /**
     * Used when neither SystemUI array gives 42 finite values; it holds exactly the 42 entries
     * parse requires.
     */
    private static final float[] BACKUP = {
            .50f, 1.00f, 0.00f, 1.00f, .20f, 2.00f, .20f, 0.00f, .60f, .80f, .04f, .90f,
            .90f, .90f, 1.00f, 0.00f,
            1.00f, 1.00f, 1.00f, 60.00f,
            4.00f, 80.00f, 600.00f, 1.00f,
            .80f, -.40f, .60f, -.80f, 1.40f, .80f, 1.40f, 3.00f,
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f, 0.00f
    };

    static boolean apply(View view) {
        var loader = view.getContext().getClassLoader();
        // Either class may be missing; find then returns null, call treats that as unavailable,
        // and the chains fall through to View methods.
        var compat = find(loader, "com.miui.systemui.util.MiGlassCompat");
        var miuix = find(loader, "miuix.core.util.r");
        var resources = view.getResources();
        try {
            // Outside SystemUI the arrays are read from SystemUI's own resources. If that lookup
            // fails, the view's resources are kept and the array lookups may find nothing.
            if (!SYSTEM_UI.equals(view.getContext().getPackageName()))
                resources = view.getContext().getPackageManager().getResourcesForApplication(SYSTEM_UI);
        } catch (Exception ignored) {}

        // usedResource only records which source supplied the parameters, for the log line.
        String usedResource = KEYGUARD;
        var parameters = parameters(resources, KEYGUARD);
        if (parameters == null) {
            usedResource = NORMAL;
            parameters = parameters(resources, NORMAL);
        }
        if (parameters == null) {
            // Cloned so the shared backup array itself is never handed out.
            parameters = BACKUP.clone();
            usedResource = "default parameters";
        }

        // These defaults stay whenever the token class, its fields or in-range values are missing.
        int smallRadius = 36;
        int bigRadius = 500;
        try {
            var tokenClass = find(loader, "miuix.theme.token.GlassToken");
            if (tokenClass != null) {
                Object token = tokenClass.getField("Glass_Common_Small_Thin").get(null);
                Object blurRadius = read(token, "blurRadius");
                smallRadius = radius(read(blurRadius, "smallBlurRadius"), smallRadius);
                bigRadius = radius(read(blurRadius, "bigBlurRadius"), bigRadius);
            }
        } catch (Exception | LinkageError ignored) {}

        // Because &= does not short-circuit, every blur setter is tried even after one fails;
        // foundation is true only if all four succeeded.
        boolean foundation = view(view, "setPassWindowBlurEnabled",
                new Class<?>[]{boolean.class}, true);
        foundation &= view(view, "setMiViewBlurMode",
                new Class<?>[]{int.class}, 1);
        foundation &= view(view, "setMiBackgroundBlurMode",
                new Class<?>[]{int.class}, 1);
        foundation &= view(view, "setMiBackgroundBlurRadius",
                new Class<?>[]{int.class}, 100);
        boolean material = materialType(view, compat, miuix, 1);
        // Each || chain stops at the first route that succeeds: the compat helper, then
        // miuix.core.util.r, then the View method.
        boolean legacyRadius = call(compat, null, "setMiGlassBlurRadius",
                new Class<?>[]{View.class, int.class, int.class},
                view, smallRadius, bigRadius) ||
                call(miuix, null, "r",
                        new Class<?>[]{int.class, int.class, View.class},
                        smallRadius, bigRadius, view) ||
                view(view, "setMiGlassBlurRadius",
                        new Class<?>[]{int.class, int.class}, smallRadius, bigRadius);

        if (foundation && material && legacyRadius) {
            // Clearing first keeps repeated calls from stacking blend colours.
            view(view, "clearMiBackgroundBlendColor", new Class<?>[0]);
            view(view, "addMiBackgroundBlendColor",
                    new Class<?>[]{int.class, int.class}, 0x66b4b4b4, 100);
            view(view, "addMiBackgroundBlendColor",
                    new Class<?>[]{int.class, int.class}, 0xff2ef200, 106);
            boolean active = call(compat, null, "setMiGlassCompat",
                    new Class<?>[]{View.class, float[].class}, view, parameters) ||
                    call(miuix, null, "p",
                            new Class<?>[]{View.class, float[].class}, view, parameters) ||
                    view(view, "setMiGlass",
                            new Class<?>[]{float[].class}, (Object) parameters);
            if (active) {
                Log.i(TAG, "Soft Glass requested: " + usedResource
                        + "; radii=" + smallRadius + '/' + bigRadius);
                return true;
            }
        }

        // Undo everything requested above and fall back to the plain blur.
        materialType(view, compat, miuix, 0);
        view(view, "clearMiBackgroundBlendColor", new Class<?>[0]);
        view(view, "setMiBackgroundBlurRadius", new Class<?>[]{int.class}, 0);
        view(view, "setMiBackgroundBlurMode", new Class<?>[]{int.class}, 0);
        view(view, "setMiViewBlurMode", new Class<?>[]{int.class}, 0);
        view(view, "setPassWindowBlurEnabled", new Class<?>[]{boolean.class}, false);
        Log.i(TAG, "Soft Glass unavailable; using ordinary blur");
        return false;
    }

    private static boolean materialType(View view, Class<?> compat,
            Class<?> miuix, int type) {
        return call(compat, null, "setMiViewMaterialTypeCompat",
                new Class<?>[]{int.class, View.class}, type, view) ||
                call(miuix, null, "t",
                        new Class<?>[]{int.class, View.class}, type, view) ||
                view(view, "setMiViewMaterialType",
                        new Class<?>[]{int.class}, type);
    }

    /**
     * Loads the class without running its static initialisers. Any failure, including a linkage
     * error, gives null.
     */
    private static Class<?> find(ClassLoader loader, String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Searches only fields declared on the object's own class, not inherited ones. A null target
     * or any failure gives null, so chained reads stay null.
     */
    private static Object read(Object target, String field) {
        if (target == null) return null;
        try {
            var value = target.getClass().getDeclaredField(field);
            value.setAccessible(true);
            return value.get(target);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Accepts only numbers from 0 to 1000: a value of 1200, or anything that is not a number,
     * gives the fallback, for example 36 for the small radius.
     */
    private static int radius(Object value, int fallback) {
        if (!(value instanceof Number number)) return fallback;
        int result = number.intValue();
        return result >= 0 && result <= 1000 ? result : fallback;
    }

    private static float[] parameters(Resources resources, String name) {
        try {
            // getIdentifier returns 0 when the array is absent; that maps to null, so the next
            // source is tried.
            int identifier = resources.getIdentifier(name, "array", SYSTEM_UI);
            return identifier != 0 ? parse(resources.getStringArray(identifier)) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * All or nothing: fewer than 42 entries, an entry that will not parse, or NaN or infinity
     * gives null. Entries past the 42nd are ignored.
     */
    static float[] parse(String[] values) {
        if (values == null || values.length < 42) return null;
        var result = new float[42];
        for (int i = 0; i < result.length; i++) {
            try {
                result[i] = Float.parseFloat(values[i]);
                if (!Float.isFinite(result[i])) return null;
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return result;
    }

    /**
     * Methods are looked up on View itself, so setters that exist only on a subclass are not
     * found.
     */
    private static boolean view(View target, String name, Class<?>[] types,
            Object... values) {
        return call(View.class, target, name, types, values);
    }

    private static boolean call(Class<?> type, Object target, String name,
            Class<?>[] types, Object... values) {
        if (type == null) return false;
        try {
            Method method;
            try {
                // getMethod finds public methods, including inherited ones; getDeclaredMethod then
                // covers non-public methods declared on the class itself.
                method = type.getMethod(name, types);
            } catch (NoSuchMethodException ignored) {
                method = type.getDeclaredMethod(name, types);
            }
            // A null target is valid only for static methods; an instance method with no receiver
            // counts as failure instead of throwing.
            if (target == null && !Modifier.isStatic(method.getModifiers()))
                return false;
            method.setAccessible(true);
            Object result = method.invoke(target, values);
            // Void or non-Boolean results count as success, and a Boolean result is taken as the
            // answer. Any exception, including one thrown by the invoked method, gives false.
            return !(result instanceof Boolean accepted) || accepted;
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    private SoftGlass() {}
}
