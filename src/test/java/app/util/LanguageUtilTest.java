package app.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric tests of LanguageUtil. They check that a saved language code becomes the locale of
 * the wrapped context and that nothing saved leaves the context untouched. They also check that an
 * unknown code maps to the system locale and that each row of the language list matches its code.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedLanguageIsAppliedToTheContext() {
        LanguageUtil.saveLanguage(context, 2);
        Context wrapped = LanguageUtil.attachSavedLanguage(context);
        // Code 2 must map to Locale.FRANCE as the first locale of the returned context's
        // configuration.
        assertEquals(Locale.FRANCE, wrapped.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void nothingSavedKeepsTheContextAndInitWritesNothing() {
        LanguageUtil.init(context, 0);
        // -1 is what getSavedLanguage returns when no language is stored, so init with 0 must not
        // save one.
        assertEquals(-1, LanguageUtil.getSavedLanguage(context));
        // With nothing saved, the same Context object comes back, not a wrapper.
        assertSame(context, LanguageUtil.attachSavedLanguage(context));
    }

    @Test
    public void unknownCodeFallsBackToTheSystemLocale() {
        // 11 is one past the last valid code, since the list has 11 rows (codes 0..10).
        assertEquals(LanguageUtil.getSystemLocale(), LanguageUtil.getLocale(11));
    }

    @Test
    public void eachLanguageRowNamesTheLocaleOfItsCode() {
        String[] rows = context.getResources().getStringArray(com.inseal.CarDVR.R.array.array_language);
        assertEquals(11, rows.length);
        for (int code = 0; code < rows.length; code++) {
            Locale locale = LanguageUtil.getLocale(code);
            // The locale's name in its own language, lowercased, must appear in the row; for
            // French that is "français".
            String name = locale.getDisplayLanguage(locale).toLowerCase(locale);
            assertTrue(rows[code] + " / " + name, rows[code].toLowerCase(locale).contains(name));
        }
    }
}
