/*
 * Loads font resources by name at run time and memoises each lookup in a shared map. Each named
 * accessor passes a default typeface that is returned whenever the resource cannot be found or
 * loaded.
 */
package com.dorbeto.app;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import java.util.HashMap;

/** Shared typefaces loaded once from res/font. Callers fall back safely if a resource is missing. */
public class Fonts {
    /**
     * Keyed by resource name; a null value records a failed lookup so it is not attempted again.
     */
    static final HashMap<String, Typeface> CACHE = new HashMap<>();

    static Typeface get(Context context, String resourceName, Typeface fallback) {
        if (CACHE.containsKey(resourceName)) {
            Typeface cached = CACHE.get(resourceName);
            // A cached miss still returns this call's fallback, so different callers can get
            // different defaults.
            return cached == null ? fallback : cached;
        }

        Typeface loaded = null;
        try {
            // getIdentifier returns 0 for an unknown name, which leaves loaded null.
            int id = context.getResources().getIdentifier(resourceName, "font", context.getPackageName());
            if (id != 0) loaded = ResourcesCompat.getFont(context, id);
        } catch (Throwable ignored) { }
        CACHE.put(resourceName, loaded);
        return loaded != null ? loaded : fallback;
    }

    public static Typeface regular(Context context) {
        return get(context, "kanit_semibold", Typeface.DEFAULT);
    }

    public static Typeface bold(Context context) {
        return get(context, "kanit_extrabold", Typeface.DEFAULT_BOLD);
    }

    public static Typeface w700(Context context) {
        return get(context, "kanit_bold", Typeface.DEFAULT_BOLD);
    }

    public static Typeface black(Context context) {
        return get(context, "kanit_black", Typeface.DEFAULT_BOLD);
    }

    public static Typeface blackItalic(Context context) {
        // Fallback is resolved before the lookup, so the black font is loaded or cached even when
        // the italic exists.
        return get(context, "kanit_black_italic", black(context));
    }

    public static Typeface title(Context context) {
        return get(context, "cinzel_black", Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }

    public static Typeface number(Context context) {
        return get(context, "oswald_bold", Typeface.DEFAULT_BOLD);
    }
}
