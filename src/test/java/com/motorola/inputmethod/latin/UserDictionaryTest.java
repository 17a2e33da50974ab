/*
 * Tests UserDictionary against a stub content provider registered as user_dictionary, and tests
 * ExpandableDictionary directly. typed builds a WordComposer where every position carries the same
 * alternatives after its letter. offered runs getWords or getPredictions with a callback that
 * collects "word:frequency" strings, then sorts them so callback order does not matter. stored
 * reads a word's frequency straight from the provider, or -1 when it is absent. The tests cover
 * learning and capping frequencies, reloading after outside provider changes and after the clear
 * broadcast, and matching alternatives and predictions.
 */
package com.motorola.inputmethod.latin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.UserDictionary.Words;

import com.motorola.inputmethod.latin.stubs.UserDictionaryProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDictionaryTest {
    private Context mContext;
    private UserDictionary mDict;

    @Before
    public void setUp() {
        // The provider is registered before UserDictionary is built, so every query the dictionary
        // makes reaches the stub.
        Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary");
        mContext = RuntimeEnvironment.getApplication();
        mDict = new UserDictionary(mContext);
    }

    @After
    public void tearDown() {
        mDict.close();
    }

    /** Each letter typed with the given alternatives (same for all positions). */
    private static WordComposer typed(String letters, int... alternatives) {
        WordComposer composer = new WordComposer();
        for (char c : letters.toCharArray()) {
            // The layout matches WordComposer.add, typed char first; e.g. typed("v", -1, 'c')
            // gives {'v', -1, 'c'} at each position.
            int[] codes = new int[alternatives.length + 1];
            codes[0] = c;
            System.arraycopy(alternatives, 0, codes, 1, alternatives.length);
            composer.add(c, codes);
        }
        return composer;
    }

    /** "word:frequency" of what getWords (or getPredictions) offers, sorted. */
    private static List<String> offered(Dictionary dict, WordComposer composer, boolean predictions) {
        final List<String> out = new ArrayList<String>();
        // The callback receives a buffer plus offset and length, so only that slice is the word.
        Dictionary.WordCallback callback = (word, offset, length, frequency) ->
                out.add(new String(word, offset, length) + ":" + frequency);
        if (predictions) {
            dict.getPredictions(composer, callback);
        } else {
            dict.getWords(composer, callback);
        }
        Collections.sort(out);
        return out;
    }

    private int stored(String word) {
        try (Cursor c = mContext.getContentResolver().query(Words.CONTENT_URI,
                new String[] { Words.FREQUENCY }, Words.WORD + "=?", new String[] { word }, null)) {
            // try-with-resources closes the cursor even when an assert fails.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    @Test
    public void learnsWordsAndRaisesTheirFrequencyUpTo255() {
        mDict.addWord("zorbix", UserDictionary.UAD_WORD_INITIAL_FREQ);
        // The initial frequency is stored as 128, and both getWords and getPredictions offer it
        // for the prefix zor.
        assertEquals(128, stored("zorbix"));
        assertEquals(Arrays.asList("zorbix:128"), offered(mDict, typed("zor"), false));
        assertEquals(Arrays.asList("zorbix:128"), offered(mDict, typed("zor"), true));

        mDict.addWord("zorbix", UserDictionary.UAD_WORD_INITIAL_FREQ);
        // A repeat add raises the stored frequency by one, and the full typed word still matches.
        assertEquals(129, stored("zorbix"));
        assertEquals(Arrays.asList("zorbix:129"), offered(mDict, typed("zorbix"), false));

        mDict.addWord("maxed", 255);
        mDict.addWord("maxed", 255);
        // Adding at 255 twice stays at 255, the cap.
        assertEquals(255, stored("maxed"));
        assertEquals(Arrays.asList("maxed:255"), offered(mDict, typed("max"), false));
    }

    @Test
    public void reloadsAfterProviderChangesAndClearBroadcastEmptiesIt() {
        ContentValues values = new ContentValues();
        values.put(Words.WORD, "quokka");
        values.put(Words.FREQUENCY, 200);
        // Inserted straight into the provider, bypassing mDict; the next query must see it, so the
        // dictionary reloads after provider changes.
        mContext.getContentResolver().insert(Words.CONTENT_URI, values);
        // Matching ignores case, so "Quokka" is valid.
        assertTrue(mDict.isValidWord("Quokka"));
        assertEquals(Arrays.asList("quokka:200"), offered(mDict, typed("quo"), false));

        mContext.sendBroadcast(new Intent(SettingsBroadcastReceiver.IME_SETTINGS_CLEAR_USER_DICTIONARY));
        // The broadcast is handled on the main looper, which must be idled before the provider and
        // dictionary are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, stored("quokka"));
        assertFalse(mDict.isValidWord("quokka"));
        assertEquals(Arrays.asList(), offered(mDict, typed("quo"), false));
    }

    @Test
    public void matchesAlternativesAndPredictsLongerWords() {
        ExpandableDictionary dict = new ExpandableDictionary(mContext);
        dict.addWord("Cat", 10);
        dict.addWord("cart", 20);
        dict.addWord("vat", 30);
        dict.addWord("cattle", 40);
        // 'v' typed with 'c' as an alternative, ignoring case; an alternative after -1 is not one.
        assertEquals(Arrays.asList("Cat:10", "cart:20", "cattle:40", "vat:30"),
                offered(dict, typed("v", 'c'), false));
        assertEquals(Arrays.asList("vat:30"), offered(dict, typed("v", -1, 'c'), false));
        // With {t,'c','e'} at position three, cart fails on r, while Cat, cattle and vat match;
        // longer words are offered whenever their start matches.
        assertEquals(Arrays.asList("Cat:10", "cattle:40", "vat:30"), offered(dict, typed("vat", 'c', 'e'), false));
        // Predictions continue the typed word itself, and are longer than it.
        assertEquals(Arrays.asList("cattle:40"), offered(dict, typed("cat", 'v'), true));
    }
}
