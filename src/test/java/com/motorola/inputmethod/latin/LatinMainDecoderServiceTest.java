/*
 * Tests the main-dictionary decoder service through its AIDL interface. bindService creates the
 * service with Robolectric and wraps the binder from onBind using Stub.asInterface; destroyService
 * tears it down after each test. A query passes a flat codes array of 16 slots per typed position
 * and a position count. Results come back in mOutput, up to 48 words of up to 48 chars each, with
 * their frequencies in mFrequencies. The call returns the word count, or -1 on bad arguments.
 */
package com.motorola.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.motorola.inputmethod.base.ILatinMainDecoderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LatinMainDecoderServiceTest {
    private ServiceController<LatinMainDecoderService> mController;
    private ILatinMainDecoderService mDecoder;
    /**
     * One frequency per result word, for at most 48 words.
     */
    private final int[] mFrequencies = new int[48];
    /**
     * 48 slots of 48 chars; word i starts at i*48 and ends at the first 0 char.
     */
    private final char[] mOutput = new char[48 * 48];

    @Before
    public void bindService() {
        mController = Robolectric.buildService(LatinMainDecoderService.class).create();
        mDecoder = ILatinMainDecoderService.Stub.asInterface(mController.get().onBind(new Intent()));
    }

    @After
    public void destroyService() {
        mController.destroy();
    }

    /** 16 codes a typed letter: the letter, its keyboard neighbours, -1 for the rest. */
    private static int[] qwertyCodes(String typed) {
        // 768 = 48 positions × 16 slots, all -1, so unused positions and slots hold no code.
        int[] codes = new int[768];
        Arrays.fill(codes, -1);
        for (int i = 0; i < typed.length(); i++) {
            int[] neighbours = new int[16];
            Arrays.fill(neighbours, -1);
            LatinKeyboard.getNeighborKey(typed.charAt(i), neighbours);
            // Position i fills codes[i*16 .. i*16+15]; for "hel", the block for e starts at 16.
            System.arraycopy(neighbours, 0, codes, i * 16, 16);
        }
        return codes;
    }

    private List<String> words(int count) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int length = 0;
            // Reads word i up to its first 0 char, or the result would include the slot's trailing
            // padding.
            while (mOutput[i * 48 + length] != 0) {
                length++;
            }
            words.add(new String(mOutput, i * 48, length));
        }
        return words;
    }

    @Test
    public void typedPrefixWithNeighboursGivesMostFrequentWordsFirst() throws Exception {
        // 3 is the number of typed positions in the codes array, not the array length.
        List<String> words = words(mDecoder.getWords(3, qwertyCodes("hel"), mFrequencies, mOutput));

        assertEquals(Arrays.asList("hello", "help", "held", "hell"), words.subList(0, 4));
        assertTrue(words.contains("jelly")); // 'j' is a neighbour of 'h'
        // Frequencies are non-increasing, matching the order of the words.
        for (int i = 1; i < words.size(); i++) {
            assertTrue(mFrequencies[i - 1] >= mFrequencies[i]);
        }
        // Predictions reuse and overwrite the same output arrays.
        words = words(mDecoder.getPredictions(3, qwertyCodes("hel"), mFrequencies, mOutput));
        assertEquals("hello", words.get(0));
    }

    @Test
    public void keypadCodesInTypeModeOneGiveKeypadWords() throws Exception {
        // In type mode 1, each position is one plain keypad digit, so a four-element array is
        // enough.
        mDecoder.setTypeMode(1, true);

        assertEquals(1, mDecoder.getTypeMode());
        int count = mDecoder.getWords(4, new int[] {'4', '3', '5', '5'}, mFrequencies, mOutput);
        // 4355 yields exactly hell then hello. This is not frequency order, since hello ranks
        // above hell elsewhere.
        assertEquals(Arrays.asList("hell", "hello"), words(count));
    }

    @Test
    public void validWordsAndFrequenciesComeFromTheMainDictionary() throws Exception {
        assertTrue(mDecoder.isValidWord("Hello"));
        assertFalse(mDecoder.isValidWord("qzx"));
        assertFalse(mDecoder.isValidWord(null));
        // Unknown words and null give -1 rather than 0.
        assertTrue(mDecoder.getWordFrequency("hello") > mDecoder.getWordFrequency("hell"));
        assertEquals(-1, mDecoder.getWordFrequency("qzx"));
        assertEquals(-1, mDecoder.getWordFrequency(null));
    }

    @Test
    public void maxWordsLengthLimitsSuggestionsUntilEngineReset() throws Exception {
        // With a 4-char limit, hello (5 chars) drops out and the other words keep their order.
        mDecoder.setMAXWordsLength(4);
        assertEquals(Arrays.asList("help", "held", "hell"),
                words(mDecoder.getWords(3, qwertyCodes("hel"), mFrequencies, mOutput)));

        // resetEngine lifts the limit, so hello leads again.
        mDecoder.resetEngine();
        assertEquals("hello", words(mDecoder.getWords(3, qwertyCodes("hel"), mFrequencies, mOutput)).get(0));
    }

    @Test
    public void badCodesSizePositionsOrOutputArraysReturnError() throws Exception {
        // Position counts of -1 and 48 are rejected by getWords, and 49 by getPredictions; a null
        // codes array or one of 767 entries is also rejected.
        assertEquals(-1, mDecoder.getWords(-1, qwertyCodes(""), mFrequencies, mOutput));
        assertEquals(-1, mDecoder.getWords(48, qwertyCodes(""), mFrequencies, mOutput));
        assertEquals(-1, mDecoder.getPredictions(49, qwertyCodes(""), mFrequencies, mOutput));
        assertEquals(-1, mDecoder.getPredictions(3, null, mFrequencies, mOutput));
        assertEquals(-1, mDecoder.getPredictions(3, new int[767], mFrequencies, mOutput));
        // output arrays shorter than the 48 words of 48 characters that the engine writes
        assertEquals(-1, mDecoder.getWords(3, qwertyCodes("hel"), new int[47], mOutput));
        // A 48-char output has room for only one word slot.
        assertEquals(-1, mDecoder.getPredictions(3, qwertyCodes("hel"), mFrequencies, new char[48]));
    }
}
