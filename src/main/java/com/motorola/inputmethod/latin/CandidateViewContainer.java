/*
 * Hosts a CombinationBar between left and right arrow buttons and keeps each arrow's enabled look
 * in step with the bar's horizontal scroll position. initViews must run after the child views are
 * inflated; until then mCombinations is null and requestLayout only defers to the superclass. Each
 * layout request works out whether content lies left or right of the visible window and swaps the
 * arrow drawables. Touching an arrow pages the bar, and the public navigation methods route
 * through scroll.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A view container than can have CandidateView in it along with other optional controls.
 */
public class CandidateViewContainer extends LinearLayout implements
        View.OnTouchListener {
    private static final String TAG = "candidateview container";
    /**
     * Direction codes understood by scroll; backward, forward, pageUp and pageDown each pass one
     * of them.
     */
    public static final int NEXT_WORD = 1;
    public static final int PREV_WORD = 2;
    public static final int NEXT_PAGE = 3;
    public static final int PREV_PAGE = 4;

    private CombinationBar mCombinations;
    private ImageButton mCombinationsButtonLeft;
    private ImageButton mCombinationsButtonRight;

    private static int ARROW_ALPHA_ENABLED = 255;
    private static int ARROW_ALPHA_DISABLED = 64;

    /**
     * Enabled and disabled images are loaded once in the constructor; enableArrow swaps between
     * them instead of dimming a single image.
     */
    private Drawable mLeftArrow;
    private Drawable mRightArrow;
    private Drawable mLeftArrowDisable;
    private Drawable mRightArrowDisable;

    public CandidateViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLeftArrow = context.getResources().getDrawable(R.drawable.moto_arrow_left);
        mRightArrow = context.getResources().getDrawable(R.drawable.moto_arrow_right);
        mLeftArrowDisable = context.getResources().getDrawable(R.drawable.ic_suggest_strip_scroll_left_arrow);
        mRightArrowDisable = context.getResources().getDrawable(R.drawable.ic_suggest_strip_scroll_right_arrow);
    }

    public void initViews() {
        // The guard makes the lookups run once. Either button may be absent from the layout, so
        // only the buttons found get this container as their touch listener.
        if (mCombinations == null) {
            mCombinationsButtonLeft = findViewById(R.id.combinations_left);
            if (mCombinationsButtonLeft != null) {
                mCombinationsButtonLeft.setOnTouchListener(this);
            }
            mCombinationsButtonRight = findViewById(R.id.combinations_right);
            if (mCombinationsButtonRight != null) {
                mCombinationsButtonRight.setOnTouchListener(this);
            }
            mCombinations = findViewById(R.id.combinations);
        }
    }

    /**
     * Each layout request is also used to refresh the arrows, and both arrows are made visible
     * whenever the bar exists.
     */
    @Override
    public void requestLayout() {    	
    	if (mCombinations != null) {        		
        		int nWidth = mCombinations.getWidth();

        		// If the bar has not been measured yet, its visible width is estimated as screen
        		// width minus the buttons' declared widths, e.g. 1080 px screen with two 60 px
        		// buttons gives 960.
        		if (nWidth == 0) { // not laid out yet, use local guess
                nWidth = getResources().getDisplayMetrics().widthPixels;
                
                // adjust by button widths
                if (mCombinationsButtonLeft != null) {
                		nWidth =  nWidth - mCombinationsButtonLeft.getLayoutParams().width;
                }
                if (mCombinationsButtonRight != null) {
            			nWidth =  nWidth - mCombinationsButtonRight.getLayoutParams().width;
        			}
        		}

    		int nRange = mCombinations.computeHorizontalScrollRange();
        int nScrollX = mCombinations.getScrollX();
        boolean atLeft = false;
        boolean atRight = false;
        int sugCount = mCombinations.getSuggestionCount();

        // Left is enabled once scrolled past the origin, and right while the window's end is short
        // of the range. E.g. scrollX 0, width 960, range 1500 gives left off, right on. Both need
        // at least one suggestion.
        atLeft = (nScrollX > 0) && (sugCount >= 1);
        atRight = (nScrollX + nWidth) < nRange && (sugCount >= 1);

        if (mCombinationsButtonLeft != null) {
            mCombinationsButtonLeft.setVisibility(View.VISIBLE);
            enableArrow(mCombinationsButtonLeft, atLeft);
        }
        if (mCombinationsButtonRight != null) {
            mCombinationsButtonRight.setVisibility(View.VISIBLE);
            enableArrow(mCombinationsButtonRight, atRight);
        }  
    	}
    	// The superclass is called in every case so the layout pass still happens.
    	super.requestLayout();
    }

    public void backward() {
        scroll(PREV_WORD);
    }

    public void forward() {
        scroll(NEXT_WORD);
    }

    public void pageUp() {
        scroll(PREV_PAGE);
    }

    public void pageDown() {
        scroll(NEXT_PAGE);
    }

    /**
     * @param direction on of the predefined scroll directions.
     */
    private void scroll(int direction) {
        // A zero scroll range means nothing to scroll, so the request is dropped; a direction
        // value with no case does nothing.
        if (mCombinations.computeHorizontalScrollRange() != 0) {
            switch (direction) {
            case NEXT_WORD:
                mCombinations.scrollNextWord();
                break;
            case PREV_WORD:
                mCombinations.scrollPrevWord();
                break;
            case NEXT_PAGE:
                mCombinations.scrollNext();
                break;
            case PREV_PAGE:
                mCombinations.scrollPrev();
                break;
            }
        }
    }
  
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN pages, so one touch moves one page however many move or up events
        // follow. Returning false leaves the event unconsumed, so the button still gets its own
        // touch handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (v == mCombinationsButtonRight) {
                mCombinations.scrollNext();
            } else if (v == mCombinationsButtonLeft) {
                mCombinations.scrollPrev();
            }
        }

        return false;
    }
    
    private void enableArrow(ImageButton arrow, boolean enable) {
    		// Disabling also clears the pressed state, so a held arrow does not stay drawn pressed
    		// once it has nothing to scroll to. The image is picked by which button this is.
    		arrow.setEnabled(enable);
    		if (!enable)
    			arrow.setPressed(false);
       if (arrow == mCombinationsButtonLeft) {
          arrow.setImageDrawable(enable ? mLeftArrow : mLeftArrowDisable);
       } else if (arrow == mCombinationsButtonRight) {
          arrow.setImageDrawable(enable ? mRightArrow : mRightArrowDisable);
       }
    }
}
