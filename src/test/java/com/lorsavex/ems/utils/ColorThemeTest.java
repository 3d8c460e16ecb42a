/*
 * Checks that ColorTheme and ColorThemeLocal map between theme styles and colour codes both ways,
 * and that unknown values fall back to fixed defaults. It also checks that colours come from the
 * stored theme and that rgb ignores alpha.
 */
package com.lorsavex.ems.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.lorsavex.ems.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorThemeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void themesAndCodesMapBothWays() {
        // The loop assumes the codes from GREEN to GREY are consecutive ints.
        for (int code = ColorTheme.GREEN; code <= ColorTheme.GREY; code++) {
            assertEquals(code, ColorTheme.getColorFromTheme(ColorTheme.getThemeFromColor(code)));
            assertEquals(code, ColorThemeLocal.getColorFromTheme(ColorThemeLocal.getThemeFromColor(code)));
        }
        // 42 is neither a known code nor a known style, so both lookups fall back: to
        // AppThemeGreen one way and to GREEN the other.
        assertEquals(R.style.AppThemeGreen, ColorTheme.getThemeFromColor(42));
        assertEquals(ColorTheme.GREEN, ColorTheme.getColorFromTheme(42));
    }

    @Test
    public void storedThemeGivesItsColoursAndUnknownFallsBackToOrange() {
        PreferencesManager.getInstance(context).saveColorTheme(R.style.AppThemePurple);
        PreferencesManagerLocal.getInstance(context).saveColorTheme(R.style.AppThemeGrey);
        assertEquals(ContextCompat.getColor(context, R.color.purplePrimary), ColorTheme.getPrimaryColor(context));
        assertEquals(ContextCompat.getColor(context, R.color.greyPrimary), ColorThemeLocal.getPrimaryColor(context));

        // An unknown stored theme gives the orange colours.
        PreferencesManager.getInstance(context).saveColorTheme(42);
        assertEquals(ContextCompat.getColor(context, R.color.orangePrimaryDark), ColorTheme.getPrimaryDarkColor(context));
    }

    @Test
    public void rgbDropsAlpha() {
        // With eight hex digits the first pair is alpha. Here 80 is dropped, leaving FF, 88 and 00
        // as 255, 136 and 0. The second call shows that the leading # is optional.
        assertEquals(android.graphics.Color.rgb(255, 136, 0), ColorTheme.rgb("#80FF8800"));
        assertEquals(android.graphics.Color.rgb(0x12, 0x34, 0x56), ColorThemeLocal.rgb("123456"));
    }
}
