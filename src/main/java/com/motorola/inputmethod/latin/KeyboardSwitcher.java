/*
 * Turns a keyboard id into a displayed keyboard. It records the id in InputMode, maps it to an XML
 * layout, takes that keyboard from the shared SkbPool and hands it to the input view, then
 * configures it for the current editor. setInputView must be called before setKeyboard, because
 * setKeyboard and setImeOptions both use mInputView. The editor's input type picks the email, URL
 * or normal toggle-key variant. The active id decides shift lock, pause/wait strings and the
 * candybar icon.
 */
package com.motorola.inputmethod.latin;

import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import java.util.List;

public class KeyboardSwitcher {

    /**
     * MODE_TEXT is an alias for MODE_TEXT_ALPHA, and MODE_SYMBOLS has the same value 2 as
     * MODE_TEXT_COUNT.
     */
    public static final int MODE_TEXT_QWERTY = 0;
    public static final int MODE_TEXT_ALPHA = 1;
    public static final int MODE_TEXT_COUNT = 2;
    public static final int MODE_SYMBOLS = 2;
    public static final int MODE_PHONE = 3;
    public static final int MODE_URL = 4;
    public static final int MODE_EMAIL = 5;
    public static final int MODE_IM = 6;
    public static final int MODE_TEXT = MODE_TEXT_ALPHA;

    LatinKeyboardView mInputView = null;

    LatinIME mContext;

    List<Keyboard> mKeyboards;

    KeyboardSwitcher(LatinIME context) {
        mContext = context;
    }

    void setInputView(LatinKeyboardView inputView) {
        mInputView = inputView;
    }

    /**
     * Reads InputMode, so during setKeyboard it already reflects the id just stored.
     */
    boolean isAlphabetMode() {
    		int keyboard = InputMode.getInputKeyboard();
        return (keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP ||
                keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP ||
                keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY);
    }

    public boolean setKeyboard(int keyboard) {
        // InputMode is updated before the layout lookup, so the mode checks later in this call see
        // the new id. A valid id with no case below returns false with InputMode already holding
        // it.
        if (InputMode.isValidKeyboard(keyboard))
            InputMode.setInputKeyboard(keyboard);
        else
            return false;

        int mode = LatinKeyboard.RESID.INVALID_RES_ID;
        switch (keyboard)
        {
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH:
            mode = R.xml.kbd_ch_symbols;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH_SHIFT:
            mode = R.xml.kbd_ch_symbols_shift;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN:
            mode = R.xml.kbd_symbols;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN_SHIFT:
            mode = R.xml.kbd_symbols_shift;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EMOTION:
            mode = R.xml.popup_smileys;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_URL:
            mode = R.xml.url;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY:
            mode = R.xml.kbd_qwerty;
            break;
        // ITAP and TAP share the bell layout; they differ only in the id kept by InputMode.
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP:
            // fall through
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP:
            mode = R.xml.bell;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER:
            mode = R.xml.number;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE:
            mode = R.xml.kbd_phone;
            break;
        case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE_SYMBOL:
            mode = R.xml.kbd_phone_symbols;
            break;
        default:
            return false;
        }

        // Keyboards are obtained from the shared pool
        SkbPool skbPool = SkbPool.getInstance();
        LatinKeyboard kbd = skbPool.getSoftKeyboard(mContext, mode);
        
        mInputView.setKeyboard(kbd);
        // Shift lock is enabled only for alphabet keyboards. setImeOptions then clears shift and
        // caps lock, so every switch starts unshifted.
        if (isAlphabetMode()) {
            kbd.enableShiftLock();
        }
    		setImeOptions();
        return true;
    }
    
    /**
     * Resets the shift state of the current keyboard and applies the options
     * of the current editor to it.
     */
    private void setImeOptions() {
    	  
        // Works on whatever keyboard the view holds now; if none, all options are skipped.
        LatinKeyboard kbd = (LatinKeyboard) mInputView.getKeyboard();
        if (kbd == null)
            return;

        // reset shift and caps lock
        kbd.setShiftLocked(false);
        kbd.setShifted(false);
        
        EditorInfo currentEI = mContext.getCurrentInputEditorInfo();
        Resources res = mContext.getResources();
        
        // apply the editor's IME options
        if (currentEI != null) {
        	// IME options are applied only when an editor is attached.
        	kbd.setImeOptions(res, currentEI.imeOptions);
        }
        
        // toggle key options: 1 for email fields, 2 for URL fields, 0 otherwise
        if (isEmailMode()) {
            kbd.setToggleKeyOptions(res, LatinKeyboard.IMESPACE.EMAIL);
        }
        else if (isUrlMode()) {
            kbd.setToggleKeyOptions(res, LatinKeyboard.IMESPACE.URL);
        }
        else {
            kbd.setToggleKeyOptions(res, LatinKeyboard.IMESPACE.NORMAL);
        }
        
        if (isPhoneSymbolsMode()) {
            // replace wild card characters with pause and wait
            kbd.updatePauseWaitStrings(res);
        }
        
        if (InputMode.isCandybar()) {
        		kbd.setCandybarIcon(res);
        }

    }

    private boolean isEmailMode() {

        EditorInfo attr = mContext.getCurrentInputEditorInfo();

        if (attr == null) {
            return false;
        } else {

            // E.g. TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_EMAIL_ADDRESS (0x21) splits into class
            // 0x1 and variation 0x20, so the result is true.
            final int variation = attr.inputType & InputType.TYPE_MASK_VARIATION;
            final int inputType = attr.inputType & InputType.TYPE_MASK_CLASS;

            return inputType == InputType.TYPE_CLASS_TEXT &&
                (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
        }

    }
   
    private boolean isPhoneSymbolsMode() {
    	    return InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE_SYMBOL;
    }

    private boolean isUrlMode() {

        EditorInfo attr = mContext.getCurrentInputEditorInfo();

        if (attr == null) {
            return false;
        } else {

            final int variation = attr.inputType & InputType.TYPE_MASK_VARIATION;
            final int inputType = attr.inputType & InputType.TYPE_MASK_CLASS;

            // Only the URI variation counts; with no editor the result is false and normal toggle
            // options apply.
            return inputType == InputType.TYPE_CLASS_TEXT &&
                (variation == InputType.TYPE_TEXT_VARIATION_URI);
        }
    }
      
}
