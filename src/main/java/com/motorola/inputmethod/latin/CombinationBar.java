/*
 * A CandidateView variant used as the scrolling combination strip; its touch-selection hook calls
 * pickWordSeletction.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.util.AttributeSet;

public class CombinationBar extends CandidateView {
    public CombinationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onTounchSelectAction() {
        pickWordSeletction();
    }
}
