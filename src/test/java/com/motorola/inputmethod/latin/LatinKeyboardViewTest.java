/*
 * Robolectric tests of LatinKeyboardView touch handling, without the IME host. setUp inflates the
 * input layout into an activity, wires a Recorder subclass of LatinIME as both listener and
 * service, and shows keyboards by id through a KeyboardSwitcher. touch builds multi-pointer
 * MotionEvents centred on keys and feeds them straight to onTouchEvent; idling the main looper
 * runs pending work and long-press timers. The tests cover taps, an aborted release, two-finger
 * typing, held shift, long-press codes, a tap-mode slide, drawing every keyboard with symbol lock
 * toggled, and the preload broadcast filling SkbPool.
 */
package com.motorola.inputmethod.latin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LatinKeyboardViewTest {
    /**
     * Codes delivered to Recorder.onKey, in order; the tests compare this list with expected
     * codes.
     */
    private final List<Integer> mTyped = new ArrayList<>();
    private LatinKeyboardView mView;
    private KeyboardSwitcher mSwitcher;

    /** LatinIME as the view joins it: records each key, upper case while the view is shifted. */
    private class Recorder extends LatinIME {
        /**
         * The base context comes from the test application, because the Recorder is made with new
         * rather than started as a service.
         */
        Recorder() {
            attachBaseContext(RuntimeEnvironment.getApplication());
        }

        @Override
        public void onPress(int code) {
            // Pressing shift marks the view shifted at once, so letters typed while it is held
            // come out upper case.
            if (code == Keyboard.KEYCODE_SHIFT) mView.setShifted(true);
        }

        @Override
        public void onKey(int code, int[] codes) {
            // A letter is recorded upper case when the view is shifted and then clears shift
            // (one-shot); non-letters leave shift unchanged.
            boolean letter = Character.isLetter(code);
            mTyped.add(letter && mView.isShifted() ? Character.toUpperCase(code) : code);
            if (letter) mView.setShifted(false);
        }

        @Override
        public boolean isKeyEnabled(int code) {
            // Reports every key as enabled, so none is filtered out.
            return true;
        }
    }

    @Before
    public void setUp() {
        // The pool is a shared singleton; clearing it stops keyboards cached by an earlier test
        // from being reused.
        SkbPool.getInstance().resetCachedSkb();
        Activity activity = Robolectric.setupActivity(Activity.class);
        mView = (LatinKeyboardView) LayoutInflater.from(activity).inflate(R.layout.input, null);
        activity.setContentView(mView);
        Recorder ime = new Recorder();
        mView.setOnKeyboardActionListener(ime);
        mView.setInputMethodService(ime);
        mSwitcher = new KeyboardSwitcher(ime);
        mSwitcher.setInputView(mView);
        // Tests that do not call show run on keyboard 6.
        show(6);
    }

    private void show(int keyboard) {
        // setKeyboard must report success, and idling the main looper runs any pending tasks
        // before keys are looked up.
        assertTrue(mSwitcher.setKeyboard(keyboard));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Keyboard.Key key(int code) {
        for (Keyboard.Key k : mView.getKeyboard().getKeys()) {
            if (k.codes[0] == code) return k;
        }
        // Throws instead of returning null, so a missing key fails the test where it is looked up.
        throw new AssertionError("no key " + code);
    }

    /** Sends action (pointer index in the action) for fingers 0..n-1, finger i at keys[i]. */
    private void touch(int action, int index, int dx, Keyboard.Key... keys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
        for (int i = 0; i < keys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Each finger lands at its key's centre, moved dx pixels right; y stays centred.
            coords[i].x = keys[i].x + keys[i].width / 2 + dx;
            coords[i].y = keys[i].y + keys[i].height / 2;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index goes into the action's upper bits: ACTION_POINTER_DOWN (5) for index 1
        // becomes 5 | 1<<8 = 0x105. Every finger in keys is reported in each event, and the times,
        // state and precision are fixed.
        mView.onTouchEvent(MotionEvent.obtain(now, now,
                action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), keys.length, props,
                coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void tap(Keyboard.Key k) {
        touch(MotionEvent.ACTION_DOWN, 0, 0, k);
        touch(MotionEvent.ACTION_UP, 0, 0, k);
    }

    @Test
    public void touchOnKeyReachesListener() {
        tap(key('q'));
        assertEquals(Arrays.asList((int) 'q'), mTyped);
    }

    @Test
    public void abortedReleaseSendsNothing() {
        // Tap mode: a release over a letter of a press begun on the symbol key is aborted.
        show(8);
        touch(MotionEvent.ACTION_DOWN, 0, 0, key(Keyboard.KEYCODE_MODE_CHANGE));
        touch(MotionEvent.ACTION_UP, 0, 0, key('a'));
        // Nothing is sent, neither the mode-change code nor a.
        assertEquals(Arrays.asList(), mTyped);
    }

    @Test
    public void secondFingerCompletesFirstKey() {
        Keyboard.Key h = key('h'), i = key('i');
        touch(MotionEvent.ACTION_DOWN, 0, 0, h);
        // A second finger going down completes the first key, so h is typed before either finger
        // lifts; i arrives only after the ups.
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, h, i);
        assertEquals(Arrays.asList((int) 'h'), mTyped);
        touch(MotionEvent.ACTION_POINTER_UP, 1, 0, h, i);
        touch(MotionEvent.ACTION_UP, 0, 0, h);
        assertEquals(Arrays.asList((int) 'h', (int) 'i'), mTyped);
    }

    @Test
    public void lettersTypedWhileShiftHeldAreShifted() {
        Keyboard.Key shift = key(Keyboard.KEYCODE_SHIFT);
        // Finger 0 holds shift while finger 1 taps a and then b. B comes out upper case even
        // though Recorder cleared shift after A, so the view keeps shift on while it is held.
        touch(MotionEvent.ACTION_DOWN, 0, 0, shift);
        for (int c : new int[] {'a', 'b'}) {
            touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, shift, key(c));
            touch(MotionEvent.ACTION_POINTER_UP, 1, 0, shift, key(c));
        }
        touch(MotionEvent.ACTION_UP, 0, 0, shift);
        assertEquals(Arrays.asList((int) 'A', (int) 'B'), mTyped);
        mView.setShifted(false); // shift is no longer held, so it can be cleared
        assertFalse(mView.isShifted());
    }

    private int longPress(int keyboard, int code) {
        show(keyboard);
        mTyped.clear();
        Keyboard.Key k = key(code);
        touch(MotionEvent.ACTION_DOWN, 0, 0, k);
        // Advancing the looper one second fires the long-press timer before release; exactly one
        // code must result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(MotionEvent.ACTION_UP, 0, 0, k);
        assertEquals(1, mTyped.size());
        return mTyped.get(0);
    }

    @Test
    public void longPresses() {
        // A long press sends a different code in place of the tap code: -102 on 6 gives -113,
        // shift on 6 gives -112, -31 on 7 gives -111, and '0' on 10 gives '+'.
        assertEquals(-113, longPress(6, -102));
        assertEquals(-112, longPress(6, Keyboard.KEYCODE_SHIFT));
        assertEquals(-111, longPress(7, -31));
        assertEquals('+', longPress(10, '0'));
    }

    @Test
    public void tapModeSlideRightCommitsNextLetter() {
        show(8);
        Keyboard.Key def = key('d');
        touch(MotionEvent.ACTION_DOWN, 0, 0, def); // 'e' highlighted
        // Moving 30 px right within the same key and releasing there commits f, the next letter,
        // instead of the highlighted e.
        touch(MotionEvent.ACTION_MOVE, 0, 30, def);
        touch(MotionEvent.ACTION_UP, 0, 30, def);
        assertEquals(Arrays.asList((int) 'f'), mTyped);
    }

    @Test
    public void everyKeyboardLoadsAndDraws() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // For ids 0 to 11, each keyboard must have a space key and an enter key; key throws
        // otherwise.
        for (int id = 0; id <= 11; id++) {
            show(id);
            key(' ');
            key('\n');
            LatinKeyboard kbd = (LatinKeyboard) mView.getKeyboard();
            // On symbol keyboards, locking must swap the -2001 key's icon for a different object,
            // and unlocking must clear the state.
            if (InputMode.isSymbolKeyboard(id)) {
                Drawable unlocked = key(-2001).icon;
                kbd.setSymbolLocked(true);
                assertTrue(kbd.isSymbolLocked());
                assertNotSame(unlocked, key(-2001).icon);
                kbd.setSymbolLocked(false);
                assertFalse(kbd.isSymbolLocked());
            }
            // Drawing onto a 480x800 bitmap must not throw for any keyboard.
            mView.draw(canvas);
        }
    }

    @Test
    public void preloadBroadcastFillsPool() throws Exception {
        // Resetting first means the pool holds only what the broadcast preloads.
        SkbPool.getInstance().resetCachedSkb();
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(PreloadXmlReceiver.PRELOAD_XML_RESOURCES));
        shadowOf(Looper.getMainLooper()).idle();
        SkbPool pool = SkbPool.getInstance();
        // Reflection reads the private list mSoftKeyboards; it is copied so that later show calls
        // cannot change the snapshot.
        java.lang.reflect.Field f = SkbPool.class.getDeclaredField("mSoftKeyboards");
        f.setAccessible(true);
        List<?> preloaded = new ArrayList<>((List<?>) f.get(pool));
        // Two keyboards are preloaded, and showing 6 and then 7 must return those exact instances
        // in that order, with no new builds.
        assertEquals(2, preloaded.size());
        show(6);
        assertSame(preloaded.get(0), mView.getKeyboard());
        show(7);
        assertSame(preloaded.get(1), mView.getKeyboard());
    }
}
