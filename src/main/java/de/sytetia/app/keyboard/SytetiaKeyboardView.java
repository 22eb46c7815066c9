/*
 * Holds an empty createView hook taking the keyboard service.
 */
package de.sytetia.app.keyboard;

import androidx.annotation.NonNull;

public class SytetiaKeyboardView {

    public void createView(@NonNull SytetiaKeyboard context) {
    }
}
