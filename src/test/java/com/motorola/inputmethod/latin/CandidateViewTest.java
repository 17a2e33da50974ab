/*
 * Robolectric tests for the candidate strip. setUp starts a Qwerty host for a plain text field and
 * takes the CandidateView with id combinations from the host's strip. One test types letters and
 * touches a suggestion, which must be committed and leave the strip empty. The other fills the
 * strip with 30 words and checks two things: the arrow buttons scroll it one view width per press,
 * and each arrow is enabled only while there is more to scroll in its direction.
 */
package com.motorola.inputmethod.latin;

import static org.junit.Assert.*;

import android.text.InputType;

import com.motorola.inputmethod.latin.stubs.ImeHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CandidateViewTest {
    private ImeHost mHost;
    private CandidateView mBar;

    @Before
    public void setUp() {
        mHost = ImeHost.start(LatinIMEQwerty.class, InputType.TYPE_CLASS_TEXT, 0);
        mBar = (CandidateView) mHost.strip.findViewById(R.id.combinations);
    }

    /**
     * The arrows' enabled states show whether the strip can scroll further left or right.
     */
    private void assertArrows(boolean left, boolean right) {
        assertEquals(left, mHost.strip.findViewById(R.id.combinations_left).isEnabled());
        assertEquals(right, mHost.strip.findViewById(R.id.combinations_right).isEnabled());
    }

    @Test
    public void touchedWordIsCommittedToTheEditor() {
        mHost.press("t");
        mHost.press("h");
        List<CharSequence> words = new ArrayList<CharSequence>(mHost.words());
        assertTrue(words.size() > 2);
        // The first suggestion begins with the typed letters, so it is the typed word; "pick:1"
        // must then commit the second suggestion, as the next assert checks.
        assertEquals("th", words.get(0).toString().substring(0, 2));
        mHost.press("pick:1");
        assertEquals(words.get(1).toString(), mHost.text());
        // Committing a word also clears the strip.
        assertEquals(0, mBar.getSuggestionCount());
    }

    @Test
    public void arrowsPageTheStripAndFollowItsEnds() {
        // An empty strip has nothing to scroll, so both arrows are disabled.
        assertArrows(false, false);
        List<CharSequence> words = new ArrayList<CharSequence>();
        for (int i = 0; i < 30; i++) {
            words.add("word" + i);
        }
        mBar.setSuggestions(words);
        assertArrows(false, true);

        mHost.press("arrow:right");
        // One right press scrolls by exactly the strip's width, and now the left arrow is enabled
        // as well.
        assertEquals(mBar.getWidth(), mBar.getScrollX());
        assertArrows(true, true);

        // Twenty more presses go past the end; scrolling stops at range minus width, the last full
        // page, and the right arrow turns off.
        for (int i = 0; i < 20; i++) {
            mHost.press("arrow:right");
        }
        assertEquals(mBar.computeHorizontalScrollRange() - mBar.getWidth(), mBar.getScrollX());
        assertArrows(true, false);

        mHost.press("arrow:left");
        assertArrows(true, true);

        mBar.clear();
        assertArrows(false, false);
    }
}
