package com.elvodor.southpark;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Persists the chosen UI language and applies it to a {@code Context} via {@link #wrap}. Selecting a language recreates
 * the activity. {@link #SYSTEM} keeps the system locale.
 */
final class L10n {

    /**
     * Follow the system locale.
     */
    static final String SYSTEM = "";
    static final String ENGLISH = "en";
    static final String PORTUGUESE = "pt";
    static final String SPANISH = "es";
    private static final String PREFS = "app_prefs";
    private static final String KEY = "language";

    private L10n() {
    }

    /**
     * The persisted language code, or {@link #SYSTEM} if none has been chosen yet.
     */
    static String get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM);
    }

    /**
     * Persists {@code code} and recreates {@code activity} so the new locale applies immediately.
     */
    static void set(Activity activity, String code) {
        // The in-memory preferences update at once even though apply writes to disk later, so the
        // recreated activity reads the new code.
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, code).apply();
        activity.recreate();
    }

    /**
     * Returns {@code base} wrapped so resources resolve in the persisted language, or {@code base} unchanged when on
     * {@link #SYSTEM}.
     */
    static Context wrap(Context base) {
        String code = get(base);
        // An empty code means SYSTEM, so the device locale stays in effect.
        if (code.isEmpty()) {
            return base;
        }
        Configuration config = new Configuration(base.getResources().getConfiguration());
        // Only the language is set, with no region, so "pt" resolves language-only resources for
        // any region.
        config.setLocale(new Locale(code));
        return base.createConfigurationContext(config);
    }
}
