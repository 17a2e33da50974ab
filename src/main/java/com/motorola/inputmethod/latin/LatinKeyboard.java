/*
 * Keyboard model for an Android input method. It lets the framework Keyboard parse an XML layout,
 * builds each key as a LatinKey, and records the special keys in fields as they are created. The
 * constructor then moves every key by the configured margins and grows the reported size to match,
 * and touches inside the space key go straight to it. Callers restyle the recorded keys per editor
 * type with setToggleKeyOptions and setImeOptions, and drive the shift and symbol-lock states,
 * which show up as key icons, on flags and upper- or lower-case letter labels.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.Xml;
import android.view.inputmethod.EditorInfo;

import java.util.ArrayList;
import java.util.List;

public class LatinKeyboard extends Keyboard {
    /**
     * Index values accepted by setToggleKeyOptions; any value other than EMAIL or URL is styled
     * like NORMAL.
     */
    public class IMESPACE {
        public static final int NORMAL = 0;
        public static final int EMAIL = 1;
        public static final int URL = 2;
    }

    /**
     * Keyboard layout identifiers; isFunctionKey compares the current InputMode keyboard against
     * LATIN_KEYBOARD_QWERTY.
     */
    public class KEYBOARD {
        public static final int LATIN_KEYBOARD_MAX = 14;
        public static final int LATIN_KEYBOARD_INVALID = -1;
        public static final int LATIN_KEYBOARD_SYM_CH = 0;
        public static final int LATIN_KEYBOARD_SYM_CH_SHIFT = 1;
        public static final int LATIN_KEYBOARD_SYM_EN = 2;
        public static final int LATIN_KEYBOARD_SYM_EN_SHIFT = 3;
        public static final int LATIN_KEYBOARD_SYM_EMOTION = 4;
        public static final int LATIN_KEYBOARD_SYM_URL = 5;
        public static final int LATIN_KEYBOARD_QWERTY = 6;
        public static final int LATIN_KEYBOARD_BELL_ITAP = 7;
        public static final int LATIN_KEYBOARD_BELL_TAP = 8;
        public static final int LATIN_KEYBOARD_BELL_NUMBER = 9;
        public static final int LATIN_KEYBOARD_PHONE = 10;
        public static final int LATIN_KEYBOARD_PHONE_SYMBOL = 11;
        public static final int PINYIN_KEYBOARD_BELL = 12;
        public static final int PINYIN_KEYBOARD_QWERTY = 13;
    }

    /**
     * Key codes: negative values are function codes, and positive values are character codes.
     * PAUSE and WAIT share the codes of ',' and ';', so createKeyFromXml tells them apart from
     * ordinary punctuation by label length. ALT shares -1 with SHIFT, so a switch can name only
     * one of them.
     */
    public class KEYCODE {
        public static final int INVALID = -65535;

        public static final int TAB = 9;
        public static final int ENTER = 10;
        public static final int SHIFT = -1;
        public static final int DELETE = -5;
        public static final int SPACE = 32;
        public static final int PAUSE = 44;
        public static final int WAIT = 59;
        public static final int EMOTION = -199;
        public static final int EMOTION_TABLET = -1199;

        public static final int ALT = -1;
        public static final int SYMBOL = -2;
        public static final int NUMBER = -34;
        public static final int TAP = -33;
        public static final int ITAP = -32;
        public static final int CN_BELL = -31;
        public static final int RETURN = -280;
        public static final int CENTER = -100;
        public static final int SWITCH = -102;
        public static final int CN_BELL_LONG_PRESS = -111;
        public static final int SHIFT_LONG_PRESS = -112;
        public static final int SWITCH_LONG_PRESS = -113;
        public static final int CN_SYMBOL = -2002;
        public static final int EN_SYMBOL = -2003;
        public static final int URL = -2004;
        public static final int SYM_EMOTION = -2005;
        public static final int COMMA = -2009;
        public static final int SYMBOL_RETURN = -270;
        public static final int EN = -290;
        public static final int LOCK = -2001;
    }

    public class RESID {
        public static final int INVALID_RES_ID = -1;
    }

    /**
     * Key references filled in by createKeyFromXml while the superclass constructor parses the
     * layout. They have no initializers, so nothing overwrites them after super() returns; a field
     * stays null when the layout has no matching key.
     */
    private Key mLeftShiftKey;
    private Key mRightShiftKey;
    private Key mSpaceKey;
    private Key mQuestionKey;
    private Key mEnterKey;
    private Key mCommaKey;
    private Key mCommaToggleKey;
    private Key mEmotionKey;
    private Key mSwitchKey;
    private Key mPauseKey;
    private Key mWaitKey;
    private Key mSingleQuotationKey;
    private Key mSymbolLockKey;
    private Drawable mShiftLockIcon;
    private Drawable mShiftLockPreviewIcon;
    private Drawable mOldShiftIcon;
    private Drawable mSymbolUnlockIcon;
    private Drawable mSymbolLockIcon;
    private Drawable mSymUnlockPreviewIcon;
    private Drawable mSymLockPreviewIcon;

    /** Array containing list of keys that have a manual temporary symbol code */
    private List<Key> mHintableKeys;
    /** Array containing list of text keys to make shifting easier */
    private List<Key> mTextKeys;

    private int mTotalWidth;
    private int mTotalHeight;
    private int mMarginLeft;
    private int mMarginTop;
    private int mMarginRight;
    private int mMarginBottom;

    /**
     * One of SHIFT_OFF, SHIFT_ON or SHIFT_LOCKED; consulted only when at least one shift key was
     * found, otherwise the framework's own shift state is used.
     */
    private int mShiftState = SHIFT_OFF;
    private int mXmlResId = 0;

    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_ON = 1;
    private static final int SHIFT_LOCKED = 2;

    /**
     * Reused as the return value of getNearestKeys for touches on the space key; it holds -1 when
     * the layout has no space key.
     */
    private final int[] mSpaceKeyIndexArray;

    /**
     * Indexed by a lowercase letter minus 'a'. Each row starts with the letter itself, followed by
     * the keys listed beside it in the row comments. Rows hold two to five codes, so an array
     * filled from this table needs room for five.
     */
    private static final int[][] NeighborArray =
    {
        {97, 113, 119, 115, 122},             // a - q w s z
        {98, 118, 104, 110},                  // b - v h n
        {99, 120, 102, 118},                  // c - x f v
        {100, 115, 102},                      // d - s f
        {101, 119, 114},                      // e - w r
        {102, 100, 103},                      // f - d g
        {103, 102, 104},                      // g - f h
        {104, 103, 106},                      // h - g j
        {105, 117, 111},                      // i - u o
        {106, 104, 107},                      // j - h k
        {107, 106, 108},                      // k - j l
        {108, 107},                           // l - k
        {109, 110},                           // m - n
        {110, 98, 109},                       // n - b m
        {111, 105, 112},                      // o - i p
        {112, 111},                           // p - o
        {113, 119, 97},                       // q - w a
        {114, 101, 116, 100, 102},            // r - e t d f
        {115, 97, 100},                       // s - a d
        {116, 114, 121},                      // t - r y
        {117, 121, 105},                      // u - y i
        {118, 99, 98},                        // v - c b
        {119, 113, 101},                      // w - q e
        {120, 122, 99},                       // x - z c
        {121, 116, 117},                      // y - t u
        {122, 115, 120}                       // z - s x
    };

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        this(context, xmlLayoutResId, 0);
    }

    /**
     * super() parses the XML and calls createKeyFromXml once per key before the rest of this body
     * runs. The special-key fields are therefore already set here, but field initializers such as
     * mShiftState run only after super() returns.
     */
    public LatinKeyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);

        Resources r = context.getResources();

        int spaceKeyIndex = -1;
        // Find out indices for the special keys
        final List<Key> keys = getKeys();
        // If several keys carry the space code, the last one wins, just as mSpaceKey does in
        // createKeyFromXml.
        for (int i = 0, size = keys.size(); i < size; i++) {
            Key k = keys.get(i);

            switch (k.codes[0]) {
                case KEYCODE.SPACE:
                    spaceKeyIndex = i;
                    break;
            }
        }
        mSpaceKeyIndexArray = new int[] { spaceKeyIndex };

        mShiftLockIcon = r.getDrawable(R.drawable.sym_keyboard_shift_locked);
        mOldShiftIcon = r.getDrawable(R.drawable.sym_keyboard_shift);
        mShiftLockPreviewIcon = r.getDrawable(R.drawable.sym_keyboard_feedback_shift_locked);
        // Only the preview icon gets bounds here, so it can be drawn at its intrinsic size when
        // shown as key feedback.
        if (mShiftLockPreviewIcon != null) mShiftLockPreviewIcon.setBounds(0, 0, 
                mShiftLockPreviewIcon.getIntrinsicWidth(), mShiftLockPreviewIcon.getIntrinsicHeight());
        mSymbolUnlockIcon = r.getDrawable(R.drawable.moto_unlock_icon);
        mSymbolLockIcon = r.getDrawable(R.drawable.moto_lock_icon);
        mSymUnlockPreviewIcon = r.getDrawable(R.drawable.moto_unlock_icon_blk);
        mSymLockPreviewIcon = r.getDrawable(R.drawable.moto_lock_icon_blk);
        
        mXmlResId = xmlLayoutResId;
        
        mMarginLeft = (int) r.getDimension(R.dimen.keyboard_left_margin);
        mMarginTop = (int) r.getDimension(R.dimen.keyboard_top_margin);
        mMarginRight = (int) r.getDimension(R.dimen.keyboard_right_margin);
        mMarginBottom = (int) r.getDimension(R.dimen.keyboard_bottom_margin);
        
        // super.getMinWidth() and super.getHeight() are called explicitly because the overrides
        // below return mTotalWidth and mTotalHeight, which are still 0 at this point. For example,
        // a 480-pixel layout with 4-pixel left and right margins reports 488.
        mTotalWidth = super.getMinWidth() + mMarginLeft + mMarginRight;
        mTotalHeight = super.getHeight() + mMarginTop + mMarginBottom;
        
        // Must run after the margins are read, because it adds mMarginLeft and mMarginTop to every
        // key position.
        adjustKeyPositionBasedOnMargins();
    }

    /**
     * Fills the supplied array with the neighbor key codes of a given key code,
     * the given code itself first.
     */
    public static void getNeighborKey(int code, int[] neighborKey) {
        // Works only for letters that map into the table. An uppercase letter is lowered to find
        // its row, and any other letter falls outside the 0..25 range and leaves the array
        // untouched. Entries beyond the row length are never cleared, so stale codes from an
        // earlier call can remain.
        if (Character.isLetter(code)) {
            int index = Character.toLowerCase(code) - 'a';
            if (index >= 0 && index < NeighborArray.length) {
                final int[] temp = NeighborArray[index];
                for (int i = 0; i < temp.length; i++) {
                    neighborKey[i] = temp[i];
                }
                // The first table entry is the lowercase letter, so it is replaced by the original
                // code to keep the case. For example, 'R' reads row 17, {r, e, t, d, f}, and ends
                // up as {R, e, t, d, f}.
                neighborKey[0] = code;
            }
        }
    }

    /**
     * Check if the code is a function key
     */
    public static boolean isFunctionKey(int code) {
        // Codes not listed here, including letters, SPACE and SHIFT, are not function keys.
        boolean flg = false;
        switch (code) {
            case KEYCODE.TAB:
            case KEYCODE.EMOTION:
            case KEYCODE.DELETE:
            case KEYCODE.ENTER:
            case KEYCODE.SWITCH:
            case KEYCODE.CN_BELL:
            case KEYCODE.ITAP:
            case KEYCODE.TAP:
            case KEYCODE.NUMBER:
            case KEYCODE.RETURN:
            case KEYCODE.SYMBOL_RETURN:
            case KEYCODE.EN:
            case KEYCODE.SYMBOL:
            case KEYCODE.CN_SYMBOL:
            case KEYCODE.EN_SYMBOL:
            case KEYCODE.URL:
                flg = true;
                break;
            case KEYCODE.COMMA:
                // COMMA counts as a function key only while the current input keyboard is the
                // QWERTY layout; on every other layout it is treated as ordinary input.
                if (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY)
                  flg = true;
                break;
            default:
                break;
        }
        return flg;
    }

    public int getXmlResId() {
        return mXmlResId;
    }
    
    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y,
            XmlResourceParser parser) {
        // Every key is built as a LatinKey, so the casts to LatinKey elsewhere in this class hold
        // for keys recorded here.
        LatinKey key = new LatinKey(res, parent, x, y, parser);

        switch (key.codes[0]) {
            case KEYCODE.SHIFT:
                // Special case for the shift keys which have a lock state
                if (mLeftShiftKey == null) {
                    mLeftShiftKey = key;
                } else if (mRightShiftKey == null) {
                    mRightShiftKey = key;
                }
                break;
            case KEYCODE.SPACE:
                mSpaceKey = key;
                break;
            case KEYCODE.ENTER:
                mEnterKey = key;
                break;
            case KEYCODE.PAUSE:
                // A multi-character label marks a dialer pause key. Otherwise a single comma key
                // that carries an alternate symbol code is remembered, so setToggleKeyOptions can
                // relabel it.
                if (key.label != null && key.label.length() > 1) {
                    mPauseKey = key;
                } else if (key.mManualTemporarySymbolCode != 0) {
                    // Record the comma key
                    mCommaKey = key;
                }
                break;
            case KEYCODE.EMOTION_TABLET:
                mEmotionKey = key;
                break;
            case KEYCODE.COMMA:
                mCommaToggleKey = key;
                break;
            case KEYCODE.SWITCH:
                mSwitchKey = key;
                break;
            case KEYCODE.LOCK:
                mSymbolLockKey = key;
                break;
            case KEYCODE.WAIT:
                if (key.label != null && key.label.length() > 1) {
                    mWaitKey = key;
                }
                break;
            // 39 is the code of the apostrophe character.
            case 39:
                // Record the single quotation key
                if (key.mManualTemporarySymbolCode != 0)
                    mSingleQuotationKey = key;
                break;
            case '?':
                // Record the question key
                if (key.mManualTemporarySymbolCode != 0)
                    mQuestionKey = key;
                break;
        }

        // Lazily created because this runs inside the superclass constructor, before any field
        // initializer could have created the lists.
        if (mTextKeys == null) {
            mTextKeys = new ArrayList<Key>();
        }
        
        if (mHintableKeys == null) {
            mHintableKeys = new ArrayList<Key>();
        }

        // Add all alphabetic keys to the mTexts keys so that shifting is easier
        if (key.codes[0] >= 'a' && key.codes[0] <= 'z') {
            mTextKeys.add(key);
        }
        
        // See if we need to record the hintable key
        if (key.mManualTemporarySymbolCode != 0) {
            mHintableKeys.add(key);
        }

        return key;
    }

    /**
     * Rewrites each letter key's label in place. The label must be non-null text, because
     * toString() is called on it.
     */
    private void setTextKeysShifted(boolean isShifted) {
        if (isShifted) {
            for (int i = 0; i < mTextKeys.size(); i++) {
                mTextKeys.get(i).label = mTextKeys.get(i).label.toString().toUpperCase();
            }
        } else {
            for (int i = 0; i < mTextKeys.size(); i++) {
                mTextKeys.get(i).label = mTextKeys.get(i).label.toString().toLowerCase();
            }
        }
    }

    /**
     * Set key hint state
     * 
     * @param showHint
     *            true to show hint, otherwise false
     */
    void setKeysHinted(boolean showHint) {
        // For each hintable key, exchanges the primary code with the stored alternate code.
        // showHint selects a branch, but both branches exchange in the same way, so two calls in a
        // row restore the original codes. For example, a key with primary code A and alternate B
        // emits B after one call and A again after a second.
        int code = 0;
        LatinKey key = null;
        for (int i = 0; i < mHintableKeys.size(); i++) {
            key = (LatinKey) mHintableKeys.get(i);

            if (showHint) {
                if ((code = key.mManualTemporarySymbolCode) != 0) {
                    // Update the key temporary symbol character code
                    key.mManualTemporarySymbolCode = key.codes[0];
                    key.codes[0] = code;
                }
            } else {
                if ((code = key.mManualTemporarySymbolCode) != 0) {
                    // Update the key temporary symbol character code
                    key.mManualTemporarySymbolCode = key.codes[0];
                    key.codes[0] = code;
                }
            }
        }
    }
    
    /**
     * Restyles the tracked keys for an editor type given as an IMESPACE value. The enter key's
     * popup and text are cleared here before setImeOptions picks its label or icon.
     */
    void setToggleKeyOptions(Resources res, int index) {
        if (mEnterKey != null) {
            mEnterKey.popupCharacters = null;
            mEnterKey.popupResId = 0;
            mEnterKey.text = null;
        }
        if (mSpaceKey != null) {
            mSpaceKey.label = null;
            mSpaceKey.text = null;
            // Every branch currently installs the same space icons and keeps the space key
            // repeatable.
            switch (index) {
                case IMESPACE.NORMAL:
                default:
                    mSpaceKey.iconPreview = res.getDrawable(R.drawable.moto_space_popup_icon);
                    mSpaceKey.icon = res.getDrawable(R.drawable.moto_space_icon);
                    mSpaceKey.repeatable = true;
                    break;
                case IMESPACE.EMAIL:
                case IMESPACE.URL:
                    mSpaceKey.iconPreview = res.getDrawable(R.drawable.moto_space_popup_icon);
                    mSpaceKey.icon = res.getDrawable(R.drawable.moto_space_icon);
                    mSpaceKey.repeatable = true;
                    break;

            }
        }
        
        if (mCommaToggleKey != null) {
            mCommaToggleKey.popupCharacters = null;
            mCommaToggleKey.popupResId = 0;
            mCommaToggleKey.text = null;
            
            mCommaToggleKey.label = null;
            mCommaToggleKey.iconPreview = null;
            mCommaToggleKey.icon = null; 

            // For URL the toggle key's text is also set, so pressing it commits that whole string.
            // For EMAIL only the label changes, so the key's code is emitted.
            switch (index) {
                case IMESPACE.URL:
                    mCommaToggleKey.label = res.getText(R.string.label_comma_toggle_url);
                    mCommaToggleKey.text = res.getText(R.string.label_comma_toggle_url);
                    break;
                case IMESPACE.EMAIL:
                    mCommaToggleKey.label = res.getText(R.string.label_comma_toggle_email);
                    break;
                case IMESPACE.NORMAL:
                default:
                    mCommaToggleKey.label = res.getText(R.string.label_comma_toggle_normal);
                    mCommaToggleKey.text = null;
                    break;
            }
        }

        if (mCommaKey != null) {
            // default is listed first but still applies only to values without a case of their
            // own, so any value other than EMAIL or URL gives a comma.
            switch (index) {
                default:
                case IMESPACE.NORMAL:
                    mCommaKey.label = ",";
                    mCommaKey.codes[0] = ',';
                    break;
                case IMESPACE.EMAIL:
                case IMESPACE.URL:
                    mCommaKey.label = "-";
                    mCommaKey.codes[0] = '-';
                    break;
            }
        }
        
        if (mSingleQuotationKey != null) {
            switch (index) {
                case IMESPACE.EMAIL:
                    mSingleQuotationKey.label = "_";
                    mSingleQuotationKey.codes[0] = '_';
                    break;
                case IMESPACE.URL:
                    mSingleQuotationKey.label = ":";
                    mSingleQuotationKey.codes[0] = ':';
                    break;
                default:
                    mSingleQuotationKey.label = "'";
                    mSingleQuotationKey.codes[0] = '\'';
                    break;
            }
        }
        
        if (mQuestionKey != null) {
            Drawable hintIcon, manualTemporarySymbolHintIcon;
            LatinKey key = (LatinKey) mQuestionKey;

            // Besides the label and code, this sets the alternate code that setKeysHinted
            // exchanges in. In email fields the key types '@' with '/' as the alternate, in URL
            // fields '/' with '?', and otherwise '?' with '/'.
            switch (index) {
                case IMESPACE.EMAIL:
                    key.label = "@";
                    key.codes[0] = '@';

                    hintIcon = res.getDrawable(R.drawable.sym_keyboard_num_slash_disable);
                    manualTemporarySymbolHintIcon = res.getDrawable(R.drawable.sym_keyboard_num_slash);
                    key.mManualTemporarySymbolCode = '/';
                    break;
                case IMESPACE.URL:
                    key.label = "/";
                    key.codes[0] = '/';

                    hintIcon = res.getDrawable(R.drawable.sym_keyboard_num_questionmark_disable);
                    manualTemporarySymbolHintIcon = res.getDrawable(R.drawable.sym_keyboard_num_questionmark);
                    key.mManualTemporarySymbolCode = '?';
                    break;
                default:
                    key.label = "?";
                    key.codes[0] = '?';

                    hintIcon = res.getDrawable(R.drawable.sym_keyboard_num_slash_disable);
                    manualTemporarySymbolHintIcon = res.getDrawable(R.drawable.sym_keyboard_num_slash);
                    key.mManualTemporarySymbolCode = '/';
                    break;
            }

            // Bounds are set to the intrinsic size so the hint icons can be drawn without further
            // layout.
            if (hintIcon != null)
                hintIcon.setBounds(0, 0, hintIcon.getIntrinsicWidth(), hintIcon.getIntrinsicHeight());
            key.mHintIcon = hintIcon;

            if (manualTemporarySymbolHintIcon != null)
                manualTemporarySymbolHintIcon.setBounds(0, 0,
                        manualTemporarySymbolHintIcon.getIntrinsicWidth(),
                        manualTemporarySymbolHintIcon.getIntrinsicHeight());
            key.mManualTemporarySymbolHintIcon = manualTemporarySymbolHintIcon;
        }
        
        if (mEmotionKey != null) {
            Keyboard.Key key = mEmotionKey;

            // In email and URL fields the key's code becomes 0 and it carries the text ".com".
            // Otherwise its emoticon code is restored and the text is cleared, so the code is
            // emitted again.
            switch (index) {
                case IMESPACE.EMAIL:
                case IMESPACE.URL:
                    key.icon = res.getDrawable(R.drawable.sym_keyboard_dotcom);
                    key.codes[0] = 0;
                    key.text = ".com";
                    break;
                case IMESPACE.NORMAL:
                default:
                    key.icon = res.getDrawable(R.drawable.moto_smiley_icon);
                    key.codes[0] = KEYCODE.EMOTION_TABLET;
                    key.text = null;
                    break;
            }
        }
    }

    /**
     * Gives the switch key the close icons; nothing happens when the layout has no switch key or
     * res is null.
     */
    void setCandybarIcon(Resources res) {
        Keyboard.Key key = mSwitchKey;
        if (key != null && res != null) {
            key.icon = res.getDrawable(R.drawable.ime_close_normal);
            key.iconPreview = res.getDrawable(R.drawable.ime_close_pressed);
        }
    }    

    /**
     * Sets the enter key's label or icon from the editor action in options. Popup and text are
     * cleared first so that no earlier styling is left on the key.
     */
    void setImeOptions(Resources res, int options) {
        Keyboard.Key key = mEnterKey;
        if (key != null) {
            key.popupCharacters = null;
            key.popupResId = 0;
            key.text = null;
            // The mask keeps IME_FLAG_NO_ENTER_ACTION, so when that flag is set the value matches
            // no action case and the plain enter icon is used. For example, IME_ACTION_SEARCH
            // combined with the flag falls to default.
            switch (options & (EditorInfo.IME_MASK_ACTION | EditorInfo.IME_FLAG_NO_ENTER_ACTION)) {
                case EditorInfo.IME_ACTION_GO:
                    key.iconPreview = null;
                    key.icon = null;
                    key.label = res.getText(R.string.label_go_key);
                    break;
                case EditorInfo.IME_ACTION_NEXT:
                    key.iconPreview = null;
                    key.icon = null;
                    key.label = res.getText(R.string.label_next_key);
                    break;
                case EditorInfo.IME_ACTION_DONE:
                    key.iconPreview = null;
                    key.icon = null;
                    key.label = res.getText(R.string.label_done_key);
                    break;
                case EditorInfo.IME_ACTION_SEARCH:
                    key.iconPreview = res.getDrawable(R.drawable.sym_keyboard_feedback_search);
                    key.icon = res.getDrawable(R.drawable.sym_keyboard_search);
                    key.label = null;
                    break;
                case EditorInfo.IME_ACTION_SEND:
                    key.iconPreview = null;
                    key.icon = null;
                    key.label = res.getText(R.string.label_send_key);
                    break;
                default:
                    key.iconPreview = res.getDrawable(R.drawable.moto_enter_icon_blk);
                    key.icon = res.getDrawable(R.drawable.moto_enter_icon);
                    key.label = null;
                    break;
            }
            // Text-labelled cases leave iconPreview null, so bounds are only set when a preview
            // drawable was chosen.
            if (key.iconPreview != null)
            key.iconPreview.setBounds(0, 0,
                    key.iconPreview.getIntrinsicWidth(), key.iconPreview.getIntrinsicHeight());
        }
    }

    /**
     * Pause and wait keys are recorded only when their layout label is longer than one character,
     * so ordinary ',' and ';' keys are never relabeled here.
     */
    public void updatePauseWaitStrings(Resources res) {
        if (mPauseKey != null) {
            mPauseKey.label = res.getString(R.string.label_pause);
        }
        if (mWaitKey != null) {
            mWaitKey.label = res.getString(R.string.label_wait);
        }
    }

    /**
     * The key's on flag holds the lock state, and both the key icon and the preview icon are
     * switched to the matching pair.
     */
    public void setSymbolLocked(boolean isLocked) {
        if (mSymbolLockKey != null) {
            mSymbolLockKey.on = isLocked;
            mSymbolLockKey.icon = isLocked ? mSymbolLockIcon : mSymbolUnlockIcon;
            mSymbolLockKey.iconPreview = isLocked ? mSymLockPreviewIcon : mSymUnlockPreviewIcon;
        }
    }

    /**
     * Reports false when the layout has no symbol-lock key.
     */
    public boolean isSymbolLocked() {
        return mSymbolLockKey != null && mSymbolLockKey.on;
    }


    /**
     * instanceof also rules out a missing key, since it is false for null. After this, releasing a
     * shift key flips its pressed state instead of using the normal release.
     */
    void enableShiftLock() {
        if (mLeftShiftKey instanceof LatinKey) {
            ((LatinKey)mLeftShiftKey).enableShiftLock();
        }
        if (mRightShiftKey instanceof LatinKey) {
            ((LatinKey)mRightShiftKey).enableShiftLock();
        }
    }

    /**
     * Locking turns both shift keys on and sets SHIFT_LOCKED. Unlocking turns them off but keeps
     * the lock icon and sets SHIFT_ON, so isShifted() stays true until setShifted(false). Letter
     * labels are not changed here.
     */
    void setShiftLocked(boolean shiftLocked) {
        if (shiftLocked) {
            if (mLeftShiftKey != null) {
                mLeftShiftKey.on = true;
                mLeftShiftKey.icon = mShiftLockIcon;
            }
            if (mRightShiftKey != null) {
                mRightShiftKey.on = true;
                mRightShiftKey.icon = mShiftLockIcon;
            }
            mShiftState = SHIFT_LOCKED;
        } else {
            if (mLeftShiftKey != null) {
                mLeftShiftKey.on = false;
                mLeftShiftKey.icon = mShiftLockIcon;
            }
            if (mRightShiftKey != null) {
                mRightShiftKey.on = false;
                mRightShiftKey.icon = mShiftLockIcon;
            }
            mShiftState = SHIFT_ON;
        }
    }

    boolean isShiftLocked() {
        return mShiftState == SHIFT_LOCKED;
    }

    @Override
    public boolean setShifted(boolean shiftState) {
        // Without a tracked shift key the framework's own shift handling is used and no labels are
        // rewritten.
        boolean shiftChanged = false;
        if (mLeftShiftKey == null && mRightShiftKey == null) {
            shiftChanged = super.setShifted(shiftState);
        } else {
            // Clearing shift from either ON or LOCKED returns to SHIFT_OFF with the plain icon,
            // and reports a change only if the state was not already off.
            if (!shiftState) {
                shiftChanged = mShiftState != SHIFT_OFF;
                mShiftState = SHIFT_OFF;
                
                if (mLeftShiftKey != null) {
                    mLeftShiftKey.on = false;
                    mLeftShiftKey.icon = mOldShiftIcon;
                }
                if (mRightShiftKey != null) {
                    mRightShiftKey.on = false;
                    mRightShiftKey.icon = mOldShiftIcon;
                }
            } else {
                // Shifting only moves from OFF to ON. A keyboard already ON or LOCKED keeps its
                // state, and the call returns false.
                if (mShiftState == SHIFT_OFF) {
                    shiftChanged = true;
                    mShiftState = SHIFT_ON;
                    
                    if (mLeftShiftKey != null) {
                        mLeftShiftKey.icon = mShiftLockIcon;
                    }
                    if (mRightShiftKey != null) {
                        mRightShiftKey.icon = mShiftLockIcon;
                    }
                }
            }

            // Runs on every call, even when the state is unchanged, so the letter labels always
            // follow the requested state.
            setTextKeysShifted(shiftState);
        }
        return shiftChanged;
    }

    @Override
    public boolean isShifted() {
        // Any state other than SHIFT_OFF counts as shifted, so both SHIFT_ON and SHIFT_LOCKED
        // report true.
        if (mLeftShiftKey == null && mRightShiftKey == null)
            return super.isShifted();
        else
            return (mShiftState != SHIFT_OFF);
    }
    
    /**
     * Copies the on state of the given shift key to the other shift key and
     * returns that other key, or null if there are not two shift keys.
     */
    public Key syncShiftState(Key shiftkey) {
        // Any key other than the left shift key is treated as the right one, so the left key
        // receives its on state.
        if (mLeftShiftKey != null && mRightShiftKey != null) {   
            if(mLeftShiftKey == shiftkey) {
                mRightShiftKey.on = shiftkey.on;
                return mRightShiftKey;
            } else {
                mLeftShiftKey.on = shiftkey.on;
                return mLeftShiftKey;
            }
        }
        return null;
    }

    @Override
    public int getHeight() {
        return mTotalHeight;
    }

    @Override
    public int getMinWidth() {
        return mTotalWidth;
    }

    /**
     * Keys are stored as absolute positions, so this must run exactly once; a second pass would
     * add the margins again.
     */
    private void adjustKeyPositionBasedOnMargins() {
        
        for (int i = 0; i < getKeys().size(); i++) {
            Key key = getKeys().get(i);
            
            key.x += mMarginLeft;
            key.y += mMarginTop;
        }
    }

    /**
     * Make special handling for spacebar
     */
    @Override
    public int[] getNearestKeys(int x, int y) {
        // If space key (any point inside rect area), return the space key index
        if (mSpaceKey != null && mSpaceKey.isInside(x, y)) {
            // Every point inside the space key resolves to the space key alone, skipping the
            // framework's proximity search.
            return mSpaceKeyIndexArray;
        } else {
            // The point is clamped into the keyboard area, margins included. For example, on a
            // keyboard 488 wide, x = 500 becomes 487 and x = -3 becomes 0.
            x = Math.max(0, Math.min(x, getMinWidth() - 1));
            y = Math.max(0, Math.min(y, getHeight() - 1));
            return super.getNearestKeys(x, y);
        }
    }

    /**
     * Key with two hint drawables, an alternate code used by setKeysHinted, and adjusted release
     * and hit-test behaviour for shift, delete and bottom-row keys.
     */
    static class LatinKey extends Keyboard.Key {
        public Drawable mHintIcon, mManualTemporarySymbolHintIcon;
        public int mManualTemporarySymbolCode;
        private boolean mShiftLockEnabled;

        public LatinKey(Resources res, Keyboard.Row parent, int x, int y,
                XmlResourceParser parser) {
            super(res, parent, x, y, parser);

            // Reads the first three attributes of the Keyboard_Key styleable by index into the
            // hint icons and the alternate code, which defaults to 0 (no alternate). The
            // TypedArray is recycled in finally even if a read throws.
            TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser),
                    R.styleable.Keyboard_Key);
            try {
                mHintIcon = a.getDrawable(0);
                if (mHintIcon != null)
                mHintIcon.setBounds(0, 0,
                        mHintIcon.getIntrinsicWidth(), mHintIcon.getIntrinsicHeight());
                mManualTemporarySymbolHintIcon =
                    a.getDrawable(1);
                if (mManualTemporarySymbolHintIcon != null)
                mManualTemporarySymbolHintIcon.setBounds(0, 0,
                        mManualTemporarySymbolHintIcon.getIntrinsicWidth(),
                        mManualTemporarySymbolHintIcon.getIntrinsicHeight());
                mManualTemporarySymbolCode =
                    a.getInt(2, 0);
                // An empty popupCharacters string should not bring up a popup keyboard either, so
                // popupResId is cleared as well.
                if (popupCharacters != null && popupCharacters.length() == 0) {
                    // An empty popupCharacters should not bring up a popup
                    // keyboard, so clear popupResId.
                    popupResId = 0;
                }
            } finally {
                a.recycle();
            }
        }

        void enableShiftLock() {
            mShiftLockEnabled = true;
        }

        @Override
        public void onReleased(boolean inside) {
            // Once shift lock is enabled, releasing the key flips pressed instead of running the
            // framework release, so the key stays down until pressed again.
            if (!mShiftLockEnabled) {
                super.onReleased(inside);
            } else {
                pressed = !pressed;
            }
        }

        @Override
        public boolean isInside(int x, int y) {
            // For bottom-row, shift and delete keys the touch point is moved up by a tenth of the
            // key height. With a height of 60, touches up to 6 pixels below the key still count,
            // and its top 6 pixels no longer do.
            if ((edgeFlags &(EDGE_BOTTOM)) != 0 ||
                    codes[0] == KEYCODE.SHIFT ||
                    codes[0] == KEYCODE.DELETE) {
                y -= height/10;
            }

            // The touch area of shift is moved left by a sixth of its width, and that of delete is
            // moved right. With a width of 60, touches up to 10 pixels beyond the outer edge still
            // hit the key.
            if (codes[0] == KEYCODE.SHIFT) {
                x += width/6;
            }
            if (codes[0] == KEYCODE.DELETE) {
                x -= width/6;
            }
            return super.isInside(x, y);
        }
    }
}
