package com.motorola.inputmethod.latin;

/***
 * Keeps the current and return keyboard of the IME together with a few global state flags
 * read by the other components.
 */

public class InputMode {
    /**
     * All state is static and shared by every user in the process; current and return keyboards
     * both start at 6.
     */
    private static int mKeyboard = 6;
    private static int mKeyboardReturn = 6;
    private static boolean mSwitchLater = false;
    private static boolean mSymbolShifted = false;
    private static boolean mBellItapFlag = false;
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
     * Ids outside -1..13 are rejected with no change. Entering 0..5 from a non-symbol keyboard
     * records the prior keyboard as the return target. Moving between symbol keyboards keeps it.
     * Example: 6 to 2 sets return 6; 2 to 3 leaves it 6.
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
        return (keyboard >= 0 && keyboard <= 5);
    }

    public static boolean isValidKeyboard(int keyboard)
    {
        return (keyboard >= -1 && keyboard < 14);
    }

    public static int getInputKeyboard() {
        return mKeyboard;
    }

    private static boolean setReturnKeyboard(int keyboard)
    {
        // The return keyboard therefore never holds a symbol id.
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

    private static boolean mSymbolLocked = false;

    public static void setLockStatus(boolean lock) {
        mSymbolLocked = lock;
    }

    public static boolean getLockStatus() {
        return mSymbolLocked;
    }

    public static boolean isItapMode() {
        if (getInputKeyboard() == 7)
            return true;

        return false;
    }

    /** Return the state key which is associated with the current keyboard mode.
      * @return State key code
    */
    public static int getHighlightStateKey()
    {
        // -65535 is returned for ids with no state key: -1, 6, 10, 11 and 13.
        int keyCode = -65535;
        int keyboard = getInputKeyboard();
        switch (keyboard)
        {
        case 0:
        case 1:
            keyCode = -2002;
            break;
        case 2:
        case 3:
            keyCode = -2003;
            break;
        case 4:
            keyCode = -2005;
            break;
        case 5:
            keyCode = -2004;
            break;
        case 7:
            keyCode = -32;
            break;
        case 8:
            keyCode = -33;
            break;
        case 9:
            keyCode = -34;
            break;
        case 12:
            keyCode = -31;
            break;
        default:
            break;
        }
        return keyCode;
    }
}
