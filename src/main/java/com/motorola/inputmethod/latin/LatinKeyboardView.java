/*
 * Draws the soft keyboard and routes its touches, adding a sliding letter picker for the BELL_TAP
 * input keyboard. onTouchEvent passes events to the multi-touch translator and registers this view
 * as its callback on the first event; onSingleTouchEvent hands most modes to the base view. In
 * BELL_TAP, a gesture that starts on an a–z key is handled here instead. onKeyPress and
 * calculateCurrentHlChar move a highlighted character inside a balloon hint, and the chosen code
 * goes to the LatinIME service on release. onDraw repaints the function keys over the base drawing
 * with their own backgrounds, label colours and highlight icons. mShiftFreeze is set by the shift
 * touch callbacks and read by setShifted and onLongPress.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.motorola.inputmethod.base.MultiTouchEventTranslator;

import java.util.Arrays;
import java.util.List;

/**
 * onTouch, from View.OnTouchListener, returns false, so the listener never consumes an event and
 * all real handling runs through onTouchEvent.
 */
public class LatinKeyboardView extends KeyboardBaseView implements View.OnTouchListener,
		MultiTouchEventTranslator.SkbStateCallback {
	/**
	 * Stays null until setInputMethodService is called; every use below checks for null, so
	 * onPress and onKey are simply not sent before then.
	 */
	private LatinIME mService;
	private final int BALLOON_ADJUST_HEIGHT = 40;
	/**
	 * Decided once per gesture on ACTION_DOWN in BELL_TAP mode: true when the down landed on an
	 * a–z key, which sends the rest of that gesture through the balloon path instead of the base
	 * view.
	 */
	private boolean mHoldTextKey;
	/**
	 * In the balloon path, a move is dropped when both |dx| and |dy| from the last accepted point
	 * are 20 pixels or less.
	 */
	private static final int MOVE_TOLERANCE = 20;
	private static final String TAG = "LKBV";
	private static final boolean DEBUG = false;
	static final boolean DEBUG_AUTO_PLAY = false;
	private static final int COLOR_BLACK = 0xFF000000;
	private static final int COLOR_WHITE = 0xFFFFFFFF;
	private static final boolean POPUPWINDOW_FOR_PRESSED_UI = true;

	private Drawable mBalloonBackground;
	private BalloonHint mBalloonPopup = null;
	private float mBalloonWidth;
	private float mBalloonHeight;
	private float mBalloonTextSize;
	private float mBalloonYCorrection;
	private String mStringToPlay;
	private int mStringIndex;
	private boolean mPlaying;
	/**
	 * Reused [x, y] buffer that onKeyPress fills with the balloon position and passes to
	 * showBalloon.
	 */
	private int[] mHintLocationToSkbContainer = new int[2];
	/**
	 * Last accepted touch point in BELL_TAP mode, updated only when an event is not dropped as a
	 * small move.
	 */
	private int mXLast;
	private int mYLast;
	/**
	 * Set by onKeyPress when the pressed key's code is in 'a'..'z'; read on ACTION_UP to turn the
	 * highlighted character back into a key code.
	 */
	private boolean mIsABCKey;
	/**
	 * Created here, so onTouchEvent takes the translator path unless the field is later set to
	 * null.
	 */
	MultiTouchEventTranslator mMTETranslator = new MultiTouchEventTranslator();
	/**
	 * Filled by findKeys, indexed by a key's first code in the range 0..255.
	 */
	private Keyboard.Key[] mAsciiKeys = new Keyboard.Key[256];
	Handler mHandler2;

	/**
	 * Reassigned for every function key in onDraw; it starts with the same resource as
	 * mFunctionKeyBackground.
	 */
	private Drawable mKeyBackground;
	private Drawable mFunctionKeyHold;
	private Drawable mDeleteKeyBackground;
	private Drawable mFunctionKeyBackground;

	private Drawable itapHighlightIcon;
	private Drawable tapHighlightIcon;
	private Drawable enHighlightIcon;
	private Drawable cnHighlightIcon;
	private Drawable numHighlightIcon;

	private Drawable chSymHighlightIcon;
	private Drawable enSymHighlightIcon;
	private Drawable emotionHighlightIcon;
	private Drawable urlHighlightIcon;
	private int mFunctionPaddingTop;
	private int mFunctionKeyTextSize;
	private boolean mDownDelivered;
	/**
	 * False on symbol keyboards, otherwise taken from the service in setKeyboard; when false, the
	 * EN and CN_BELL keys are drawn disabled.
	 */
	private boolean mIsLanguageKeyEnabled;
	private boolean mIsLongShiftSupported;
	/**
	 * Resource flag that makes isPreviewNeeded return false in every mode.
	 */
	private boolean mForceKeyPopupDisabled;
	/**
	 * Snapshot of the key taken at the last non-move press; slides change only its mCurrentHlChar,
	 * and ACTION_UP reads it to pick the code to send.
	 */
	private SoftKey mSoftKeyDown;
    /**
     * True between onShiftTouchDown and onShiftTouchUp. While true, setShifted leaves the shift
     * state unchanged, and a long press on shift can send SHIFT_LONG_PRESS.
     */
    boolean mShiftFreeze = false;

	/**
	 * The state used for MultiDown key.
	 */
	public class SoftKey {
		/**
		 * Key width of current down event.
		 */
		int mWidth = 0;

		/**
		 * Key height of current down event.
		 */
		int mHeight = 0;

		/**
		 * Left coordinate of key of current down event.
		 */
		int mX = 0;

		/**
		 * Top coordinate of key of current down event.
		 */
		int mY = 0;

		/**
		 * Key code of current down event.
		 */
		int mKeyCode = 0;

		/**
		 * Key code of current highlighted character of ABC key.
		 */
		int mCurrentHlCharCode = 0;

		/**
		 * Keyboard index of current down event
		 */
		int mKeyIndex = -1;

		/**
		 * Current highlighted character for fast balloon popup.
		 */
		String mCurrentHlChar = "";

		/**
		 * Default highlighted character for fast balloon popup.
		 */
		String mDefaultHlChar = "";

		/**
		 * key label of current down event
		 */
		String mKeyLabel = "";

		/**
		 * key icon of current down event.
		 */
		Drawable mKeyIcon = null;
	}

	/**
	 * Fast balloon popup moving directions
	 */
	public enum MOVE_DIRECTIONS {
		/**
		 * MOVE_INVALID covers no movement and moves too diagonal to classify;
		 * calculateCurrentHlChar ignores it.
		 */
		MOVE_LEFT, MOVE_RIGHT, MOVE_UP, MOVE_DOWN, MOVE_INVALID
	}

	private static final int MSG_TOUCH_DOWN = 1;
	private static final int MSG_TOUCH_UP = 2;
	public LatinKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Both constructors end in onInit, so the balloon and cached drawables exist before any
		// touch or draw.
		onInit(context, attrs);
	}

	public LatinKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		onInit(context, attrs);
	}

	/**
	 * Until this is called, setKeyboard leaves mIsLanguageKeyEnabled at its previous value.
	 */
	public void setInputMethodService(LatinIME service) {
		mService = service;
	}

	/**
	 * Caches every drawable, dimension and flag used by touch handling and onDraw, so later code
	 * never reads resources again.
	 */
	private void onInit(Context context, AttributeSet attrs) {
		Resources r = context.getResources();
		mBalloonPopup = new BalloonHint(context, this,
				Integer.MIN_VALUE);
		mBalloonBackground = r.getDrawable(R.drawable.balloon_bg);
		mBalloonWidth = r.getDimension(R.dimen.balloon_width);
		mBalloonHeight = r.getDimension(R.dimen.balloon_height);
		mBalloonTextSize = r.getDimension(R.dimen.balloon_text_size);
		mBalloonYCorrection = r.getDimension(R.dimen.balloon_y_correction);

		mKeyBackground = r.getDrawable(R.drawable.btn_function_key);
		mFunctionKeyHold = r.getDrawable(R.drawable.moto_function_key_pressed);
		mDeleteKeyBackground = r.getDrawable(R.drawable.btn_delete_key);
		mFunctionKeyBackground = r.getDrawable(R.drawable.btn_function_key);
		itapHighlightIcon = r.getDrawable(R.drawable.moto_itap_icon_blk);
		tapHighlightIcon = r.getDrawable(R.drawable.moto_tap_icon_blk);
		enHighlightIcon = r.getDrawable(R.drawable.ch_change_en_2);
		cnHighlightIcon = r.getDrawable(R.drawable.moto_chinese_icon_blk);
		numHighlightIcon = r.getDrawable(R.drawable.moto_number_icon_blk);
		chSymHighlightIcon = r.getDrawable(R.drawable.moto_chinese_symbol_icon_press);
		enSymHighlightIcon = r.getDrawable(R.drawable.moto_english_symbol_icon_press);
		emotionHighlightIcon = r.getDrawable(R.drawable.moto_smiley_popup_icon);
		urlHighlightIcon = r.getDrawable(R.drawable.moto_www_icon_press);
		mFunctionPaddingTop = r.getDimensionPixelSize(R.dimen.function_key_padding_top);
		mFunctionKeyTextSize = r.getDimensionPixelSize(R.dimen.function_keyTextSize);
		mIsLongShiftSupported = r.getBoolean(R.bool.shift_long_press);
		mForceKeyPopupDisabled = r.getBoolean(R.bool.force_key_popup_disabled);
		mHoldTextKey = false;
	}

	/**
	 * A balloon that needForceDismiss reports is dismissed at once before showing. A hidden
	 * balloon is shown at the given location; a visible one is moved there, keeping its current
	 * width and height.
	 */
	private void showBalloon(BalloonHint balloon, int[] balloonLocationToSkb,
			boolean movePress) {
		long delay = 0;
		if (balloon.needForceDismiss()) {
			balloon.delayedDismiss(0);
		}
		if (!balloon.isShowing()) {
			balloon.delayedShow(delay, balloonLocationToSkb);
		} else {
			balloon.delayedUpdate(delay, balloonLocationToSkb,
					balloon.getWidth(), balloon.getHeight());
		}
	}

	public void setPhoneKeyboard(Keyboard phoneKeyboard) {
	}

	/**
	 * Hides the balloon at once, but only if it is showing.
	 */
	public void dismissPopup(){
	    if(mBalloonPopup.isShowing()){
	        mBalloonPopup.dismiss();
	    }
	}

    /**
     * Depends only on the current input keyboard and the resource flag: false for the ITAP, NUMBER
     * and PHONE keyboards or when popups are forced off, true otherwise.
     */
    private boolean isPreviewNeeded(MotionEvent event){
        int mode = InputMode.getInputKeyboard();
        if (mode != LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP
                && mode != LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER
                && mode != LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE
                && !mForceKeyPopupDisabled) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * A point that falls on no key maps to key code 0, so it counts as not a text key.
	 */
	private boolean isTextKeys(int x, int y) {
		boolean isTextkey = false;
		SoftKey thisKey = mapToKey(x, y);

		if (thisKey.mKeyCode >= 'a' && thisKey.mKeyCode <= 'z') {
			isTextkey = true;
		}
		return isTextkey;
	}

	/**
	 * The INVALID keyboard consumes nothing. Otherwise the result is whatever the translator
	 * reports, or onSingleTouchEvent's result when there is no translator.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = false;
		if (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_INVALID) {
			return false;
		} else if (mMTETranslator == null) {
			retVal = onSingleTouchEvent(event);
		} else {
			if (mMTETranslator.getSkbStateCallback() == null) {
				mMTETranslator.setSkbStateCallback(this);
			}

			retVal = mMTETranslator.onTouchEvent(event);
		}
		return retVal;
	}

	/**
	 * Always returns true. Modes other than BELL_TAP only set the preview flag and pass the event
	 * to the base view; BELL_TAP splits on mHoldTextKey.
	 */
	@Override
	public boolean onSingleTouchEvent(MotionEvent event) {
		if (InputMode.getInputKeyboard() != LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP) {
		    setPreviewEnabled(isPreviewNeeded(event));
			super.onTouchEvent(event);
		} else {
			setPreviewEnabled(false);
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mHoldTextKey = isTextKeys(x, y);
			}

			// Key under the current point, used on ACTION_UP to clear the pressed look of the key
			// the finger is lifted from.
			SoftKey sk = mapToKey(x, y);

			if (!mHoldTextKey) {
				setPreviewEnabled(false);
				// In the non-letter path the balloon is hidden on every event. When a release
				// lands on a letter key, abortKeyup is called before the event is forwarded.
				dismissPopup();
				if (event.getAction() == MotionEvent.ACTION_UP
						&& isTextKeys(x, y)) {
					super.abortKeyup();
				}

				super.onTouchEvent(event);
				this.mXLast = x;
				this.mYLast = y;
			} else {
				setPreviewEnabled(true);
				// ignore small moves within the tolerance
				if ((event.getAction() == MotionEvent.ACTION_MOVE)
						&& ((Math.abs(x - mXLast) <= MOVE_TOLERANCE) && (Math
								.abs(y - mYLast) <= MOVE_TOLERANCE))) {
					// Example: last point (100,100) and a move to (115,90) gives 15 and 10, both
					// within 20, so the move is dropped. mXLast and mYLast stay at (100,100), so a
					// later move to (125,100) is accepted because dx is 25.
					return true;
				}

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// movePress false maps mSoftKeyDown afresh at the down point and shows the
					// balloon before the service hears onPress.
					this.onKeyPress(x, y, false, MOVE_DIRECTIONS.MOVE_INVALID);
					if (LatinKeyboardView.POPUPWINDOW_FOR_PRESSED_UI) {
						if (mService != null) {
							if (mSoftKeyDown != null)
								mService.onPress(mSoftKeyDown.mKeyCode);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					// Direction is measured from the last accepted point, not from the down point.
					MOVE_DIRECTIONS direction = this.calculateMoveDirection(
							this.mXLast, this.mYLast, x, y);
					onKeyMove(x, y, direction);
					break;
				case MotionEvent.ACTION_UP:
					// The balloon is hidden after a 200 ms delay, leaving the final highlight
					// visible briefly.
					mBalloonPopup.delayedDismiss(200);

					if (sk.mKeyIndex != -1) {
						invalidateUnpressedKey(sk.mKeyIndex, false);
					}
					// Both the key under the release point and the key the gesture started on are
					// drawn unpressed, so a slide off the key leaves neither looking pressed.
					if ((mSoftKeyDown.mKeyIndex != -1)
							&& (mSoftKeyDown.mKeyIndex != sk.mKeyIndex)) {
						invalidateUnpressedKey(mSoftKeyDown.mKeyIndex,
								false);
					}

					// The code sent is the key code plus the position of the highlighted character
					// in the label. Example: code 'a' with label "abc" and highlight "b" gives
					// index 1 and sends 'b'. An empty highlight, as with a one-character label,
					// gives index 0 and sends the key code itself.
					if (mIsABCKey) {
						int index = mSoftKeyDown.mKeyLabel
								.indexOf(mSoftKeyDown.mCurrentHlChar);
						mSoftKeyDown.mCurrentHlCharCode = mSoftKeyDown.mKeyCode
								+ index;
					}

					int[] keyCodes = { mSoftKeyDown.mCurrentHlCharCode };
					// Nothing is sent when the gesture started outside every key.
					if ((mSoftKeyDown.mKeyIndex != -1) && (mService != null)) {
						mService.onKey(mSoftKeyDown.mCurrentHlCharCode,
								keyCodes);
					}
					break;
				default:
					break;
				}

				mXLast = x;
				mYLast = y;
			}
		}
		return true;
	}

	/**
	 * The slope uses integer division. Example: dx 30, dy 70 gives 2, which is vertical, so
	 * MOVE_DOWN. dx 30, dy 20 gives 0, which is horizontal, so MOVE_RIGHT. dx 30, dy 40 gives
	 * exactly 1, which matches neither branch and stays MOVE_INVALID; no movement at all is also
	 * MOVE_INVALID.
	 */
	private MOVE_DIRECTIONS calculateMoveDirection(int startX, int startY,
			int stopX, int stopY) {
		MOVE_DIRECTIONS direction = MOVE_DIRECTIONS.MOVE_INVALID;

		if ((stopX == startX)
				|| (Math.abs((stopY - startY) / (stopX - startX)) > 1)) {
			if (stopY > startY) {
				direction = MOVE_DIRECTIONS.MOVE_DOWN;
			} else if (stopY < startY) {
				direction = MOVE_DIRECTIONS.MOVE_UP;
			}
		} else if ((stopY == startY)
				|| (Math.abs((stopY - startY) / (stopX - startX)) < 1)) {

			if (stopX > startX) {
				direction = MOVE_DIRECTIONS.MOVE_RIGHT;
			} else if (stopX < startX) {
				direction = MOVE_DIRECTIONS.MOVE_LEFT;
			}
		}
		return direction;
	}

	/**
	 * Scans the keys in order and takes the first whose interior holds the point. The tests are
	 * strict, so a point exactly on a key edge matches nothing. With no keyboard or no match, the
	 * result keeps index -1, code 0 and an empty label.
	 */
	private SoftKey mapToKey(int x, int y) {
		SoftKey mappedKey = new SoftKey();

		if ((getKeyboard() == null) || (getKeyboard().getKeys() == null)) {
			return mappedKey;
		}

		for (int i = 0; i < getKeyboard().getKeys().size(); i++) {
			int keyX = getKeyboard().getKeys().get(i).x;
			int keyY = getKeyboard().getKeys().get(i).y;
			int keyWidth = getKeyboard().getKeys().get(i).width;
			int keyHeight = getKeyboard().getKeys().get(i).height;

			if ((x > keyX) && (y > keyY) && (x < keyX + keyWidth)
					&& (y < keyY + keyHeight)) {
				mappedKey.mHeight = keyHeight;
				mappedKey.mWidth = keyWidth;
				mappedKey.mX = keyX;
				mappedKey.mY = keyY;
				mappedKey.mCurrentHlCharCode = getKeyboard()
						.getKeys().get(i).codes[0];
				mappedKey.mKeyCode = getKeyboard().getKeys()
						.get(i).codes[0];
				mappedKey.mKeyLabel = (String) getKeyboard().getKeys()
						.get(i).label;
				mappedKey.mKeyIcon = getKeyboard().getKeys()
						.get(i).icon;
				// getKeyIndices gets a 12-slot buffer pre-filled with -1; only its returned index
				// is kept.
				int[] keyCodes = new int[12];
				Arrays.fill(keyCodes, -1);
				mappedKey.mKeyIndex = this.getKeyIndices(x, y, keyCodes);
				break;
			}
		}

		// The default highlight is the label's second character, so "abc" starts on "b"; labels of
		// one character or none keep an empty default.
		if ((mappedKey.mKeyLabel != null) && (mappedKey.mKeyLabel.length() > 1)) {
			mappedKey.mDefaultHlChar = mappedKey.mKeyLabel.substring(1, 2);
		}

		// A new SoftKey starts with an empty mCurrentHlChar, so it ends up equal to
		// mDefaultHlChar.
		if ((mappedKey.mCurrentHlChar != null)
				&& (mappedKey.mCurrentHlChar.length() != 0)) {
			return mappedKey;
		} else {
			mappedKey.mCurrentHlChar = mappedKey.mDefaultHlChar;
			return mappedKey;
		}
	}

	/**
	 * Returns 0 before any press has been recorded. While the down key is valid the same key is
	 * kept and only its highlight moves; otherwise the point is mapped afresh as a new press.
	 */
	private int onKeyMove(int x, int y, MOVE_DIRECTIONS direction) {
		int keyIndex = 0;

		if (mSoftKeyDown == null) {
			return keyIndex;
		}

		if (mSoftKeyDown.mKeyIndex != -1) {
			keyIndex = onKeyPress(x, y, true, direction);
		} else {
			keyIndex = onKeyPress(x, y, false, direction);
		}

		return keyIndex;
	}

	/**
	 * Moves mSoftKeyDown's highlight through its label; the key must already be set with a
	 * non-null label. A repeated character in a label is found at its first position.
	 */
	private void calculateCurrentHlChar(MOVE_DIRECTIONS direction, int rows) {
		if (direction == MOVE_DIRECTIONS.MOVE_INVALID) {
			return;
		}

		int index;

		// One row: left and right step one character and stop at the ends. Example with "abc" on
		// "b": left gives "a", and a second left stays on "a". Up and down change nothing.
		if (rows == 1) {
			switch (direction) {
			case MOVE_LEFT:
				index = mSoftKeyDown.mKeyLabel
						.indexOf(mSoftKeyDown.mCurrentHlChar) - 1;
				index = index < 0 ? 0 : index;
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, index + 1);

				break;
			case MOVE_RIGHT:
				index = mSoftKeyDown.mKeyLabel
						.indexOf(mSoftKeyDown.mCurrentHlChar) + 1;
				index = index > (mSoftKeyDown.mKeyLabel.length() - 1) ? mSoftKeyDown.mKeyLabel
						.length() - 1
						: index;
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, index + 1);

				break;
			default:
				break;
			}
		} else if (rows == 2) {
			switch (direction) {
			case MOVE_LEFT:
				index = mSoftKeyDown.mKeyLabel
						.indexOf(mSoftKeyDown.mCurrentHlChar);
				index = ((index == 1) ? index - 1 : index - 2);
				index = index < 0 ? 0 : index;
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, index + 1);

				break;
			case MOVE_RIGHT:
				index = mSoftKeyDown.mKeyLabel
						.indexOf(mSoftKeyDown.mCurrentHlChar);
				index = ((index == 1) ? index + 2 : index + 1);
				index = index > (mSoftKeyDown.mKeyLabel.length() - 1) ? mSoftKeyDown.mKeyLabel
						.length() - 1
						: index;
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, index + 1);

				break;
			case MOVE_UP:
				index = 2;
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, 3);

				break;
			case MOVE_DOWN:
				index = mSoftKeyDown.mKeyLabel
						.indexOf(mSoftKeyDown.mCurrentHlChar);
				index = ((index == 2) ? index - 1 : index);
				mSoftKeyDown.mCurrentHlChar = mSoftKeyDown.mKeyLabel
						.substring(index, index + 1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Returns the pressed key's index, or -1 when a fresh press hits no key. Only a fresh press
	 * (movePress false) re-maps mSoftKeyDown and updates which key is drawn pressed. A slide
	 * reuses the stored key and only moves its highlight.
	 */
	private int onKeyPress(int x, int y, boolean movePress,
			MOVE_DIRECTIONS direction) {
		int keyIndex = -1;

		float textSize;
		float hlTextSize;
		Drawable balloonBg;
		Drawable icon;

		balloonBg = mBalloonBackground;
		textSize = mBalloonTextSize;
		hlTextSize = textSize;
		mBalloonPopup.setBalloonBackground(balloonBg);

		int desired_width = (int) mBalloonWidth;
		int desired_height = (int) mBalloonHeight;

		int oldKeyIndex = -1;

		if (this.mSoftKeyDown != null) {
			oldKeyIndex = this.mSoftKeyDown.mKeyIndex;
		}

		if (!movePress) {
			this.mSoftKeyDown = this.mapToKey(x, y);
			if (mSoftKeyDown.mKeyIndex == -1) {
				return keyIndex;
			}
			invalidateUnpressedKey(mSoftKeyDown.mKeyIndex, true);
			if(oldKeyIndex != -1 && oldKeyIndex != mSoftKeyDown.mKeyIndex) {
				invalidateUnpressedKey(oldKeyIndex, false);
			}
		}

		icon = mSoftKeyDown.mKeyIcon;
		if (mSoftKeyDown.mKeyCode >= 'a' && mSoftKeyDown.mKeyCode <= 'z') {
			mBalloonPopup.setEnglishLetterFlag(true);
			mIsABCKey = true;
		} else {
			mBalloonPopup.setEnglishLetterFlag(false);
			mIsABCKey = false;
		}

		// Three balloon layouts: the key's icon; a letter key's label with its highlighted
		// character in red, laid out in one or two rows; or the plain label.
		if (icon != null) {
			mBalloonPopup.setBalloonConfig(icon, desired_width, desired_height);
		} else if (mIsABCKey) {
			int rows = ((mSoftKeyDown.mKeyLabel != null) && (mSoftKeyDown.mKeyLabel
					.length() == 4)) ? 2 : 1;
			if (movePress) { // calculate the Current HighLight Char
				this.calculateCurrentHlChar(direction, rows);
			}
			mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel, textSize,
					true, COLOR_BLACK, mSoftKeyDown.mCurrentHlChar,
					hlTextSize, true, Color.RED, desired_width, desired_height,
					rows);
		} else {
			mBalloonPopup.setBalloonConfig(mSoftKeyDown.mKeyLabel, textSize,
					true, COLOR_BLACK, desired_width, desired_height);
		}

		// The balloon is configured before its size is read, then centred over the key. Example:
		// key x 100, width 60, balloon width 120 gives 100 - 30 = 70 plus left padding. A negative
		// result falls back to the key's own x without padding.
		mHintLocationToSkbContainer[0] = getPaddingLeft() + mSoftKeyDown.mX
				+ (-(mBalloonPopup.getWidth() - mSoftKeyDown.mWidth) / 2);
		if (mHintLocationToSkbContainer[0] < 0)
			mHintLocationToSkbContainer[0] = mSoftKeyDown.mX;

		// The balloon's bottom sits above the key's top, raised further by mBalloonYCorrection.
		mHintLocationToSkbContainer[1] = getPaddingTop() + mSoftKeyDown.mY
				- mBalloonPopup.getHeight() - ((int) mBalloonYCorrection);
				
		// Only letter keys show the balloon; an icon or other key just updates its configuration.
		if (mIsABCKey) {
			if (LatinKeyboardView.POPUPWINDOW_FOR_PRESSED_UI
					|| (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP)) {
				showBalloon(mBalloonPopup, mHintLocationToSkbContainer,
						movePress);
			}
		}

		keyIndex = mSoftKeyDown.mKeyIndex;
		return keyIndex;
	}

    /**
     * Returns true when one of the special cases below matches, even when the shift case sends
     * nothing, and false for any other key. SHIFT_LONG_PRESS goes out only while a shift touch is
     * held, the keyboard is shifted and it is not already locked.
     */
    @Override
    protected boolean onLongPress(Keyboard.Key key) {
        if (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP) {
            setPreviewEnabled(false);
        } else {
            setPreviewEnabled(true);
        }
        if (key.codes[0] == LatinKeyboard.KEYCODE.SWITCH) {
            getOnKeyboardActionListener().onKey(LatinKeyboard.KEYCODE.SWITCH_LONG_PRESS, null);
        } else if (key.codes[0] == Keyboard.KEYCODE_SHIFT
                && mIsLongShiftSupported) {
            if(mShiftFreeze && isShifted()) {
                LatinKeyboard kbd = (LatinKeyboard)getKeyboard();
                if (kbd != null && !kbd.isShiftLocked()) {
                    getOnKeyboardActionListener().onKey(LatinKeyboard.KEYCODE.SHIFT_LONG_PRESS, null);
                    invalidate();
                }
            }
        } else if (key.codes[0] == LatinKeyboard.KEYCODE.CN_BELL) {
            getOnKeyboardActionListener().onKey(LatinKeyboard.KEYCODE.CN_BELL_LONG_PRESS, null);
            invalidate();
        } else if((key.codes[0] == '0') && (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE)){
			// On the phone keyboard a long press on '0' types '+'.
			getOnKeyboardActionListener().onKey('+', null);
        } else {
            return false;
        }
        return true;
    }

	/**
	 * Resets the preview flag for the new keyboard and refreshes whether the language keys are
	 * usable. With no service set, the previous value is kept on non-symbol keyboards.
	 */
	@Override
	public void setKeyboard(Keyboard k) {
		super.setKeyboard(k);
		if (InputMode.getInputKeyboard() == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP) {
			setPreviewEnabled(false);
		} else {
			setPreviewEnabled(true);
		}
		if (InputMode.isSymbolKeyboard(InputMode.getInputKeyboard())) {
			mIsLanguageKeyEnabled = false;
		} else {
			if (mService != null) {
				mIsLanguageKeyEnabled = mService.isKeyEnabled(LatinKeyboard.KEYCODE.EN);
			}
		}
	}

	/**
	 * Index the keys with ASCII codes by their key code.
	 */
	private void findKeys() {
		// Codes outside 0..255 are skipped, a later key with the same code overwrites an earlier
		// one, and entries left by a previous keyboard are not cleared.
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (int i = 0; i < keys.size(); i++) {
			int code = keys.get(i).codes[0];
			if (code >= 0 && code <= 255) {
				mAsciiKeys[code] = keys.get(i);
			}
		}
	}

	void startPlaying(String s) {
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

    /**
     * Does nothing when language keys are enabled. Otherwise it draws the EN or CN_BELL highlight
     * icon at the canvas origin, which the caller has moved to the icon position. The icon is
     * sized to the key's own icon, and the method returns whether it drew.
     */
    private boolean getLanguageKeyIcon(Keyboard.Key k, Canvas canvas) {
        boolean result = false;
        if (mIsLanguageKeyEnabled) {
            return result;
        }
        switch(k.codes[0]) {
            case LatinKeyboard.KEYCODE.EN:
                enHighlightIcon.setBounds(0, 0,
                        k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                enHighlightIcon.draw(canvas);
                result = true;
                break;

            case LatinKeyboard.KEYCODE.CN_BELL:
                cnHighlightIcon.setBounds(0, 0,
                        k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                cnHighlightIcon.draw(canvas);
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Only EN and CN_BELL can be disabled, and only while mIsLanguageKeyEnabled is false.
     */
    private boolean isKeyDisabled(Keyboard.Key k) {
        boolean result = false;
        if (mIsLanguageKeyEnabled) {
            return result;
        }
        switch(k.codes[0]) {
            case LatinKeyboard.KEYCODE.EN:
            case LatinKeyboard.KEYCODE.CN_BELL:
                result = true;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Overrides the pressed and unpressed text colours with black for a disabled EN key.
     */
    private boolean getLanguageKeyLabel(Keyboard.Key k, Paint p) {
        boolean result = false;
        if (k.codes[0] == LatinKeyboard.KEYCODE.EN && !mIsLanguageKeyEnabled) {
            p.setColor(Color.BLACK);
            result = true;
        }
        return result;
    }

	/**
	 * Returns true when it has taken over the icon drawing, so onDraw skips k.icon. A key counts
	 * as highlighted when it is the InputMode highlight-state key, or a function key being
	 * pressed. Without a highlight, only a disabled language key gets an icon here. A highlighted
	 * key without iconPreview reports false so the normal icon is drawn.
	 */
	private boolean getHighlightIcon(Keyboard.Key k, Canvas canvas) {

		boolean isHighlight =
                (InputMode.getHighlightStateKey() == k.codes[0])
                || (k.pressed && LatinKeyboard.isFunctionKey(k.codes[0]));

        if (!isHighlight) {
            isHighlight = getLanguageKeyIcon(k, canvas);
        } else if (k.iconPreview == null) {
            isHighlight = false;
        } else {

            // Pressed keys in this list first draw their preview icon, and the per-code icon from
            // the next switch is laid over it. A highlighted code found in neither switch ends up
            // with no icon at all.
            if (k.pressed) { // draw the preview icon for pressed keys
                switch (k.codes[0]) {
                case LatinKeyboard.KEYCODE.SYM_EMOTION:
                case LatinKeyboard.KEYCODE.URL:
                case LatinKeyboard.KEYCODE.EN_SYMBOL:
                case LatinKeyboard.KEYCODE.CN_SYMBOL:
                case LatinKeyboard.KEYCODE.EMOTION_TABLET:
                case LatinKeyboard.KEYCODE.RETURN:
                case LatinKeyboard.KEYCODE.EMOTION:
                case LatinKeyboard.KEYCODE.SWITCH:
                case Keyboard.KEYCODE_DELETE:
                case Keyboard.KEYCODE_MODE_CHANGE:
                case LatinKeyboard.KEYCODE.ENTER:
                case LatinKeyboard.KEYCODE.SPACE:
                    k.iconPreview.setBounds(0, 0, k.icon.getIntrinsicWidth(),
                            k.icon.getIntrinsicHeight());
                    k.iconPreview.draw(canvas);
                    break;
                default:
                    break;
                }
            }

            switch (k.codes[0]) {
            case LatinKeyboard.KEYCODE.EN:
                // getLanguageKeyIcon draws this same icon when language keys are disabled and
                // returns false when they are enabled, so the icon is drawn exactly once either
                // way.
                if (!getLanguageKeyIcon(k, canvas)) {
                    enHighlightIcon.setBounds(0, 0, k.icon
                            .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                    enHighlightIcon.draw(canvas);
                }
                break;

            case LatinKeyboard.KEYCODE.CN_BELL:
                if (!getLanguageKeyIcon(k, canvas)) {
                    cnHighlightIcon.setBounds(0, 0, k.icon
                            .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                    cnHighlightIcon.draw(canvas);
                }
                break;

            case LatinKeyboard.KEYCODE.NUMBER:
                numHighlightIcon.setBounds(0, 0,
                        k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                numHighlightIcon.draw(canvas);
                break;

            case LatinKeyboard.KEYCODE.TAP:
                tapHighlightIcon.setBounds(0, 0,
                        k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                tapHighlightIcon.draw(canvas);
                break;

            case LatinKeyboard.KEYCODE.ITAP:
                itapHighlightIcon.setBounds(0, 0, k.icon
                        .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                itapHighlightIcon.draw(canvas);
                break;

            case LatinKeyboard.KEYCODE.URL:
                urlHighlightIcon.setBounds(0, 0,
                        k.icon.getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                urlHighlightIcon.draw(canvas);
                break;
            case LatinKeyboard.KEYCODE.SYM_EMOTION:
            case LatinKeyboard.KEYCODE.EMOTION_TABLET:
            case LatinKeyboard.KEYCODE.EMOTION:
                emotionHighlightIcon.setBounds(0, 0, k.icon
                        .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                emotionHighlightIcon.draw(canvas);
                break;

            case LatinKeyboard.KEYCODE.CN_SYMBOL:
                chSymHighlightIcon.setBounds(0, 0, k.icon
                        .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                chSymHighlightIcon.draw(canvas);
                break;

            case LatinKeyboard.KEYCODE.EN_SYMBOL:
                enSymHighlightIcon.setBounds(0, 0, k.icon
                        .getIntrinsicWidth(), k.icon.getIntrinsicHeight());
                enSymHighlightIcon.draw(canvas);
                break;
            default:
                break;
            }
        }
        return isHighlight;
    }

	/**
	 * Only function keys are redrawn, on top of what the base view painted. The canvas is moved to
	 * each key's top-left and moved back at the end, so the net translation per key is zero.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<Keyboard.Key> keys = getKeyboard().getKeys();
		for (int i = 0; i < keys.size(); i++) {
			Keyboard.Key k = keys.get(i);

			if (!LatinKeyboard.isFunctionKey(k.codes[0])) {
				continue;
			}

			// Delete always uses its own background. The highlight-state key uses the held
			// background unless it is disabled. A disabled key is also forced to the empty
			// (normal) drawable state, so it never looks pressed.
			if (k.codes[0] == Keyboard.KEYCODE_DELETE) {
				mKeyBackground = mDeleteKeyBackground;
			} else if (InputMode.getHighlightStateKey() == k.codes[0] && !isKeyDisabled(k)) {
				mKeyBackground = mFunctionKeyHold;
			} else {
				mKeyBackground = mFunctionKeyBackground;
			}
			final int[] KEY_STATE_NORMAL = { };
			int[] drawableState = k.getCurrentDrawableState();
			if (isKeyDisabled(k)) {
				drawableState = KEY_STATE_NORMAL;
			}
			mKeyBackground.setState(drawableState);

			Rect keyBounds = new Rect(k.x, k.y, k.x + k.width, k.y + k.height);
			keyBounds.offset(getPaddingLeft(), getPaddingTop());
			Rect p = new Rect(0, 0, 0, 0);
			mKeyBackground.getPadding(p);

			mKeyBackground.setBounds(0, 0,
					keyBounds.width(), keyBounds.height());
			canvas.translate(keyBounds.left, keyBounds.top);
			mKeyBackground.draw(canvas);

			if (k.label != null) {
				Paint paint = new Paint();

				paint.setAntiAlias(true);
				paint.setTextSize(mFunctionKeyTextSize);
				// The colour order matters: pressed black, unpressed white, then a pressed EN key
				// white, and finally a disabled EN key black through getLanguageKeyLabel.
				if (k.pressed) {
					paint.setColor(Color.BLACK);
				} else {
					paint.setColor(Color.WHITE);
				}
				if (k.codes[0] == LatinKeyboard.KEYCODE.EN
                  && k.pressed) {
                    paint.setColor(Color.WHITE);
                }
                getLanguageKeyLabel(k, paint);
				paint.setTextAlign(Paint.Align.CENTER);
				// Baseline example: height 60, text size 20 and descent 5 give 30 + 7.5 = 37.5,
				// plus mFunctionPaddingTop.
				canvas.drawText(k.label.toString(), k.width / 2.0f, k.height
						/ 2.0f + (paint.getTextSize() - paint.descent()) / 2.0f
						+ mFunctionPaddingTop, paint);
			} else if (k.icon != null) {
				// Horizontal centring uses the background's padding, vertical does not. Example:
				// width 80, padding 4 and 4, icon 32 gives (80 - 8 - 32) / 2 + 4 = 24. Height 60
				// with icon 32 gives 14.
				float drawableX = (k.width - p.left - p.right - k.icon
						.getIntrinsicWidth()) / 2.0f + p.left;
				float drawableY = (k.height - k.icon
						.getIntrinsicHeight()) / 2.0f;

				canvas.translate(drawableX, drawableY);

				if (!getHighlightIcon(k, canvas)) {
					k.icon.setBounds(0, 0, k.icon.getIntrinsicWidth(),
							k.icon.getIntrinsicHeight());
					k.icon.draw(canvas);
				}

				canvas.translate(-drawableX, -drawableY);

			}
			canvas.translate(-keyBounds.left, -keyBounds.top);
		}
	}

	/**
	 * Both groups return true; only keyboard modes in neither list, such as INVALID, report false.
	 */
	@Override
	public boolean isMultiTouchEnabled() {
		boolean enabled = false;
		int mode = InputMode.getInputKeyboard();
		switch (mode) {
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_CH_SHIFT:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EN_SHIFT:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_EMOTION:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_SYM_URL:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY:
			enabled = true;
			break;

		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_NUMBER:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE:
		case LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_PHONE_SYMBOL:
		case LatinKeyboard.KEYBOARD.PINYIN_KEYBOARD_BELL:
			enabled = true;
			break;

		default:
			break;
		}
		return enabled;
	}

	/**
	 * The hit index is checked against mKeys before use. The result is true only for the shift key
	 * on the QWERTY, PINYIN_BELL, BELL_ITAP and BELL_TAP keyboards.
	 */
	@Override
    public boolean isOnShiftKey(MotionEvent me) {
        boolean ret = false;
        int x = (int)me.getX();
        int y = (int)me.getY();
        // Find the key under the touch point
        int ki = getKeyIndices(x, y, null);
        if (-1 != ki && ki < mKeys.length) {
            Keyboard.Key key = mKeys[ki];
            if (key.codes[0] == Keyboard.KEYCODE_SHIFT) {
                int mode = InputMode.getInputKeyboard();
                if (mode == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_QWERTY
                        || mode == LatinKeyboard.KEYBOARD.PINYIN_KEYBOARD_BELL
                        || mode == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_ITAP
                        || mode == LatinKeyboard.KEYBOARD.LATIN_KEYBOARD_BELL_TAP) {
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Starts the shift freeze that setShifted and onLongPress read.
     */
    @Override
    public void onShiftTouchDown() {
        mShiftFreeze = true;
    }
    
    @Override
    public void onShiftTouchUp() {
        mShiftFreeze = false;
    }

    @Override
    public void onResetKeyboard() {
        super.onResetKeyboard();
    }

    /**
     * True for delete, enter, space and any key with a label. False for shift, mode change,
     * unlabelled keys, and points that hit no key.
     */
    @Override
    public boolean isMTouchUpNeededForKey(MotionEvent me) {
        boolean ret = true;

        int x = (int)me.getX();
        int y = (int)me.getY();
        // Find the key under the touch point
        int ki = getKeyIndices(x, y, null);
        if (-1 != ki && ki < mKeys.length) {
            Keyboard.Key key = mKeys[ki];
            if (key.codes[0] != Keyboard.KEYCODE_DELETE
                && key.codes[0] != LatinKeyboard.KEYCODE.ENTER
                && key.codes[0] != LatinKeyboard.KEYCODE.SPACE) {
                if (key.codes[0] == Keyboard.KEYCODE_SHIFT
                    || key.codes[0] == Keyboard.KEYCODE_MODE_CHANGE) {
                    ret = false;
                } else if (key.label == null) {
                    ret = false;
                }
            }
        } else {
            ret = false;
        }
        return ret;
    }
    
    /**
     * While a shift touch is held, requests are ignored and the current shift state is returned
     * unchanged.
     */
    @Override
    public boolean setShifted(boolean shifted) {
        if (mShiftFreeze) {
            return isShifted();
        } else {
            return super.setShifted(shifted);
        }
    }
}
