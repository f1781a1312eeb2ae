/*
 * Builds a context whose resources use a given locale, by setting that locale on a copy of the
 * context's current configuration.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives a context whose resources resolve in a chosen locale.
 */
public class LocaleHelper {

    public static Context applyLocale(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        // From API 17 a new context is returned and the given one is left as it was; below that,
        // the given context's resources are updated in place.
        if (Build.VERSION.SDK_INT >= 17) {
            configuration.setLocale(locale);
            return context.createConfigurationContext(configuration);
        }
        configuration.locale = locale;
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
        return context;
    }

    public static Context setLocale(Context context, Locale locale) {
        return applyLocale(context, locale);
    }
}
