/*
 * Keeps the word being typed as two parallel records that always move together: the typed
 * characters and, for each position, a private copy of that position's codes array. add appends to
 * both, deleteLast trims both and reset empties both, so size() always equals the length of the
 * typed word.
 */
package com.motorola.inputmethod.latin;

import java.util.ArrayList;

/**
 * The word being typed: each typed code with its alternatives (the typed code first).
 */
public class WordComposer 
{
    private ArrayList<int[]> mCodes = new ArrayList<int[]>();
    private StringBuilder mTypedWord = new StringBuilder();

    public WordComposer() 
    {
    }

    /**
     * Adds a typed code.
     * @param primaryCode the typed code
     * @param codes its alternatives, the typed code first; -1 or the array's end ends them
     */
    public void add(int primaryCode, int[] codes) 
    {
        mTypedWord.append((char) primaryCode);
        // The array is cloned, so a caller who reuses or changes its array afterwards does not
        // alter the stored alternatives.
        mCodes.add(codes.clone());
    }

    public void deleteLast() 
    {
        // On an empty composer this does nothing and throws nothing.
        if (mCodes.size() > 0) 
        {
            mCodes.remove(mCodes.size() - 1);
            mTypedWord.deleteCharAt(mTypedWord.length() - 1);
        }
    }

    public int size() 
    {
        return mCodes.size();
    }

    public int[] getCodesAt(int index) 
    {
        // Returns the stored array itself, so writes by the caller change the composer's copy.
        return mCodes.get(index);
    }

    public CharSequence getTypedWord() 
    {
        return mTypedWord.toString();
    }

    public void reset() 
    {
        mCodes.clear();
        mTypedWord.setLength(0);
    }
}
