/*
 * Stores the chosen UI language in preferences under "LOCALE" and applies it to a context's
 * resources. getLanguage falls back to "en" when nothing is stored. setLocale reapplies the stored
 * language, while setNewLocale saves a given language, builds a localized configuration context
 * through updateResources and copies that configuration into the caller's resources.
 */
package com.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.prefs.PreferenceStore;

import java.util.Locale;

public class LocaleManager {

    public static String getLanguage(Context context) {
        PreferenceStore preferenceStore = new PreferenceStore();
        // An empty stored value means no language has been chosen yet.
        if(preferenceStore.getSecureString(context,"LOCALE").isEmpty())
            return "en";
        else
            return preferenceStore.getSecureString(context,"LOCALE");
    }

    private static void persistLanguage(Context context,String language) {
        PreferenceStore preferenceStore = new PreferenceStore();
        preferenceStore.putString(context, "LOCALE", language);

    }

    public static void setLocale(Context mContext) {
            String language = getLanguage(mContext);
            setNewLocale(mContext,language);
    }

    public static void setNewLocale(Context mContext, String language) {
        persistLanguage(mContext,language);
        Context localized = updateResources(mContext, language);
        Resources res = mContext.getResources();
        res.updateConfiguration(localized.getResources().getConfiguration(), res.getDisplayMetrics());
    }

    public static Context updateResources(Context context, String language) {

        Locale locale = new Locale(language);

        // The device's current country is kept, so choosing "fr" on an en_US device gives fr_US.
        if(context.getResources().getConfiguration().locale.getCountry() != null)
        {
            locale = new Locale(language, context.getResources().getConfiguration().locale.getCountry());
        }
        // This also changes the JVM-wide default locale used by formatting.
        Locale.setDefault(locale);

        Resources res = context.getResources();
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.setLocale(locale);

        context = context.createConfigurationContext(configuration);
        persistLanguage(context,language);

        return context;
    }

}
