/*
 * Runs end-to-end tests of the input method service through the ImeHost stub. type starts a host
 * for an IME subclass, input type and IME options, then sends each space-separated key name
 * through press in order. Each test then checks one or more of: the editor text, the composing
 * span, the offered words, editor actions, or InputMode's current keyboard id. The cases cover
 * one-shot shift and delete, committing on space, enter as an action or a newline, symbol lock,
 * the phone-pad modes, phone and email fields, input started before the views exist, and learning
 * an unknown word into the user dictionary.
 */
package com.motorola.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.provider.UserDictionary.Words;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;

import com.motorola.inputmethod.latin.stubs.ImeHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each job through the service as the start (ImeHost) creates it, keys pressed as touches. */
@RunWith(RobolectricTestRunner.class)
public class LatinIMETest {
    /**
     * Keys are split on single spaces, so a key name cannot itself contain a space.
     */
    private static ImeHost type(Class<? extends LatinIME> ime, int inputType, int imeOptions, String keys) {
        ImeHost host = ImeHost.start(ime, inputType, imeOptions);
        for (String key : keys.split(" ")) {
            host.press(key);
        }
        return host;
    }

    private static ImeHost qwerty(String keys) {
        return type(LatinIMEQwerty.class, InputType.TYPE_CLASS_TEXT, 0, keys);
    }

    /**
     * Returns the first key on the current keyboard whose primary code matches, or null; enter is
     * looked up as code 10.
     */
    private static Keyboard.Key key(ImeHost host, int code) {
        for (Keyboard.Key key : host.keyboard.getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        return null;
    }

    @Test
    public void lettersWithOneShotShiftAndDeleteAreComposed() {
        // Shift applies to h only, giving "Hell". After delete the word is still composing (the
        // span starts at 0), and the lower-case word is among the suggestions.
        ImeHost host = qwerty("shift h e l l o delete");
        assertEquals("Hell", host.text());
        assertEquals(0, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
        assertTrue(host.words().contains("hell"));
    }

    @Test
    public void spaceCommitsTheWord() {
        ImeHost host = qwerty("h i space");
        assertEquals("hi ", host.text());
        // Space commits the word: there is no composing span (-1) and no suggestions are left.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(host.editor.getText()));
        assertTrue(host.words().isEmpty());
    }

    @Test
    public void enterPerformsTheEditorsActionOrTypesANewline() {
        ImeHost host = type(LatinIMEQwerty.class, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO, "h i");
        // With IME_ACTION_GO, the enter key (code 10) is labelled Go, and pressing it reports the
        // action instead of typing.
        assertEquals("Go", key(host, 10).label.toString());
        host.press("enter");
        assertEquals("hi", host.text());
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_GO), host.actions);

        // A multi-line field with no action gets a newline from enter and reports no action.
        host = type(LatinIMEQwerty.class, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, 0, "h i enter");
        assertEquals("hi\n", host.text());
        assertTrue(host.actions.isEmpty());
    }

    @Test
    public void symbolKeyboardReturnsAfterOneSymbolUnlessLocked() {
        // After "symbol !" the IME is back on keyboard 6, so an unlocked symbol keyboard lasts for
        // one character. Pressing symbol and then -2001 sets the lock, after which shift moves to
        // keyboard 3 and typing ~ stays there until -270 returns to 6.
        ImeHost host = qwerty("symbol !");
        assertEquals(6, InputMode.getInputKeyboard());
        host.press("symbol");
        host.press("-2001");
        assertTrue(((LatinKeyboard) host.keyboard.getKeyboard()).isSymbolLocked());
        host.press("!");
        host.press("shift");
        assertEquals(3, InputMode.getInputKeyboard());
        host.press("~");
        assertEquals(3, InputMode.getInputKeyboard());
        host.press("-270");
        assertEquals(6, InputMode.getInputKeyboard());
        assertEquals("!!~", host.text());
    }

    @Test
    public void phonePadTypesInItapTapAndNumber() {
        // On LatinIMEBell, -32 selects keyboard 7, where the keypad presses g d j j compose "hell"
        // and offer "hello".
        ImeHost host = type(LatinIMEBell.class, InputType.TYPE_CLASS_TEXT, 0, "-32 g d j j");
        assertEquals(7, InputMode.getInputKeyboard());
        assertEquals("hell", host.text());
        assertTrue(host.words().contains("hello"));
        // Space commits "hell ". -33 switches mode, and there d:right types f. -34 then selects
        // keyboard 9, where 1 is typed as is.
        for (String key : "space -33 d:right -34 1".split(" ")) {
            host.press(key);
        }
        assertEquals("hell f1", host.text());
        assertEquals(9, InputMode.getInputKeyboard());
    }

    @Test
    public void phoneFieldGetsThePhoneKeyboards() {
        // A phone field starts on keyboard 11; a long press on 0 types +, and after symbol the
        // Pause key types a comma.
        ImeHost host = type(LatinIMEQwerty.class, InputType.TYPE_CLASS_PHONE, 0, "0:long symbol");
        assertEquals(11, InputMode.getInputKeyboard());
        host.press("Pause");
        assertEquals("+,", host.text());
    }

    @Test
    public void emailFieldRelabelsTheToggleKeys() {
        // In an email field, the keys named @, _, - and .com each type their label, .com as a
        // whole string.
        ImeHost host = type(LatinIMEQwerty.class, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 0, "@ _ - .com");
        assertEquals("@_-.com", host.text());
    }

    @Test
    public void inputStartedBeforeTheViewSwitchesWhenTheViewStarts() {
        // The host is created without views, so startInput can only record a pending switch in
        // InputMode.
        ImeHost host = ImeHost.create(LatinIMEBell.class);
        host.startInput(InputType.TYPE_CLASS_PHONE, 0);
        assertTrue(InputMode.isSwitchLater());
        host.createViews();
        // Once the views exist, onStartInputView carries out the pending switch and loads the
        // phone XML keyboard.
        host.ime.onStartInputView(host.info, false);
        assertFalse(InputMode.isSwitchLater());
        assertEquals(R.xml.kbd_phone, ((LatinKeyboard) host.keyboard.getKeyboard()).getXmlResId());
    }

    @Test
    public void wordTheDictionaryLacksIsLearntAndSuggested() {
        // zorp is committed twice and then offered for "zo". Its stored frequency ends one above
        // the initial value, which fits one add per commit, as in UserDictionaryTest.
        ImeHost host = qwerty("z o r p space z o r p space z o");
        assertTrue(host.words().contains("zorp"));
        Cursor cursor = host.ime.getContentResolver().query(Words.CONTENT_URI, new String[] { Words.FREQUENCY },
                Words.WORD + "=?", new String[] { "zorp" }, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(UserDictionary.UAD_WORD_INITIAL_FREQ + 1, cursor.getInt(0));
        cursor.close();
    }
}
