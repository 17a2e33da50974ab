/*
 * Defines the contract a word source meets. getWords and getPredictions push candidates one at a
 * time into a WordCallback, and isValidWord answers whether a word is known. Subclasses must
 * supply getWords and isValidWord.
 */
package com.motorola.inputmethod.latin;

/**
 * A source of words: given the word being typed, it offers matching words with their
 * frequencies through a WordCallback.
 */
public abstract class Dictionary 
{
    /**
     * Receives the words a dictionary offers.
     */
    public interface WordCallback 
    {
        /**
         * @param word the array holding the word
         * @param wordOffset where the word starts in the array
         * @param wordLength the word's length
         * @param frequency the word's frequency
         */
        boolean addWord(char[] word, int wordOffset, int wordLength, int frequency);
    }

    /**
     * Offers the words whose letters match the composer's codes position by position.
     */
    public abstract void getWords(WordComposer composer, WordCallback callback);

    /**
     * Offers the words that continue the typed word. Offers none by default.
     */
    public void getPredictions(WordComposer composer, WordCallback callback) 
    {
    }

    public abstract boolean isValidWord(CharSequence word);
}
