/*
 * Extends KeyboardView by copying the current keyboard's keys into mKeys whenever a keyboard is
 * set, so the methods here can address keys by index. getKeyIndices combines the keyboard's
 * nearest-key list with hit testing. abortKeyup feeds a synthetic cancel through KeyboardView's
 * own touch handling to drop the current press.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.List;

/**
 * The keyboard view base of LatinKeyboardView: android's KeyboardView plus the keys as an array,
 * a key lookup by position, and ways to drop or reset the current press.
 */
public class KeyboardBaseView extends KeyboardView {
    /** The current keyboard's keys, refreshed in setKeyboard. */
    protected Keyboard.Key[] mKeys;

    public KeyboardBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        super.setKeyboard(keyboard);
        List<Keyboard.Key> keys = keyboard.getKeys();
        // The array keeps the list's order, so indices from getNearestKeys and invalidateKey refer
        // to the same keys.
        mKeys = keys.toArray(new Keyboard.Key[keys.size()]);
    }

    /**
     * Returns the index of the key under (x, y), or -1 when there is none, and fills allKeys
     * (when not null) with the codes of the keys near that point.
     */
    public int getKeyIndices(int x, int y, int[] allKeys) {
        int primaryIndex = -1;
        // The first nearest key whose bounds contain the point becomes the result, and allKeys is
        // filled in the same order with each key's first code, up to its length.
        int[] nearestKeyIndices = getKeyboard().getNearestKeys(x, y);
        for (int i = 0; i < nearestKeyIndices.length; i++) {
            Keyboard.Key key = mKeys[nearestKeyIndices[i]];
            if (primaryIndex == -1 && key.isInside(x, y)) {
                primaryIndex = nearestKeyIndices[i];
            }
            if (allKeys != null && i < allKeys.length) {
                allKeys[i] = key.codes[0];
            }
        }
        return primaryIndex;
    }

    /** Cancels the current press, so its release sends no key to the listener. */
    public void abortKeyup() {
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        // Calling super directly means an onTouchEvent override in a subclass never sees this
        // cancel.
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    public void invalidateUnpressedKey(int index, boolean pressed) {
        // Sets the key's pressed flag and redraws only that key; index must lie within mKeys.
        mKeys[index].pressed = pressed;
        invalidateKey(index);
    }

    /** Resets the press state: the key held down is released without being sent. */
    public void onResetKeyboard() {
        abortKeyup();
    }
}
