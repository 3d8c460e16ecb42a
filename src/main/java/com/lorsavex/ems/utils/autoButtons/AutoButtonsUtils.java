package com.lorsavex.ems.utils.autoButtons;

/**
 * Limits of the potency auto-repeat (long press on + or -): true when the next step reaches the
 * limit, so the repeat stops after it. A held + goes no higher than 60, the level above which
 * the grid starts no repeat.
 */
public class AutoButtonsUtils {

    public static final int MAX_AUTO_POTENCY = 60;

    public static boolean checkPlusPotencyValue(int potency) {
        // For example, 59 gives true, so the step to 60 is the last.
        return potency + 1 >= MAX_AUTO_POTENCY;
    }

    public static boolean checkMinusPotencyValue(int potency) {
        // For example, 1 gives true, so the step to 0 is the last.
        return potency - 1 <= 0;
    }
}
