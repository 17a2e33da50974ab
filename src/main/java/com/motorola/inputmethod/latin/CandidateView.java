/*
 * Lays suggestions out as cells placed edge to edge along a horizontal strip, keeping each cell's
 * start and width in parallel arrays, and scrolls the view's x offset over them. setSuggestions
 * rebuilds the arrays and resets the scroll and touch state. Every scroll method clamps the offset
 * between 0 and the last full page. On touch-up, the cell under the scrolled position is found and
 * its index passes through onTounchSelectAction and pickWordSeletction to the service, which must
 * be set before a word is touched.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal strip of suggested words that scrolls a word or a page at a time. The first
 * word is drawn as the recommended one; a touched word is handed to LatinIME.
 */
public class CandidateView extends View {
    private LatinIME mService;
    private final List<CharSequence> mSuggestions = new ArrayList<CharSequence>();
    /**
     * mWordX and mWordWidth always hold one entry per suggestion and are replaced together in
     * setSuggestions.
     */
    private int[] mWordX = new int[0];
    private int[] mWordWidth = new int[0];
    private int mTotalWidth;
    /**
     * Index of the word hit by the last touch-up, or -1 when there is none; pickWordSeletction
     * consumes and clears it.
     */
    private int mTouchedIndex = -1;

    private final Paint mPaint;
    private final int mColorNormal;
    private final int mColorRecommended;
    private final int mBarHeight;
    private final int mMinWordWidth;

    public CandidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorNormal = context.getResources().getColor(R.color.candidate_normal);
        mColorRecommended = context.getResources().getColor(R.color.candidate_recommended);
        mBarHeight = context.getResources().getDimensionPixelSize(R.dimen.candidate_bar_height);
        mMinWordWidth = context.getResources().getDimensionPixelSize(R.dimen.min_candidate_word_width);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The text size is half the bar height, and the same value is used as each word's total
        // side padding.
        mPaint.setTextSize(mBarHeight / 2);
    }

    public void setService(LatinIME service) {
        mService = service;
    }

    /**
     * Shows the words from the start of the strip; null or empty clears it.
     */
    public void setSuggestions(List<CharSequence> suggestions) {
        mSuggestions.clear();
        if (suggestions != null) {
            mSuggestions.addAll(suggestions);
        }
        int count = mSuggestions.size();
        mWordX = new int[count];
        mWordWidth = new int[count];
        // Each word gets its text width plus half the text size on either side, at least the minimum.
        int padding = (int) mPaint.getTextSize();
        int x = 0;
        for (int i = 0; i < count; i++) {
            CharSequence word = mSuggestions.get(i);
            // For example, with text size 20 a word measuring 50 px gets 70 px, or 80 px when the
            // minimum is 80; x accumulates, so cells start at 0 with no gaps.
            int width = (int) mPaint.measureText(word, 0, word.length()) + padding;
            mWordX[i] = x;
            mWordWidth[i] = Math.max(width, mMinWordWidth);
            x += mWordWidth[i];
        }
        mTotalWidth = x;
        mTouchedIndex = -1;
        // The scroll returns to the first word, because the old offset may exceed the new total
        // width.
        scrollTo(0, 0);
        changed();
    }

    public void clear() {
        setSuggestions(null);
    }

    public int getSuggestionCount() {
        return mSuggestions.size();
    }

    /**
     * A touched word is picked here; subclasses may act on the touch differently.
     */
    public void onTounchSelectAction() {
        pickWordSeletction();
    }

    public void pickWordSeletction() {
        if (mTouchedIndex >= 0) {
            int index = mTouchedIndex;
            // Cleared before the service is called, so each touched index is picked only once.
            mTouchedIndex = -1;
            mService.pickSuggestionManually(index, mSuggestions.get(index));
        }
    }

    public void scrollNextWord() {
        int x = getScrollX();
        for (int i = 0; i < mWordX.length; i++) {
            // Scrolls to the first word that starts right of the current offset; when none does,
            // nothing moves.
            if (mWordX[i] > x) {
                scrollToClamped(mWordX[i]);
                return;
            }
        }
    }

    public void scrollPrevWord() {
        int x = getScrollX();
        for (int i = mWordX.length - 1; i >= 0; i--) {
            if (mWordX[i] < x) {
                scrollToClamped(mWordX[i]);
                return;
            }
        }
    }

    public void scrollNext() {
        // A page is the view's width; the clamp stops at the last page.
        scrollToClamped(getScrollX() + getWidth());
    }

    public void scrollPrev() {
        scrollToClamped(getScrollX() - getWidth());
    }

    /**
     * The width of all words together; 0 when there are none.
     */
    @Override
    protected int computeHorizontalScrollRange() {
        return mTotalWidth;
    }

    private void scrollToClamped(int x) {
        // The min comes before the max: when the words are narrower than the view, the limit is
        // negative and the result is 0. For example, a total of 300 in a 480 px view scrolls to 0,
        // while a total of 1000 with x 800 scrolls to 520.
        scrollTo(Math.max(0, Math.min(x, mTotalWidth - getWidth())), 0);
        changed();
    }

    /**
     * The parent is asked directly too: when it already waits for a layout, the view's own
     * request stops short of it, and CandidateViewContainer sets its arrows in requestLayout.
     */
    private void changed() {
        requestLayout();
        if (getParent() != null) {
            getParent().requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever width the parent offers and always the bar height, ignoring the height
        // spec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mBarHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This baseline centres the text vertically within the view's height.
        float y = (getHeight() - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < mSuggestions.size(); i++) {
            CharSequence word = mSuggestions.get(i);
            float textWidth = mPaint.measureText(word, 0, word.length());
            mPaint.setColor(i == 0 ? mColorRecommended : mColorNormal);
            // Words are drawn at content coordinates; the framework translates the canvas by the
            // scroll offset, so words scrolled away fall outside the view.
            canvas.drawText(word, 0, word.length(), mWordX[i] + (mWordWidth[i] - textWidth) / 2, y, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The scroll offset is added to map the touch into the same coordinates as mWordX.
            int x = (int) event.getX() + getScrollX();
            for (int i = 0; i < mWordX.length; i++) {
                if (x >= mWordX[i] && x < mWordX[i] + mWordWidth[i]) {
                    mTouchedIndex = i;
                    onTounchSelectAction();
                    break;
                }
            }
        }
        // Every event is consumed so that the up arrives; only the position of the up counts, not
        // where the press began.
        return true;
    }
}
