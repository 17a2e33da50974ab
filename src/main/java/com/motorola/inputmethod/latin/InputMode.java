/*
 * Static, process-wide keyboard state: the active keyboard id, the non-symbol keyboard to return
 * to, and independent boolean flags. setInputKeyboard is the only method that changes the active
 * keyboard. When moving from a non-symbol keyboard into a symbol one, it records the previous
 * keyboard so leaving symbols can go back there. Symbol keyboards are the contiguous id range
 * SYM_CH through SYM_URL, so the order of those constants matters. getHighlightStateKey maps the
 * active keyboard to the key code to highlight.
 */
package com.motorola.inputmethod.latin;

/***
 * Keeps the current and return keyboard of the IME together with a few global state flags
 * read by the other components.
 */

public class InputMode {
    /**
     * Both start as QWERTY, so getReturnKeyboard has a value before any symbol keyboard has been
     * entered.
     */
    private static int mKeyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY;
    private static int mKeyboardReturn = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY;
    private static boolean mSwitchLater = false;
    private static boolean mSymbolShifted = false;
    private static boolean mBellItapFlag = false;
    /**
     * Only setCandybar writes this, and only to true, so once set it stays set for the life of the
     * process.
     */
    private static boolean mIsCandybar = false;

    public static void enableSwitchFlag() {
        mSwitchLater = true;
    }

    public static void disableSwitchFlag() {
        mSwitchLater = false;
    }

    public static boolean isSwitchLater() {
        return mSwitchLater;
    }

    public static boolean isSymbolShifted() {
        return mSymbolShifted;
    }

    public static void setSymbolShift() {
        mSymbolShifted = true;
    }

    public static void disableSymbolShift() {
        mSymbolShifted = false;
    }

    public static void enableBellItap() {
        mBellItapFlag = true;
    }

    public static void disableBellItap() {
        mBellItapFlag = false;
    }

    public static boolean isBellItap() {
        return mBellItapFlag;
    }

    public static void setCandybar() {
        mIsCandybar = true;
    }

    public static boolean isCandybar() {
        return mIsCandybar;
    }

    /**
     * An id outside the valid range returns false and changes nothing. E.g. going from a
     * non-symbol keyboard to SYM_CH saves that keyboard; a later move from SYM_CH to SYM_URL keeps
     * it, since both are symbol keyboards.
     */
    public static boolean setInputKeyboard(int keyboard) {
        if (!isValidKeyboard(keyboard))
            return false;
        // remember the keyboard to return to when entering a symbol keyboard
        if (isSymbolKeyboard(keyboard) && !isSymbolKeyboard(mKeyboard))
        {
            setReturnKeyboard(mKeyboard);
        }
        mKeyboard = keyboard;
        return true;
    }

    public static boolean isSymbolKeyboard(int keyboard)
    {
        // Both bounds are inclusive.
        return (keyboard >= LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH && keyboard <= LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_URL);
    }

    public static boolean isValidKeyboard(int keyboard)
    {
        // Accepts ids from LATIN_KEYBOARD_INVALID up to, but not including, LATIN_KEYBOARD_MAX.
        return (keyboard >= LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_INVALID && keyboard < LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_MAX);
    }

    public static int getInputKeyboard() {
        return mKeyboard;
    }

    /**
     * Rejects symbol ids, so the return keyboard is never a symbol keyboard.
     */
    private static boolean setReturnKeyboard(int keyboard)
    {
        if (isValidKeyboard(keyboard) && !isSymbolKeyboard(keyboard))
        {
            mKeyboardReturn = keyboard;
            return true;
        }
        return false;
    }

    public static int getReturnKeyboard() {
        return mKeyboardReturn;
    }

    /**
     * Lock state kept apart from mSymbolShifted; the two are set independently.
     */
    private static boolean mSymbolLocked = false;

    public static void setLockStatus(boolean lock) {
        mSymbolLocked = lock;
    }

    public static boolean getLockStatus() {
        return mSymbolLocked;
    }

    public static boolean isItapMode() {
        if (getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP)
            return true;

        return false;
    }

    /** Return the state key which is associated with the current keyboard mode.
      * @return State key code
    */
    public static int getHighlightStateKey()
    {
        // Any keyboard without a case, such as QWERTY or the phone keyboards, yields INVALID.
        // Shifted symbol variants share their base key code, so the same key stays highlighted
        // when shifted.
        int keyCode = LatinKeyboard.KEYCODE.INVALID;
        int keyboard = getInputKeyboard();
        switch (keyboard)
        {
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH:
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH_SHIFT:
            keyCode = LatinKeyboard.KEYCODE.CN_SYMBOL;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN:
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN_SHIFT:
            keyCode = LatinKeyboard.KEYCODE.EN_SYMBOL;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EMOTION:
            keyCode = LatinKeyboard.KEYCODE.SYM_EMOTION;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_URL:
            keyCode = LatinKeyboard.KEYCODE.URL;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP:
            keyCode = LatinKeyboard.KEYCODE.ITAP;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP:
            keyCode = LatinKeyboard.KEYCODE.TAP;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER:
            keyCode = LatinKeyboard.KEYCODE.NUMBER;
            break;
        case LatinKeyboard.KEYBOARD.PINYIN_KEYBOARD_BELL:
            keyCode = LatinKeyboard.KEYCODE.CN_BELL;
            break;
        default:
            break;
        }
        return keyCode;
    }
}
