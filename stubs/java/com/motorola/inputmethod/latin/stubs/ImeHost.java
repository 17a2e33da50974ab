/*
 * Stands up an input method against a Robolectric activity: create resets static keyboard state
 * and binds the decoder, startInput attaches the editor, createViews lays the candidate strip
 * above the keyboard under it, and each press sends touches and then advances the main looper 100
 * ms.
 */
package com.motorola.inputmethod.latin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.UserDictionary.Words;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.motorola.inputmethod.latin.CandidateViewContainer;
import com.motorola.inputmethod.latin.InputMode;
import com.motorola.inputmethod.latin.LatinIME;
import com.motorola.inputmethod.latin.LatinKeyboardView;
import com.motorola.inputmethod.latin.LatinMainDecoderService;
import com.motorola.inputmethod.latin.R;
import com.motorola.inputmethod.latin.SettingsBroadcastReceiver;
import com.motorola.inputmethod.latin.SkbPool;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN for the Android system that hosts an input method (the start). It creates the input
 * method service as the system does, binds the real LatinMainDecoderService to it, registers the
 * user-dictionary provider stand-in, attaches an EditText's InputConnection with the editor's
 * inputType and imeOptions, shows the input and candidate views in a 480 px wide window, presses
 * keys as touches at their centres and prints the editor's text, the keyboard id and the strip
 * after each press; at the end it saves a PNG of the strip and keyboard. Run through Maven:
 *   mvn -q test -Dtest=ImeHost -Dime=LatinIMEQwerty -DinputType=text -DimeOptions=actionGo
 *       -Dkeys="shift h e l l o space w o r l d enter" -Dpng=target/ime.png
 * Keys (separated by blanks): a character, space, enter, shift, delete, symbol, a key code
 * (-2003), a key label (Pause); ":long" holds a key, ":left/:right/:up/:down" slides it;
 * pick:N touches the strip's N-th word, arrow:left / arrow:right its arrows, clear sends the
 * user-dictionary clear broadcast, userdict prints the user-dictionary provider's words.
 */
@RunWith(RobolectricTestRunner.class)
public class ImeHost {
    public LatinIME ime;
    public EditText editor;
    public EditorInfo info = new EditorInfo();
    public LatinKeyboardView keyboard;
    public CandidateViewContainer strip;
    public final List<Integer> actions = new ArrayList<Integer>();
    private Activity mWindow;
    private LinearLayout mImeArea;

    @Test
    public void run() throws Exception {
        ImeHost host = start(Class.forName("com.motorola.inputmethod.latin." + System.getProperty("ime", "LatinIMEQwerty"))
                .asSubclass(LatinIME.class), inputType(System.getProperty("inputType", "text")),
                imeOptions(System.getProperty("imeOptions", "")));
        System.out.println("start       " + host.state());
        for (String key : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!key.isEmpty()) {
                host.press(key);
                System.out.println(String.format("%-11s %s", key, host.state()));
            }
        }
        String png = System.getProperty("png", "target/ime.png");
        host.savePng(png);
        System.out.println("saved " + png);
    }

    /** Creates the service, starts input in a new editor, then creates the views (input before view, as the system does). */
    public static ImeHost start(Class<? extends LatinIME> imeClass, int inputType, int imeOptions) {
        ImeHost host = create(imeClass);
        host.startInput(inputType, imeOptions);
        host.createViews();
        // Called directly with restarting false once the views exist, whereas the system calls it
        // itself when it shows the input window.
        host.ime.onStartInputView(host.info, false);
        idle(0);
        return host;
    }

    /** A new process: the user-dictionary provider, the decoder service to bind and the input method service. */
    public static ImeHost create(Class<? extends LatinIME> imeClass) {
        RuntimeEnvironment.setQualifiers("w480dp-h800dp-port-mdpi");
        // The keyboard pool and the input mode are static: reset as in a new process.
        SkbPool.getInstance().resetCachedSkb();
        InputMode.setLockStatus(false);
        InputMode.disableBellItap();
        InputMode.disableSymbolShift();
        InputMode.disableSwitchFlag();
        Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary");
        LatinMainDecoderService decoder = Robolectric.setupService(LatinMainDecoderService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), LatinMainDecoderService.class),
                decoder.onBind(new Intent()));
        ImeHost host = new ImeHost();
        host.ime = Robolectric.buildService(imeClass).create().get();
        host.mWindow = Robolectric.buildActivity(Activity.class).setup().get();
        idle(0);
        return host;
    }

    public void startInput(int inputType, int imeOptions) {
        editor = new EditText(mWindow);
        editor.setInputType(inputType);
        editor.setImeOptions(imeOptions);
        editor.setOnEditorActionListener((v, action, event) -> actions.add(action));
        InputConnection ic = editor.onCreateInputConnection(info);
        InputMethod im = ime.onCreateInputMethodInterface();
        // The editor's own InputConnection is handed over in-process with a null connection token,
        // unlike the system, which gives the input method a remote connection and a token.
        im.bindInput(new InputBinding(ic, null, Process.myUid(), Process.myPid()));
        im.startInput(ic, info);
    }

    public void createViews() {
        keyboard = (LatinKeyboardView) ime.onCreateInputView();
        strip = (CandidateViewContainer) ime.onCreateCandidatesView();
        mImeArea = new LinearLayout(mWindow);
        mImeArea.setOrientation(LinearLayout.VERTICAL);
        mImeArea.addView(strip);
        mImeArea.addView(keyboard);
        LinearLayout root = new LinearLayout(mWindow);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(editor);
        root.addView(mImeArea);
        mWindow.setContentView(root);
        idle(0);
    }

    public void press(String spec) {
        int colon = spec.lastIndexOf(':');
        String name = colon > 0 ? spec.substring(0, colon) : spec;
        String how = colon > 0 ? spec.substring(colon + 1) : "";
        if (name.equals("clear")) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(SettingsBroadcastReceiver.IME_SETTINGS_CLEAR_USER_DICTIONARY));
        } else if (name.equals("userdict")) {
            try (Cursor c = ime.getContentResolver().query(Words.CONTENT_URI,
                    new String[] { Words.WORD, Words.FREQUENCY }, null, null, null)) {
                while (c.moveToNext()) {
                    System.out.println("            user word " + c.getString(0) + " " + c.getInt(1));
                }
            }
        } else if (name.equals("pick")) {
            View bar = strip.findViewById(R.id.combinations);
            int[] wordX = ReflectionHelpers.getField(bar, "mWordX");
            touch(bar, wordX[Integer.parseInt(how)] - bar.getScrollX() + 2, bar.getHeight() / 2, "");
        } else if (name.equals("arrow")) {
            View arrow = strip.findViewById(how.equals("left") ? R.id.combinations_left : R.id.combinations_right);
            touch(arrow, arrow.getWidth() / 2, arrow.getHeight() / 2, "");
        } else {
            Keyboard.Key key = findKey(name);
            touch(keyboard, key.x + key.width / 2 + keyboard.getPaddingLeft(),
                    key.y + key.height / 2 + keyboard.getPaddingTop(), how);
        }
        idle(100);
    }

    private Keyboard.Key findKey(String name) {
        int code = name.length() == 1 ? name.charAt(0) : Integer.MIN_VALUE;
        String[] names = { "space", "enter", "shift", "delete", "symbol" };
        int[] codes = { 32, 10, -1, -5, -2 };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                code = codes[i];
            }
        }
        if (name.matches("-?\\d\\d+")) {
            code = Integer.parseInt(name);
        }
        List<Keyboard.Key> keys = keyboard.getKeyboard().getKeys();
        for (Keyboard.Key key : keys) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        // Phone-pad letters are on the key whose label holds them ("ghi"); other keys by label or text.
        for (Keyboard.Key key : keys) {
            String label = String.valueOf(key.label != null ? key.label : key.text).toLowerCase();
            if (label.equals(name.toLowerCase()) || (name.length() == 1 && label.contains(name.toLowerCase()))) {
                return key;
            }
        }
        throw new IllegalArgumentException("no key " + name + " on keyboard " + InputMode.getInputKeyboard());
    }

    /**
     * A slide is a single MOVE of 30 px and a long press is 1000 ms of looper time between DOWN
     * and UP, where real touch input delivers a stream of moves.
     */
    private static void touch(View view, int x, int y, String how) {
        long down = SystemClock.uptimeMillis();
        send(view, down, MotionEvent.ACTION_DOWN, x, y);
        if (how.equals("long")) {
            idle(1000);
        } else if (!how.isEmpty()) {
            x += how.equals("right") ? 30 : how.equals("left") ? -30 : 0;
            y += how.equals("down") ? 30 : how.equals("up") ? -30 : 0;
            send(view, down, MotionEvent.ACTION_MOVE, x, y);
        }
        send(view, down, MotionEvent.ACTION_UP, x, y);
    }

    private static void send(View view, long down, int action, int x, int y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public String text() {
        return editor.getText().toString();
    }

    /** The strip's words, in order. */
    public List<CharSequence> words() {
        return ReflectionHelpers.getField(strip.findViewById(R.id.combinations), "mSuggestions");
    }

    public String state() {
        boolean left = strip.findViewById(R.id.combinations_left).isEnabled();
        boolean right = strip.findViewById(R.id.combinations_right).isEnabled();
        return "text=\"" + text() + "\" keyboard=" + InputMode.getInputKeyboard() + " strip" + (left ? "<" : "")
                + words() + (right ? ">" : "") + (actions.isEmpty() ? "" : " editor actions=" + actions);
    }

    public void savePng(String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(mImeArea.getWidth(), mImeArea.getHeight(), Bitmap.Config.ARGB_8888);
        mImeArea.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static int inputType(String name) {
        String[] names = { "text", "phone", "number", "datetime", "textEmailAddress", "textUri", "textMultiLine" };
        int[] types = { InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_DATETIME, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return types[i];
            }
        }
        throw new IllegalArgumentException("inputType: one of " + String.join(", ", names));
    }

    /** actionGo, actionNext, actionDone, actionSearch, actionSend, actionNone, or empty. */
    static int imeOptions(String name) throws Exception {
        return name.isEmpty() ? 0 : EditorInfo.class.getField("IME_" + name.replaceAll("([A-Z])", "_$1").toUpperCase()).getInt(null);
    }
}
