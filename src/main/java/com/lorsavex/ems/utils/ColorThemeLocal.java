/*
 * Resolves the stored color theme into color values and maps between theme style IDs and indices,
 * reading the theme from the PreferencesManagerLocal singleton rather than PreferencesManager.
 * Each getter reads the saved value, switches over the five AppTheme styles and loads the matching
 * color through ContextCompat, with orange as the fallback. getColors, getColorFromTheme and
 * getThemeFromColor convert between indices 0 to 4 and style IDs, and rgb parses a hex string into
 * an opaque color.
 */
package com.lorsavex.ems.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.Color;

import java.util.ArrayList;

public class ColorThemeLocal {

    /**
     * Static and overwritten by every getter just before it is read; it holds the most recently
     * fetched local preferences instance.
     */
    private static PreferencesManagerLocal pref;

    /**
     * Indices 0 to 4, in the same order getColors adds the themes.
     */
    public static final int GREEN = 0;
    public static final int ORANGE = 1;
    public static final int PURPLE = 2;
    public static final int BLUE = 3;
    public static final int GREY = 4;


    /**
     * Returns a color int resolved from resources; the getters below follow the same steps with a
     * different color family.
     */
    public static int getPrimaryColor(Context context) {
        pref = PreferencesManagerLocal.getInstance(context);
        int pColor = 0;
        // Only values equal to one of the five AppTheme style IDs select a specific color.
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
            // Any unknown or unset theme value falls back to the orange color, while
            // getColorFromTheme maps such a value to GREEN.
            default:
                pColor = ContextCompat.getColor(context, R.color.orangePrimary);
                break;
        }
        return pColor;
    }


    /**
     * Dark primary shade for the stored theme, orange dark when nothing matches.
     */
    public static int getPrimaryDarkColor(Context context) {
        pref = PreferencesManagerLocal.getInstance(context);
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
        pref = PreferencesManagerLocal.getInstance(context);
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
     * Light background shade, resolved with the same switch and fallback.
     */
    public static int getLightBackgroundColor(Context context) {
        pref = PreferencesManagerLocal.getInstance(context);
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
        pref = PreferencesManagerLocal.getInstance(context);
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
     * Returns a new list on each call; entry i carries index i, the matching style ID and a
     * primary color resource ID that still has to be resolved with ContextCompat.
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
     * Strips '#', parses base 16 and keeps only the red, green and blue bytes; for example
     * "#3366CC" gives 0x3366CC, so red 51, green 102 and blue 204, returned fully opaque.
     */
    public static int rgb(String hex) {
        // Using Long.parseLong lets an eight-digit value such as 0x80FFFFFF parse without overflow
        // before the cast trims it to an int.
        int color = (int) Long.parseLong(hex.replace("#", ""), 16);
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = (color >> 0) & 0xFF;
        return android.graphics.Color.rgb(r, g, b);
    }

    /**
     * Style ID to index; any other value returns GREEN.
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
        // The switch has no default, so an index outside 0 to 4 keeps this green style.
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
