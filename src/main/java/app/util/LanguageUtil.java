/*
 * Maps integer language codes 0 to 10 to fixed locales, stores the chosen code in private
 * preferences (-1 meaning none saved) and applies it to a context's resources. attachSavedLanguage
 * reads the saved code and hands it to wrapContext. On Android N and later wrapContext builds a
 * new configuration context through createLocaleContext; on older versions it changes the given
 * context's resources in place through applyLocale. Every lookup goes through getLocale, which
 * falls back to the system locale for any code missing from localeMap.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class LanguageUtil {

    /**
     * Keys 0 to 10 are the codes stored by saveLanguage. The map is raw, so getLocale casts its
     * result, and int arguments autobox to Integer keys so they match. Example: 4 gives Spanish
     * (Spain), 10 gives Ukrainian (Ukraine).
     */
    public static Map localeMap = new HashMap<Integer, Locale>(10) {
        {
            put(0, Locale.SIMPLIFIED_CHINESE);
            put(1, Locale.ENGLISH);
            put(2, Locale.FRANCE);
            put(3, Locale.GERMAN);
            put(4, new Locale("es", "ES"));
            put(5, Locale.ITALIAN);
            put(6, new Locale("ru", "RU"));
            put(7, new Locale("th", "TH"));
            put(8, Locale.JAPANESE);
            put(9, new Locale("pl", "PL"));
            put(10, new Locale("uk", "UA"));
        }
    };

    /**
     * Unknown codes resolve to the system locale through getLocale. On N and later the locale is
     * only set on the Configuration object held by the resources, with no updateConfiguration
     * call; older versions also push it into the resources with the display metrics.
     */
    public static void applyLocale(Context context, int languageCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = getLocale(languageCode);
        AppLog.info("Language " + locale.getDisplayName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }

    /**
     * On N and later the caller must use the returned context in place of the argument; below N
     * the argument's resources are changed and the same context is returned.
     */
    public static Context wrapContext(Context context, int languageCode) {
        Context wrappedContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            AppLog.debug("Language", ">24");
            wrappedContext = createLocaleContext(context, languageCode);
        } else {
            AppLog.debug("Language", "<24");
            applyLocale(context, languageCode);
            wrappedContext = context;
        }
        return wrappedContext;
    }

    /**
     * With no saved code (-1) the context comes back unchanged, so the system language applies.
     */
    public static Context attachSavedLanguage(Context context) {
        int language = getSavedLanguage(context);
        if(language == -1){
            return context;
        }
        AppLog.debug("Language", "getLanguageCode ==" + language);
        Context wrappedContext = wrapContext(context, language);
        return wrappedContext;
    }

    /**
     * A code of -1 re-sets the configuration's current locale; any other code goes through
     * getLocale, so 42 yields the system locale. The Configuration comes from the resources, so
     * that shared object gets the locale before the new context is created from it.
     */
    public static Context createLocaleContext(Context context, int languageCode) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        configuration.setLocale(languageCode != -1 ? getLocale(languageCode) : locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Reads the private "Language" preferences file; -1 comes back when nothing was ever saved.
     */
    public static int getSavedLanguage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        return preferences.getInt("language", -1);
    }

    /**
     * Code 1 gives English; any code outside 0 to 10, including -1, gives getSystemLocale().
     */
    public static Locale getLocale(int languageCode){
        if(isSupportedLanguage(languageCode)){
            return (Locale)localeMap.get(languageCode);
        }
        else{
            return getSystemLocale();
        }
    }

    public static Locale getSystemLocale(){
        Locale locale;
        // On N and later the first entry of the default locale list is used; earlier versions use
        // the JVM default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        AppLog.print("Language " + locale.getDisplayName());
        return locale;
    }

    public static boolean isSupportedLanguage(int languageCode){
        return localeMap.containsKey(languageCode);
    }

    public static void saveLanguage(Context context, int languageCode) {
        SharedPreferences preferences = context.getSharedPreferences("Language", Context.MODE_PRIVATE);
        // commit writes synchronously, so a getSavedLanguage right afterwards sees the new code.
        // The code is stored as given; an unsupported one later falls back to the system locale.
        preferences.edit().putInt("language", languageCode).commit();
    }

    /**
     * Applies a saved language to the context's resources at start; with nothing saved (-1) the
     * system language stays and nothing is written, so the -1 state is kept.
     */
    public static void init(Context context, int defaultLanguage) {
        int language = getSavedLanguage(context);
        if (language != -1) {
            applyLocale(context, language);
        }
    }
}
