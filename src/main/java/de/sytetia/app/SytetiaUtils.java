/*
 * Two static helpers used by MainActivity's setup logic. One reports whether the app's keyboard
 * service is among the enabled input methods. The other is a one-shot first-start flag kept in
 * SytetiaIconHelper's preferences file.
 */
package de.sytetia.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import de.sytetia.app.keyboard.SytetiaIconHelper;
import de.sytetia.app.keyboard.SytetiaKeyboard;

import java.util.List;

public class SytetiaUtils {

    private static final String FIRST_START = "first_start";

    /**
     * Compares each enabled input method's component with the SytetiaKeyboard service; returns
     * false when the input method service is unavailable or no entry matches.
     */
    public static boolean isKeyboardEnabled(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            List<InputMethodInfo> inputMethods = imm.getEnabledInputMethodList();
            ComponentName cn = new ComponentName(context, SytetiaKeyboard.class);

            for (InputMethodInfo inputMethod : inputMethods) {
                if (inputMethod.getComponent().equals(cn)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads and clears in one call: the flag defaults to true and is written as false on the first
     * read, so only the first call ever returns true. With apply the write is asynchronous, but
     * later reads in the same process already see false, so each caller consumes the flag.
     */
    public static boolean isFirstStart(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SytetiaIconHelper.PREFS_NAME, Context.MODE_PRIVATE);
        boolean isFirstStart = sharedPreferences.getBoolean(FIRST_START, true);
        if (isFirstStart) {
            sharedPreferences.edit().putBoolean(FIRST_START, false).apply();
        }
        return isFirstStart;
    }
}
