/*
 * Runs as the input method service. On creation it binds the decoder service and builds the
 * keyboard switcher and user dictionary; the input and candidate views come from SkbPool, and
 * onKey maps each key code to an edit or a keyboard switch. Letters on QWERTY and iTap collect in
 * mWord together with their alternative codes, and every change rebuilds mComposing and the
 * suggestion list from the user dictionary and the decoder. Committing a word, typing a space or
 * symbol, picking a suggestion and switching keyboards all commit mComposing first and pass it to
 * learn. The decoder is reachable only while bound, so every use checks mDecoder for null.
 */
package com.motorola.inputmethod.latin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.inputmethodservice.InputMethodService;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.motorola.inputmethod.base.ILatinMainDecoderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The input method both keyboards start from: it joins the keyboard view, the candidate strip,
 * the decoder service and the user dictionary, and turns key codes into editor changes.
 */
public class LatinIME extends InputMethodService implements KeyboardView.OnKeyboardActionListener {
    /**
     * These sizes shape the arrays exchanged with the decoder: up to 48 input positions of 16
     * codes each, and up to 48 output words of 48 chars each.
     */
    private static final int MAX_WORD_LENGTH = 48;
    private static final int MAX_WORDS = 48;
    private static final int MAX_ALTERNATIVES = 16;

    private KeyboardSwitcher mKeyboardSwitcher;
    private LatinKeyboardView mInputView;
    private CombinationBar mCandidateView;
    private UserDictionary mUserDictionary;
    private ILatinMainDecoderService mDecoder;
    private final WordComposer mWord = new WordComposer();
    /**
     * The text shown as composing in the editor: the typed letters on QWERTY, but possibly the
     * decoder's top word in iTap.
     */
    private CharSequence mComposing = "";

    private final ServiceConnection mDecoderConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDecoder = ILatinMainDecoderService.Stub.asInterface(service);
            // The type mode is sent again on connecting, because setTypeMode does nothing while
            // mDecoder is null.
            setTypeMode();
        }

        public void onServiceDisconnected(ComponentName name) {
            mDecoder = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mKeyboardSwitcher = new KeyboardSwitcher(this);
        mUserDictionary = new UserDictionary(this);
        // The connection arrives later through mDecoderConnection; until then every decoder step
        // is skipped.
        bindService(new Intent(this, LatinMainDecoderService.class), mDecoderConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(mDecoderConnection);
        mUserDictionary.close();
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        mInputView = (LatinKeyboardView) SkbPool.getInstance().getView(this, getLayoutInflater(), R.layout.input);
        mInputView.setOnKeyboardActionListener(this);
        mInputView.setInputMethodService(this);
        mKeyboardSwitcher.setInputView(mInputView);
        // A keyboard is set before the view can draw; a pending switch still waits for onStartInputView.
        mKeyboardSwitcher.setKeyboard(InputMode.getInputKeyboard());
        return mInputView;
    }

    @Override
    public View onCreateCandidatesView() {
        CandidateViewContainer container = (CandidateViewContainer) SkbPool.getInstance().getView(this,
                getLayoutInflater(), R.layout.candidates);
        container.initViews();
        // mCandidateView stays null until this runs, and setSuggestions leaves the strip alone
        // until then.
        mCandidateView = (CombinationBar) container.findViewById(R.id.combinations);
        mCandidateView.setService(this);
        return container;
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        // A keyboard chosen by startMode before the input view existed is applied here, and the
        // flag is then cleared so the switch happens only once.
        if (InputMode.isSwitchLater()) {
            switchKeyboard(InputMode.getInputKeyboard());
            InputMode.disableSwitchFlag();
        }
    }

    /**
     * Picks the keyboard for the editor: phone fields 10, number and date/time fields 9, text 6 on
     * QWERTY or 7/8 (iTap/Tap) on the phone pad. Without an input view yet, the keyboard is
     * recorded and switched to later.
     */
    public void startMode(boolean isBell, EditorInfo attribute, boolean restarting) {
        int keyboard;
        // Only the input class bits select the keyboard; variations and flags are masked out.
        switch (attribute.inputType & InputType.TYPE_MASK_CLASS) {
        case InputType.TYPE_CLASS_PHONE:
            keyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE;
            break;
        case InputType.TYPE_CLASS_NUMBER:
        case InputType.TYPE_CLASS_DATETIME:
            keyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER;
            break;
        default:
            if (!isBell) {
                keyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY;
            } else if (InputMode.isBellItap()) {
                keyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP;
            } else {
                keyboard = LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP;
            }
            break;
        }
        // The word left over from the previous field is dropped, not committed.
        resetWord();
        // switchKeyboard needs mInputView, so without it the choice is only stored, while
        // setTypeMode still informs the decoder at once.
        if (mInputView == null) {
            InputMode.setInputKeyboard(keyboard);
            InputMode.enableSwitchFlag();
            setTypeMode();
        } else {
            switchKeyboard(keyboard);
            InputMode.disableSwitchFlag();
        }
    }

    /** The language keys are enabled when another input method is enabled to switch to. */
    public boolean isKeyEnabled(int code) {
        if (code == LatinKeyboard.KEYCODE.EN || code == LatinKeyboard.KEYCODE.CN_BELL) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return imm.getEnabledInputMethodList().size() > 1;
        }
        return true;
    }

    public void pickSuggestionManually(int index, CharSequence suggestion) {
        // commitText replaces the editor's composing text, so the picked word takes the place of
        // what was typed; resetWord then empties mWord and the strip.
        getCurrentInputConnection().commitText(suggestion, 1);
        learn(suggestion);
        resetWord();
    }

    public void onPress(int primaryCode) {
        // Shift works on press on the alphabet keyboards; a locked shift is released.
        if (primaryCode == Keyboard.KEYCODE_SHIFT && mKeyboardSwitcher.isAlphabetMode()) {
            mInputView.setShifted(!mInputView.isShifted());
        }
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
        commitText(text);
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        InputConnection ic = getCurrentInputConnection();
        int keyboard = InputMode.getInputKeyboard();
        switch (primaryCode) {
        case LatinKeyboard.KEYCODE.DELETE:
            // Delete first shortens the word being composed; only when nothing is composed does it
            // remove the character before the cursor.
            if (mWord.size() > 0) {
                mWord.deleteLast();
                updateComposing();
            } else {
                ic.deleteSurroundingText(1, 0);
            }
            break;
        case LatinKeyboard.KEYCODE.SPACE:
            commitTyped();
            // The word is committed before the space, so the space follows it.
            ic.commitText(" ", 1);
            break;
        case LatinKeyboard.KEYCODE.ENTER:
            commitTyped();
            int options = getCurrentInputEditorInfo().imeOptions;
            int action = options & EditorInfo.IME_MASK_ACTION;
            // An editor action runs only when the field defines one and does not forbid it;
            // otherwise a newline is typed.
            if ((options & EditorInfo.IME_FLAG_NO_ENTER_ACTION) == 0 && action > EditorInfo.IME_ACTION_NONE) {
                ic.performEditorAction(action);
            } else {
                ic.commitText("\n", 1);
            }
            break;
        case LatinKeyboard.KEYCODE.SHIFT:
            // On the symbol keyboards shift turns the page: 0 <-> 1, 2 <-> 3.
            if (keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH || keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN) {
                InputMode.setSymbolShift();
                // This relies on each shifted symbol keyboard's id being its unshifted id plus 1.
                switchKeyboard(keyboard + 1);
            } else if (keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH_SHIFT || keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN_SHIFT) {
                InputMode.disableSymbolShift();
                switchKeyboard(keyboard - 1);
            }
            break;
        case LatinKeyboard.KEYCODE.SHIFT_LONG_PRESS:
            ((LatinKeyboard) mInputView.getKeyboard()).setShiftLocked(true);
            mInputView.invalidateAllKeys();
            break;
        case LatinKeyboard.KEYCODE.SYMBOL:
            if (keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE) {
                switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE_SYMBOL);
            } else if (keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE_SYMBOL) {
                switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE);
            } else {
                // From any non-phone keyboard, the symbol key opens the unshifted English symbols
                // and clears any earlier symbol shift.
                InputMode.disableSymbolShift();
                switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN);
            }
            break;
        case LatinKeyboard.KEYCODE.CN_SYMBOL:
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH);
            break;
        case LatinKeyboard.KEYCODE.EN_SYMBOL:
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN);
            break;
        case LatinKeyboard.KEYCODE.SYM_EMOTION:
        case LatinKeyboard.KEYCODE.EMOTION:
        case LatinKeyboard.KEYCODE.EMOTION_TABLET:
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EMOTION);
            break;
        case LatinKeyboard.KEYCODE.URL:
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_URL);
            break;
        case LatinKeyboard.KEYCODE.SYMBOL_RETURN:
            switchKeyboard(InputMode.getReturnKeyboard());
            break;
        case LatinKeyboard.KEYCODE.LOCK:
            // Toggles the symbol lock; commitText reads it to decide whether a symbol keyboard
            // stays up after a symbol is typed.
            InputMode.setLockStatus(!InputMode.getLockStatus());
            ((LatinKeyboard) mInputView.getKeyboard()).setSymbolLocked(InputMode.getLockStatus());
            mInputView.invalidateAllKeys();
            break;
        case LatinKeyboard.KEYCODE.ITAP:
            InputMode.enableBellItap();
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP);
            break;
        case LatinKeyboard.KEYCODE.TAP:
            // startMode reads this flag through isBellItap when choosing the text keyboard for the
            // next field, so the choice between iTap and Tap carries over.
            InputMode.disableBellItap();
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP);
            break;
        case LatinKeyboard.KEYCODE.NUMBER:
            InputMode.disableBellItap();
            switchKeyboard(LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER);
            break;
        case LatinKeyboard.KEYCODE.CN_BELL:
        case LatinKeyboard.KEYCODE.EN:
            // With only this input method enabled, the language keys do nothing.
            if (isKeyEnabled(primaryCode)) {
                switchToNextInputMethod(false);
            }
            break;
        case LatinKeyboard.KEYCODE.SWITCH:
            switchToNextInputMethod(false);
            break;
        case LatinKeyboard.KEYCODE.SWITCH_LONG_PRESS:
        case LatinKeyboard.KEYCODE.CN_BELL_LONG_PRESS:
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
            break;
        case LatinKeyboard.KEYCODE.COMMA:
            // Commits the label of the first key with this code on the current keyboard, so the
            // comma's text depends on the layout shown.
            for (Keyboard.Key key : mInputView.getKeyboard().getKeys()) {
                if (key.codes[0] == primaryCode && key.label != null) {
                    commitText(key.label);
                    break;
                }
            }
            break;
        default:
            // Negative codes not matched above are ignored.
            if (primaryCode >= 0) {
                typeCharacter(primaryCode, keyboard);
            }
            break;
        }
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeDown() {
    }

    public void swipeUp() {
    }

    /**
     * Letters are composed on QWERTY (with their neighbour keys as alternatives) and in iTap
     * (a keypad code standing for its group of letters); everything else is committed.
     */
    private void typeCharacter(int code, int keyboard) {
        boolean letter = Character.isLetter(code);
        boolean itap = keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP;
        // In iTap a letter stands for a keypad group, so it is kept as it is rather than
        // upper-cased.
        if (letter && !itap && mInputView.isShifted()) {
            code = Character.toUpperCase(code);
        }
        if (letter && (itap || keyboard == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY)) {
            int[] alternatives = new int[MAX_ALTERNATIVES];
            Arrays.fill(alternatives, -1);
            if (itap) {
                // For example, 'a' gives a, b and c, while 'p' and 'w' give four codes each: p, q,
                // r, s and w, x, y, z.
                for (int i = 0; i < ((code == 'p' || code == 'w') ? 4 : 3); i++) {
                    alternatives[i] = code + i;
                }
            } else {
                alternatives[0] = code;
                // getNeighborKey receives the array with the typed code in slot 0 and -1 in every
                // other slot.
                LatinKeyboard.getNeighborKey(code, alternatives);
            }
            mWord.add(code, alternatives);
            updateComposing();
        } else {
            // Non-letters, and letters on other keyboards, end the word and are committed at once.
            commitText(String.valueOf((char) code));
        }
        // One-shot shift ends after a letter unless locked (held shift keeps it, see LatinKeyboardView).
        if (letter && mInputView.isShifted() && !((LatinKeyboard) mInputView.getKeyboard()).isShiftLocked()) {
            mInputView.setShifted(false);
        }
    }

    /** Commits the word being typed, then the text; a symbol keyboard returns unless locked. */
    private void commitText(CharSequence text) {
        commitTyped();
        getCurrentInputConnection().commitText(text, 1);
        if (InputMode.isSymbolKeyboard(InputMode.getInputKeyboard()) && !InputMode.getLockStatus()) {
            switchKeyboard(InputMode.getReturnKeyboard());
        }
    }

    private void commitTyped() {
        if (mWord.size() > 0) {
            // mComposing is committed rather than the raw letters, so in iTap the decoder word on
            // screen is what enters the text.
            getCurrentInputConnection().commitText(mComposing, 1);
            learn(mComposing);
            resetWord();
        }
    }

    private void resetWord() {
        mWord.reset();
        mComposing = "";
        // Also clears the candidate strip, which hides it.
        setSuggestions(new ArrayList<CharSequence>());
    }

    private void switchKeyboard(int keyboard) {
        commitTyped();
        mKeyboardSwitcher.setKeyboard(keyboard);
        ((LatinKeyboard) mInputView.getKeyboard()).setSymbolLocked(InputMode.getLockStatus());
        setTypeMode();
    }

    private void setTypeMode() {
        if (mDecoder != null) {
            try {
                // Type mode 1 is iTap and 2 is everything else; this must agree with the code
                // layout addDecoderWords sends.
                mDecoder.setTypeMode(InputMode.isItapMode() ? 1 : 2, true);
            } catch (RemoteException e) {
            }
        }
    }

    /** Words the main dictionary lacks go to the user dictionary (known ones count up there). */
    private void learn(CharSequence word) {
        try {
            if (mDecoder != null && !mDecoder.isValidWord(word)) {
                mUserDictionary.addWord(word.toString(), UserDictionary.UAD_WORD_INITIAL_FREQ);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * Shows the word being typed and its suggestions: on QWERTY the typed letters are composed and
     * the user's words lead the strip; in iTap the decoder's best word is composed.
     */
    private void updateComposing() {
        boolean itap = InputMode.isItapMode();
        List<CharSequence> words = new ArrayList<CharSequence>();
        if (mWord.size() > 0) {
            // On QWERTY the user's words lead the strip; in iTap the decoder's words come first,
            // so its top word becomes the composed text.
            if (!itap) {
                addUserWords(words);
            }
            addDecoderWords(words);
            if (itap) {
                addUserWords(words);
            }
        }
        // In iTap the first suggestion is removed from the list and composed; with no suggestions,
        // or on QWERTY, the typed letters are composed.
        mComposing = itap && !words.isEmpty() ? words.remove(0) : mWord.getTypedWord();
        getCurrentInputConnection().setComposingText(mComposing, 1);
        setSuggestions(words);
    }

    private void setSuggestions(List<CharSequence> words) {
        if (mCandidateView != null) {
            mCandidateView.setSuggestions(words);
            // The strip is shown only while the keyboard is shown and there is at least one word.
            setCandidatesViewShown(isInputViewShown() && !words.isEmpty());
        }
    }

    private void addDecoderWords(List<CharSequence> words) {
        int size = mWord.size();
        // A word of 48 letters or more gets no decoder words, which keeps size below the 48
        // positions the codes array holds.
        if (mDecoder == null || size >= MAX_WORD_LENGTH) {
            return;
        }
        // QWERTY: 16 alternatives a position; iTap (type mode 1): one keypad code a position.
        int[] codes = new int[MAX_WORD_LENGTH * MAX_ALTERNATIVES];
        Arrays.fill(codes, -1);
        boolean itap = InputMode.isItapMode();
        for (int i = 0; i < size; i++) {
            int[] alternatives = mWord.getCodesAt(i);
            for (int j = 0; j < (itap ? 1 : MAX_ALTERNATIVES) && j < alternatives.length; j++) {
                // For example, on QWERTY position 2's alternative 3 goes to index 35; in iTap
                // position 2 goes to index 2, and only its first code is sent.
                codes[itap ? i : i * MAX_ALTERNATIVES + j] = alternatives[j];
            }
        }
        int[] frequencies = new int[MAX_WORDS];
        char[] chars = new char[MAX_WORDS * MAX_WORD_LENGTH];
        try {
            // The decoder fills count slots of 48 chars each, with their frequencies alongside,
            // and count is used as the number of filled slots.
            int count = mDecoder.getWords(size, codes, frequencies, chars);
            for (int i = 0; i < count; i++) {
                int start = i * MAX_WORD_LENGTH;
                int end = start;
                // A word ends at its first zero char or at the end of its slot; for example, "cat"
                // in slot 1 occupies chars 48 to 50, with char 51 zero.
                while (end < start + MAX_WORD_LENGTH && chars[end] != 0) {
                    end++;
                }
                addUnique(words, new String(chars, start, end - start));
            }
        } catch (RemoteException e) {
        }
    }

    private void addUserWords(final List<CharSequence> words) {
        Dictionary.WordCallback callback = new Dictionary.WordCallback() {
            public boolean addWord(char[] word, int wordOffset, int wordLength, int frequency) {
                // Frequencies are dropped, so words keep the order in which the dictionary offers
                // them.
                addUnique(words, new String(word, wordOffset, wordLength));
                return true;
            }
        };
        // Words matching every typed position come first, then the longer predictions.
        mUserDictionary.getWords(mWord, callback);
        mUserDictionary.getPredictions(mWord, callback);
    }

    private static void addUnique(List<CharSequence> words, String word) {
        // Keeps the first occurrence, so a word keeps the place given by the source that offered
        // it first.
        if (!words.contains(word)) {
            words.add(word);
        }
    }
}
