/*
 * Captures the default Locale at construction, and restore puts it back both as the JVM default
 * and in the given Resources' configuration, including its layout direction. Construct it before
 * changing the locale and call restore afterwards.
 */
package com.sybevex.android.common;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class LocaleGuard {
    private Locale initialLocale;

    public LocaleGuard() {
        initialLocale = Locale.getDefault();
    }

    public void restore(Resources resources) {
        Locale.setDefault(initialLocale);
        Configuration configuration = new Configuration();
        configuration.setLocale(initialLocale);
        configuration.setLayoutDirection(initialLocale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
