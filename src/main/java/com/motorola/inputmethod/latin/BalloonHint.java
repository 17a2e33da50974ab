/*
 * Displays a non-touchable, unclipped popup whose content is a BalloonView. Each setBalloonConfig
 * overload fills the view's fields and paints, then measures the view with the given size and the
 * mode chosen at construction, and sizes the popup to that measurement. delayedShow, delayedUpdate
 * and delayedDismiss all go through post, which keeps at most one pending action, so each call
 * cancels whatever was scheduled before it. Positions are given relative to the parent and are
 * converted to window coordinates only when the action runs.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup over the keyboard that shows the pressed key: its icon, its label, or its letters with
 * the highlighted one in its own colour (four letters take two rows, index 2 above index 1).
 * Showing, moving and dismissing run after the given delay on the main thread.
 */
public class BalloonHint extends PopupWindow {
    private final View mParent;
    private final int mMeasureSpecMode;
    private final BalloonView mBalloonView;
    /**
     * Bound to the main looper, so scheduled actions run on the UI thread whichever thread
     * scheduled them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Reused buffer for the parent's window position, refilled each time an action runs.
     */
    private final int[] mParentLocation = new int[2];
    /**
     * The single scheduled action, wrapped so that running it clears mDismissPending; post removes
     * it before scheduling another.
     */
    private Runnable mPending;
    private boolean mDismissPending;

    public BalloonHint(Context context, View parent, int measureSpecMode) {
        super(context);
        mParent = parent;
        mMeasureSpecMode = measureSpecMode;
        mBalloonView = new BalloonView(context);
        setContentView(mBalloonView);
        setClippingEnabled(false);
        setTouchable(false);
    }

    public void setBalloonBackground(Drawable background) {
        mBalloonView.mBackground = background;
    }

    public void setEnglishLetterFlag(boolean isEnglishLetter) {
        mBalloonView.mEnglishLetter = isEnglishLetter;
    }

    /** The key's icon. */
    public void setBalloonConfig(Drawable icon, int width, int height) {
        // An icon config clears the label and highlight; the zero text sizes only reset the
        // paints, since onDraw draws the icon and skips all text.
        setBalloonConfig(null, icon, 0, false, 0, null, 0, false, 0, width, height, 1);
    }

    /** The key's label. */
    public void setBalloonConfig(String label, float textSize, boolean textBold, int textColor,
            int width, int height) {
        setBalloonConfig(label, null, textSize, textBold, textColor, null, 0, false, 0, width,
                height, 1);
    }

    /** The key's letters, hlChar drawn in its own size, weight and colour. */
    public void setBalloonConfig(String label, float textSize, boolean textBold, int textColor,
            String hlChar, float hlTextSize, boolean hlBold, int hlColor, int width, int height,
            int rows) {
        setBalloonConfig(label, null, textSize, textBold, textColor, hlChar, hlTextSize, hlBold,
                hlColor, width, height, rows);
    }

    /**
     * Every field is overwritten on each call, so a config never keeps parts of the previous one.
     */
    private void setBalloonConfig(String label, Drawable icon, float textSize, boolean textBold,
            int textColor, String hlChar, float hlTextSize, boolean hlBold, int hlColor,
            int width, int height, int rows) {
        BalloonView v = mBalloonView;
        v.mLabel = label;
        v.mIcon = icon;
        v.mPaint.setTextSize(textSize);
        v.mPaint.setTypeface(textBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        v.mPaint.setColor(textColor);
        v.mHlChar = hlChar;
        v.mHlPaint.setTextSize(hlTextSize);
        v.mHlPaint.setTypeface(hlBold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        v.mHlPaint.setColor(hlColor);
        v.mRows = rows;
        // View's default measuring yields the spec size for EXACTLY and AT_MOST but the suggested
        // minimum size for UNSPECIFIED, so the popup takes the measured size, not the raw
        // arguments.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, mMeasureSpecMode),
                View.MeasureSpec.makeMeasureSpec(height, mMeasureSpecMode));
        setWidth(v.getMeasuredWidth());
        setHeight(v.getMeasuredHeight());
        // A redraw is requested even when the size is unchanged, because the contents changed.
        v.invalidate();
    }

    /** Shows the balloon at locationInParent (relative to the parent view) after delay ms. */
    public void delayedShow(long delay, int[] locationInParent) {
        // The coordinates are copied now, so the caller may reuse its array before the delayed
        // action runs.
        final int x = locationInParent[0];
        final int y = locationInParent[1];
        post(delay, false, new Runnable() {
            public void run() {
                // The parent's window location is read when the action runs, so a parent that
                // moved in the meantime is still followed.
                mParent.getLocationInWindow(mParentLocation);
                showAtLocation(mParent, Gravity.LEFT | Gravity.TOP, mParentLocation[0] + x,
                        mParentLocation[1] + y);
            }
        });
    }

    public void delayedUpdate(long delay, int[] locationInParent, final int width,
            final int height) {
        final int x = locationInParent[0];
        final int y = locationInParent[1];
        post(delay, false, new Runnable() {
            public void run() {
                mParent.getLocationInWindow(mParentLocation);
                // update moves and resizes a popup that is already showing; the view is
                // invalidated so the new contents are drawn as well.
                update(mParentLocation[0] + x, mParentLocation[1] + y, width, height);
                mBalloonView.invalidate();
            }
        });
    }

    public void delayedDismiss(long delay) {
        post(delay, true, new Runnable() {
            public void run() {
                dismiss();
            }
        });
    }

    /** True while a delayed dismiss is pending: it would hide what is shown next. */
    public boolean needForceDismiss() {
        return mDismissPending;
    }

    /** Replaces any pending action; a zero delay runs it at once. */
    private void post(long delay, boolean isDismiss, final Runnable action) {
        mHandler.removeCallbacks(mPending);
        // Only a delayed dismiss counts as pending, because a zero-delay dismiss finishes before
        // post returns.
        mDismissPending = isDismiss && delay > 0;
        mPending = new Runnable() {
            public void run() {
                // Cleared before the action runs, so needForceDismiss is false once the dismiss
                // has happened.
                mDismissPending = false;
                action.run();
            }
        };
        if (delay <= 0) {
            // A zero delay runs the action synchronously on the calling thread, not through the
            // handler.
            mPending.run();
        } else {
            mHandler.postDelayed(mPending, delay);
        }
    }

    /**
     * Chooses one of four layouts in this order: the icon, nothing when there is no label, the
     * plain label, or the letters one by one. Its package fields are written directly by
     * BalloonHint.
     */
    private static class BalloonView extends View {
        Drawable mBackground;
        Drawable mIcon;
        String mLabel;
        String mHlChar;
        int mRows = 1;
        boolean mEnglishLetter;
        final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint mHlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BalloonView(Context context) {
            super(context);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mHlPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth();
            int h = getHeight();
            if (mBackground != null) {
                mBackground.setBounds(0, 0, w, h);
                mBackground.draw(canvas);
            }
            if (mIcon != null) {
                int iw = mIcon.getIntrinsicWidth();
                int ih = mIcon.getIntrinsicHeight();
                // Centres the icon at its intrinsic size; for example, a 40x40 icon in a 100x80
                // view gets bounds 30,20 to 70,60.
                mIcon.setBounds((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
                mIcon.draw(canvas);
            } else if (mLabel == null) {
                return;
            } else if (!mEnglishLetter || mHlChar == null) {
                canvas.drawText(mLabel, w / 2f, baseline(mPaint, h / 2f), mPaint);
            } else if (mRows == 2 && mLabel.length() == 4) {
                // Index 2 sits above index 1; 0, 1 and 3 form the lower row.
                drawLetter(canvas, 2, w / 2f, h / 4f);
                // The lower row's letters sit at one sixth, one half and five sixths of the width,
                // three quarters of the way down.
                drawLetter(canvas, 0, w / 6f, h * 3 / 4f);
                drawLetter(canvas, 1, w / 2f, h * 3 / 4f);
                drawLetter(canvas, 3, w * 5 / 6f, h * 3 / 4f);
            } else {
                // Each letter gets an equal cell and is centred in it; for example, three letters
                // in 90 px are centred at 15, 45 and 75.
                float cell = (float) w / mLabel.length();
                for (int i = 0; i < mLabel.length(); i++) {
                    drawLetter(canvas, i, cell * i + cell / 2, h / 2f);
                }
            }
        }

        private void drawLetter(Canvas canvas, int index, float x, float centerY) {
            String c = mLabel.substring(index, index + 1);
            // The comparison is case-sensitive, and every occurrence of mHlChar is highlighted, so
            // a repeated letter is highlighted at each position.
            Paint p = c.equals(mHlChar) ? mHlPaint : mPaint;
            canvas.drawText(c, x, baseline(p, centerY), p);
        }

        private static float baseline(Paint p, float centerY) {
            // Ascent is negative and descent positive, so subtracting their mean puts the text's
            // vertical middle on centerY; for example, ascent -30 and descent 10 give a baseline
            // of centerY + 10.
            return centerY - (p.ascent() + p.descent()) / 2;
        }
    }
}
