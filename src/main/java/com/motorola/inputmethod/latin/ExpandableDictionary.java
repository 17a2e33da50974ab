/*
 * Keeps words and their frequencies in an insertion-ordered map and scans it linearly on every
 * query, so callbacks receive words in the order they were first added. getWords matches each
 * position against that position's alternative codes, getPredictions treats the typed word as a
 * case-insensitive prefix, and isValidWord does a case-insensitive equality scan. Keys are
 * case-sensitive, so words that differ only in case are stored as separate entries.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A dictionary held in memory: words with their frequencies.
 */
public class ExpandableDictionary extends Dictionary 
{
    /**
     * This value is only reported by getMaxWordLength; addWord does not enforce it.
     */
    private static final int MAX_WORD_LENGTH = 48;

    private Context mContext;
    private Map<String, Integer> mWords = new LinkedHashMap<String, Integer>();

    public ExpandableDictionary(Context context) 
    {
        mContext = context;
    }

    public Context getContext() 
    {
        return mContext;
    }

    public int getMaxWordLength() 
    {
        return MAX_WORD_LENGTH;
    }

    /**
     * Adds a word, or sets the frequency of a word already held.
     */
    public void addWord(String word, int frequency) 
    {
        // Putting an existing key again keeps that word's place in the insertion order.
        mWords.put(word, frequency);
    }

    /**
     * Offers the words whose first composer.size() letters each match one of the
     * alternatives typed at that position (ignoring case).
     */
    @Override
    public void getWords(WordComposer composer, WordCallback callback) 
    {
        final int size = composer.size();
        for (Map.Entry<String, Integer> entry : mWords.entrySet()) 
        {
            String word = entry.getKey();
            // Words shorter than the typed input cannot match every position. Longer words are
            // matched only on their first size letters, so completions are offered as well.
            if (word.length() < size) 
            {
                continue;
            }
            boolean matches = true;
            for (int i = 0; i < size && matches; i++) 
            {
                matches = matchesAlternative(word.charAt(i), composer.getCodesAt(i));
            }
            if (matches) 
            {
                // The callback's return value is ignored, so returning false does not stop the
                // scan.
                callback.addWord(word.toCharArray(), 0, word.length(), entry.getValue());
            }
        }
    }

    /**
     * Offers the words longer than the typed word that begin with it (ignoring case).
     */
    @Override
    public void getPredictions(WordComposer composer, WordCallback callback) 
    {
        final String typed = composer.getTypedWord().toString();
        for (Map.Entry<String, Integer> entry : mWords.entrySet()) 
        {
            String word = entry.getKey();
            // The word must be strictly longer, so the typed word itself is never predicted; for
            // example, typed "th" offers "the" but not "th".
            if (word.length() > typed.length() && word.regionMatches(true, 0, typed, 0, typed.length())) 
            {
                callback.addWord(word.toCharArray(), 0, word.length(), entry.getValue());
            }
        }
    }

    @Override
    public boolean isValidWord(CharSequence word) 
    {
        final String text = word.toString();
        for (String known : mWords.keySet()) 
        {
            if (known.equalsIgnoreCase(text)) 
            {
                return true;
            }
        }
        return false;
    }

    public void clearDictionary() 
    {
        mWords.clear();
    }

    /**
     * Replaces the frequency of a word already held; unknown words are left out.
     */
    public void updateWord(CharSequence word, int frequency) 
    {
        final String text = word.toString();
        // This lookup is case-sensitive, unlike isValidWord, so a word differing only in case is
        // left unchanged.
        if (mWords.containsKey(text)) 
        {
            mWords.put(text, frequency);
        }
    }

    private static boolean matchesAlternative(char letter, int[] codes) 
    {
        final char lower = Character.toLowerCase(letter);
        // Codes end at the first -1 or at the end of the array; for example, codes
        // {'q','w',-1,...} match 'W' and 'q' but not 'e'.
        for (int i = 0; i < codes.length && codes[i] != -1; i++) 
        {
            if (Character.toLowerCase(codes[i]) == lower) 
            {
                return true;
            }
        }
        return false;
    }
}
