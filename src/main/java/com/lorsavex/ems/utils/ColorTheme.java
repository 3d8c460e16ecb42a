/*
 * Turns the user's stored color theme into color values and converts between theme style IDs and
 * the small indices GREEN to GREY. Each color getter fetches the PreferencesManager singleton and
 * reads the stored theme. It matches that theme against the five AppTheme styles and loads the
 * matching color resource through ContextCompat, falling back to orange for anything else.
 * getColors lists the five choices, and getColorFromTheme and getThemeFromColor translate between
 * a style ID and an index in either direction.
 */
package com.lorsavex.ems.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Color;

import java.util.ArrayList;

public class ColorTheme {

    /**
     * Shared by all static calls and reassigned at the start of every color getter, so it only
     * holds the last instance fetched and is never read before being set.
     */
    private static PreferencesManager pref;

    /**
     * Indices 0 to 4, matching the order in which getColors adds its entries.
     */
    public static final int GREEN = 0;
    public static final int ORANGE = 1;
    public static final int PURPLE = 2;
    public static final int BLUE = 3;
    public static final int GREY = 4;


    /**
     * Returns a resolved ARGB color int, not a resource ID; the four getters below use the same
     * switch and differ only in the color family they load.
     */
    public static int getPrimaryColor(Context context) {
        pref = PreferencesManager.getInstance(context);
        int pColor = 0;
        // The stored value is compared with theme style resource IDs, so a specific case matches
        // only if one of the five AppTheme styles was saved.
        switch (pref.getColorTheme()) {
            case R.style.AppThemeGreen:
                pColor = ContextCompat.getColor(context, R.color.greenPrimary);
                break;
            case R.style.AppThemeOrange:
                pColor = ContextCompat.getColor(context, R.color.orangePrimary);
                break;
            case R.style.AppThemePurple:
                pColor = ContextCompat.getColor(context, R.color.purplePrimary);
                break;
            case R.style.AppThemeBlue:
                pColor = ContextCompat.getColor(context, R.color.bluePrimary);
                break;
            case R.style.AppThemeGrey:
                pColor = ContextCompat.getColor(context, R.color.greyPrimary);
                break;
            // Any unmatched value, including a preference never set to a known style, resolves to
            // orange; for the same input getColorFromTheme returns GREEN.
            default:
                pColor = ContextCompat.getColor(context, R.color.orangePrimary);
                break;
        }
        return pColor;
    }


    /**
     * Darker primary shade, chosen by the same switch and orange fallback.
     */
    public static int getPrimaryDarkColor(Context context) {
        pref = PreferencesManager.getInstance(context);
        int pColor = 0;
        switch (pref.getColorTheme()) {
            case R.style.AppThemeGreen:
                pColor = ContextCompat.getColor(context, R.color.greenPrimaryDark);
                break;
            case R.style.AppThemeOrange:
                pColor = ContextCompat.getColor(context, R.color.orangePrimaryDark);
                break;
            case R.style.AppThemePurple:
                pColor = ContextCompat.getColor(context, R.color.purplePrimaryDark);
                break;
            case R.style.AppThemeBlue:
                pColor = ContextCompat.getColor(context, R.color.bluePrimaryDark);
                break;
            case R.style.AppThemeGrey:
                pColor = ContextCompat.getColor(context, R.color.greyPrimaryDark);
                break;
            default:
                pColor = ContextCompat.getColor(context, R.color.orangePrimaryDark);
                break;
        }
        return pColor;
    }


    public static int getAccentColor(Context context) {
        pref = PreferencesManager.getInstance(context);
        int pColor = 0;
        switch (pref.getColorTheme()) {
            case R.style.AppThemeGreen:
                pColor = ContextCompat.getColor(context, R.color.greenAccent);
                break;
            case R.style.AppThemeOrange:
                pColor = ContextCompat.getColor(context, R.color.orangeAccent);
                break;
            case R.style.AppThemePurple:
                pColor = ContextCompat.getColor(context, R.color.purpleAccent);
                break;
            case R.style.AppThemeBlue:
                pColor = ContextCompat.getColor(context, R.color.blueAccent);
                break;
            case R.style.AppThemeGrey:
                pColor = ContextCompat.getColor(context, R.color.greyAccent);
                break;
            default:
                pColor = ContextCompat.getColor(context, R.color.orangeAccent);
                break;
        }
        return pColor;
    }

    /**
     * Light background shade for the stored theme, with orange as the fallback.
     */
    public static int getLightBackgroundColor(Context context) {
        pref = PreferencesManager.getInstance(context);
        int pColor = 0;
        switch (pref.getColorTheme()) {
            case R.style.AppThemeGreen:
                pColor = ContextCompat.getColor(context, R.color.greenLightBackground);
                break;
            case R.style.AppThemeOrange:
                pColor = ContextCompat.getColor(context, R.color.orangeLightBackground);
                break;
            case R.style.AppThemePurple:
                pColor = ContextCompat.getColor(context, R.color.purpleLightBackground);
                break;
            case R.style.AppThemeBlue:
                pColor = ContextCompat.getColor(context, R.color.blueLightBackground);
                break;
            case R.style.AppThemeGrey:
                pColor = ContextCompat.getColor(context, R.color.greyLightBackground);
                break;
            default:
                pColor = ContextCompat.getColor(context, R.color.orangeLightBackground);
                break;
        }
        return pColor;
    }

    public static int getIconsColor(Context context) {
        pref = PreferencesManager.getInstance(context);
        int pColor = 0;
        switch (pref.getColorTheme()) {
            case R.style.AppThemeGreen:
                pColor = ContextCompat.getColor(context, R.color.greenIcons);
                break;
            case R.style.AppThemeOrange:
                pColor = ContextCompat.getColor(context, R.color.orangeIcons);
                break;
            case R.style.AppThemePurple:
                pColor = ContextCompat.getColor(context, R.color.purpleIcons);
                break;
            case R.style.AppThemeBlue:
                pColor = ContextCompat.getColor(context, R.color.blueIcons);
                break;
            case R.style.AppThemeGrey:
                pColor = ContextCompat.getColor(context, R.color.greyIcons);
                break;
            default:
                pColor = ContextCompat.getColor(context, R.color.orangeIcons);
                break;
        }
        return pColor;
    }


    /**
     * Builds a new list on every call, giving each Color its index, its style ID and its primary
     * color resource ID (not a resolved color); because entries are added in index order,
     * list.get(i) holds index i.
     */
    public static ArrayList<Color> getColors() {
        ArrayList<Color> list = new ArrayList<>();
        list.add(new Color(GREEN, R.style.AppThemeGreen, R.color.greenPrimary));
        list.add(new Color(ORANGE, R.style.AppThemeOrange, R.color.orangePrimary));
        list.add(new Color(PURPLE, R.style.AppThemePurple, R.color.purplePrimary));
        list.add(new Color(BLUE, R.style.AppThemeBlue, R.color.bluePrimary));
        list.add(new Color(GREY, R.style.AppThemeGrey, R.color.greyPrimary));
        return list;
    }


    /**
     * Example: "#FF8800" loses the '#', parses to 0xFF8800, and gives red 255, green 136 and blue
     * 0, which are rebuilt with full alpha; only the low 24 bits are used, so alpha digits in an
     * eight-digit string are dropped, and non-hex text throws NumberFormatException.
     */
    public static int rgb(String hex) {
        // Parsing as a long lets eight-digit values above Integer.MAX_VALUE parse; the cast keeps
        // the low 32 bits.
        int color = (int) Long.parseLong(hex.replace("#", ""), 16);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        return android.graphics.Color.rgb(r, g, b);
    }

    /**
     * An unrecognized style ID maps to GREEN.
     */
    public static int getColorFromTheme(int theme) {
        switch (theme) {
            case R.style.AppThemeGreen:
                return GREEN;
            case R.style.AppThemeOrange:
                return ORANGE;
            case R.style.AppThemePurple:
                return PURPLE;
            case R.style.AppThemeBlue:
                return BLUE;
            case R.style.AppThemeGrey:
                return GREY;
            default:
                return GREEN;

        }

    }

    public static int getThemeFromColor(int color) {
        // Preset to the green style because the switch has no default, so any index outside 0 to 4
        // returns the green theme.
        int theme = R.style.AppThemeGreen;
        switch (color) {
            case GREEN:
                theme = R.style.AppThemeGreen;
                break;
            case ORANGE:
                theme = R.style.AppThemeOrange;
                break;
            case PURPLE:
                theme = R.style.AppThemePurple;
                break;
            case BLUE:
                theme = R.style.AppThemeBlue;
                break;
            case GREY:
                theme = R.style.AppThemeGrey;
                break;


        }
        return theme;

    }
}
