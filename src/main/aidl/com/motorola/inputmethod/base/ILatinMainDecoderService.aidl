package com.motorola.inputmethod.base;

interface ILatinMainDecoderService {
    int getWords(int codesSize, in int[] keyCodes, out int[] frequenciesList, out char[] outputChars);
    int getPredictions(int codesSize, in int[] xypos, out int[] frequenciesList, out char[] output);
    boolean isValidWord(CharSequence word);
    int getWordFrequency(CharSequence word);
    void setTypeMode(int typemode, boolean bSet);
    int getTypeMode();
    void setMAXWordsLength(int maxLength);
    void resetEngine();
    void setNativeDict(int nativeDict);
}
