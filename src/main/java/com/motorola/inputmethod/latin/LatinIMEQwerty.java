/*
 * QWERTY variant of the IME: starting input and starting the input view both call startMode with
 * false, the latter skipping the superclass call.
 */
package com.motorola.inputmethod.latin;

import android.view.inputmethod.EditorInfo;

public class LatinIMEQwerty extends LatinIME {
    @Override public void onStartInputView(EditorInfo attribute, boolean restarting) {
        startMode(false, attribute, restarting);
    }

    @Override public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        startMode(false, attribute, restarting);
    }
   }
