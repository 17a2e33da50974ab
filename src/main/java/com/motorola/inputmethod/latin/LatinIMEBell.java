/*
 * Bell variant of the IME: after the base start-input handling, starts the mode with true.
 */
package com.motorola.inputmethod.latin;

import android.view.inputmethod.EditorInfo;

public class LatinIMEBell extends LatinIME {
    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
      super.onStartInput(attribute, restarting);
      startMode(true, attribute, restarting);
    }
}
