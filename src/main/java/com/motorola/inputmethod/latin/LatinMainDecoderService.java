/*
 * Loads the main dictionary from a raw resource into a native engine and serves word lookups
 * through a binder stub. onCreate opens the native dictionary and hands its int handle to the
 * stub. onDestroy sets the stub's handle to 0 and then closes the native one. The stub is one
 * process-wide object, so every instance of the service binds the same stub. Its synchronized
 * methods share one 768-entry input buffer, laid out as 48 positions of 16 alternatives each,
 * before calling the native suggestion search.
 */
package com.motorola.inputmethod.latin;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.motorola.inputmethod.base.ILatinMainDecoderService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Arrays;

public class LatinMainDecoderService extends Service 
{
    private static final boolean ENABLE_MISSED_CHARACTERS = false;
    private static final int TYPED_LETTER_MULTIPLIER = 2;

    private static final String TAG = "=====LatinMainDecoderService=====";
    protected static final boolean INCLUDE_TYPED_WORD_IF_VALID = false;
    protected static final int FULL_WORD_FREQ_MULTIPLIER = 2;

    static {
        // Loads the library from the app's own lib directory when that file exists, otherwise
        // loads it by name from the system path. An UnsatisfiedLinkError is only logged, so the
        // class still loads and the failure shows up as another UnsatisfiedLinkError at the first
        // native call.
        try {
        	String pack_lib_path = "/data/data/com.motorola.inputmethod.latin/lib/";
        	String native_lib_name = "libjni_latin.so";
        	File packageLibFile = new File(pack_lib_path + native_lib_name);
        	if (packageLibFile.exists())
        	{
        		Log.d(TAG, "Native library : " + pack_lib_path + native_lib_name);
        		System.load(pack_lib_path + native_lib_name);
        	}
        	else
        	{
        	    Log.d(TAG, "System Native library.");
        	    System.loadLibrary("jni_latin");
        	}
        } catch (UnsatisfiedLinkError ule) {
        	Log.e(TAG, "Could not load native library jni_latin");
        }
    }

    /**
     * Shared by all service instances and created lazily. mBinder below is set from it, so every
     * bind returns the same stub, and setNativeDict from one instance changes the handle for every
     * caller.
     */
    private static ILatinMainDecoderServiceWrapper binderInstance = null;
    
    /**
     * Handle returned by openNative and passed as the first argument to every native call; 0 after
     * onDestroy.
     */
    private int mNativeDictionary;
    private int[] mFixedKeys = new int[48];

	private Dictionary.WordCallback mWordCallback;
	private ILatinMainDecoderService.Stub mBinder = getLatinMainDecoderServiceWrapperInstance();

    @Override 
    public void onCreate() 
    {
        super.onCreate();
        Arrays.fill(mFixedKeys, 0);
        loadDictionary(R.raw.main);
    }
    
    @Override
    public void onDestroy() 
    {
    	Log.d(TAG, " ------- close native dict ----------");
    	try 
        {
	        if (null != mBinder)
	        {
	        	// The shared stub is pointed at 0 before the handle is closed, so later stub calls
	        	// pass 0 rather than the closed handle.
	        	mBinder.setNativeDict(0);
	        }
        } catch(RemoteException e) {
        }
        closeNative(mNativeDictionary);
    	mNativeDictionary = 0;
    	
        super.onDestroy();
        Log.d(TAG, " ------- out close native dict ----------");
    }

    private final void loadDictionary(int resId) 
    {
        // The descriptor can point into a larger file, so its start offset and length go to
        // openNative with the two multipliers, both 2.
        AssetFileDescriptor afd = getResources().openRawResourceFd(resId);

        Log.d(TAG, " === some info  : " + afd.toString() + "=======");
        Log.d(TAG, " === The fd info  : start offset : " + afd.getStartOffset() + "=======");
        Log.d(TAG, " === The fd info  : length : " + afd.getLength() + "=======");
        mNativeDictionary = openNative(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength(),
                TYPED_LETTER_MULTIPLIER, FULL_WORD_FREQ_MULTIPLIER);
        try {
            // The descriptor is closed as soon as openNative returns, and a failure to close is
            // ignored.
            afd.close();
        } catch (IOException e) {}
        Log.d(TAG, " Open native engine :" + mNativeDictionary);
        try 
        {
	        if (null != mBinder)
	        {
	        	// Publishes the new handle to the shared stub; before this the stub holds whatever
	        	// was last set, 0 at first.
	        	mBinder.setNativeDict(mNativeDictionary);
	        }
        } catch(RemoteException e) {}
    }
    

    public static ILatinMainDecoderServiceWrapper getLatinMainDecoderServiceWrapperInstance()
    {
    	if (binderInstance == null)
    	{
    		binderInstance = new ILatinMainDecoderServiceWrapper();
    	}
    	return binderInstance;
    }

    static class ILatinMainDecoderServiceWrapper extends ILatinMainDecoderService.Stub
    {
    	/**
    	 * Native handle used by every stub call; 0 until the service pushes one from
    	 * loadDictionary.
    	 */
    	private int mNativeDict = 0;
        /**
         * 768 = 48 input positions x 16 alternatives, with position i starting at index i * 16.
         * getWords and getPredictions both fill this buffer and both are synchronized on the stub,
         * so it is never filled by two calls at once.
         */
        private int[] mInputCodes = new int[768];
    	
        public ILatinMainDecoderServiceWrapper()
        {	
        }

        /**
         * Returns -1 when codesSize is outside 0..47 or when the output arrays hold fewer than 48
         * frequencies or 48 * 48 chars (48 words of up to 48 chars). Otherwise it returns the
         * count from getSuggestionsNative.
         */
        public synchronized int getWords(final int codesSize, final int[] keyCodes, int[] frequenciesList, char[] outputChars)
        {
	    if (codesSize < 0 || codesSize > 47)
	    	return -1;
	    if (frequenciesList == null || frequenciesList.length < 48 || outputChars == null || outputChars.length < 48 * 48)
	    	return -1;
            Log.d(TAG, "In LatinMainDecoderService  getWords . The codesSize : " + codesSize);
        
            Arrays.fill(mInputCodes, -1);
        	// Calls updateTypeModeNative with 2 and false and uses its return value to pick how
        	// keyCodes is read: 1 means one code per position, and any other value means 16 codes
        	// per position.
        	int typemode = updateTypeModeNative(mNativeDict, 2, false);
        	switch (typemode) 
            {
		        default:
		        {
		            // keyCodes is read in blocks of 16. For codesSize 3, position 2 reads
		            // keyCodes[32..47] and lands at mInputCodes[32]. The read stops at the first
		            // -1, but the whole 16-entry block is copied, so slots after that marker hold
		            // 0. The first code is lower-cased when it is a letter, so 'A' becomes 'a'.
		            for (int i = 0; i < codesSize; i++) 
		            {
		                Log.d(TAG, "Begin decode info for  LATINIME_ENG_QWERTY");
		                int[] alternatives = new int[ 16 ];
		                for (int j = 0; j < 16; j++) 
		                {
		                    alternatives[j] = keyCodes[i*16+j];
		                    if (alternatives[j] == -1 ) 
		                    {
		                        break; //no more alternatives for this one
		                    }
		                }
		                
		                System.arraycopy(alternatives, 0, mInputCodes, i * 16, alternatives.length);
		                if(Character.isLetter(mInputCodes[i*16])) 
		                    mInputCodes[i*16] = Character.toLowerCase(mInputCodes[i*16]);
		            }
		            break;
		        }
		
		        case 1: 
		        {
		            // Here keyCodes holds one code per position, so keyCodes[i] goes to slot i *
		            // 16 and the other 15 slots of each position stay -1.
		            for (int i = 0; i < codesSize; i++) 
		                mInputCodes[i * 16] = keyCodes[i]; //fill first key pos with key code (first alternative)
		            break;
		        }
            }

            // The output is zeroed first, so unused word slots and the tail of shorter words read
            // as char 0.
            Arrays.fill(outputChars, (char)0);

            long timecount = SystemClock.uptimeMillis(); 
            // The trailing arguments are max word length 48, max words 48, 16 alternatives per
            // position and skip position -1. They match the 48 * 48 output and the 16-stride
            // buffer built above.
            int count = getSuggestionsNative(mNativeDict, mInputCodes, codesSize, outputChars, frequenciesList,
                    48, 48, 16, -1);
            timecount = SystemClock.uptimeMillis() - timecount;
            Log.d(TAG, "<<<<get Suggestions word count :" + count + ", time = " + timecount + "mm");
            return count;
        }
        
        /**
         * Takes a caller-built 768-entry buffer in the same 16-per-position layout and passes it
         * on unchanged; codesSize may be up to 48 here. The type mode is set to 2 as in getWords,
         * but its result is ignored because no layout choice is made.
         */
        public synchronized int getPredictions(final int codesSize, final int[] xypos, int[] frequenciesList, char[] output)
        {
		    if (codesSize < 0 || codesSize > 48)
		    	return -1;
		    if (xypos == null || xypos.length < 768)
		    	return -1;
		    if (frequenciesList == null || frequenciesList.length < 48 || output == null || output.length < 48 * 48)
		    	return -1;
            
        	Arrays.fill(mInputCodes, -1);
            for (int i=0; i<768; i++)
            {
            	mInputCodes[i] = xypos[i];
            }
            Arrays.fill(output, (char)0);
            Log.d(TAG, ">>>>input string:" + mInputCodes);
			
        	long timecount = SystemClock.uptimeMillis();
        	
			updateTypeModeNative(mNativeDict, 2, false);

        	int count = getSuggestionsNative(mNativeDict, mInputCodes, codesSize, output, frequenciesList, 
        			48, 48, 16, -1);
        	
        	timecount = SystemClock.uptimeMillis() - timecount;
        	Log.i(TAG, "<<<<get Suggestions word count :" + count + ", time = " + timecount + "mm");
        	
        	return count;        	
        }
        
        public synchronized boolean isValidWord(CharSequence word)
        {
            if (word == null)
            {
                return false;
            }
            
            // The word is lower-cased with the default locale before lookup, so "Hello" and
            // "hello" give the same answer. A null word returns false without reaching native
            // code.
            char[] inputWord = word.toString().toLowerCase().toCharArray();
            return isValidWordNative(mNativeDict, inputWord, inputWord.length);
        }
        
        public synchronized int getWordFrequency(CharSequence word)
        {
            // Stays -1 for a null word; otherwise the native result is returned as it is.
            int frequency = -1;
            
            if (word != null)
            {
                char[] inputWord = word.toString().toLowerCase().toCharArray();
                frequency = getWordFrequencyNative(mNativeDict, inputWord, inputWord.length);
            }
            
            return frequency;
        }
        
        public synchronized void setTypeMode(int typemode, boolean bSet)
        {
        	// Only modes 1 and 2 are passed through; any other value is sent as 0 with the same
        	// bSet flag.
        	switch (typemode)
        	{
	        	case 2:
	        	case 1:
	        		updateTypeModeNative(mNativeDict, typemode, bSet);
	        		break;
	        	default:
	        		updateTypeModeNative(mNativeDict, 0, bSet);
	        		break;
        	}
        }
        
        public synchronized int getTypeMode()
        {
        	// Reads the current mode by calling updateTypeModeNative with 0 and false and
        	// returning its result.
        	return updateTypeModeNative(mNativeDict, 0, false);
        }
        
        public synchronized void setMAXWordsLength(int maxLength)
        {
        	setWordsLengthNative(mNativeDict, maxLength);
        }
        
        public synchronized void resetEngine()
        {
        	resetEngineNative(mNativeDict);
        }

        /**
         * Called by the service on create and destroy; every other stub method uses this handle.
         */
        public synchronized void setNativeDict(int nativeDict)
        {
        	mNativeDict = nativeDict;
        }
    }

    @Override
    public IBinder onBind(Intent arg0) 
    {
    	// Returns the process-wide stub rather than a per-instance object.
    	return mBinder;
    }

    // Native methods, mapping to the native c++ implementation
    private static native int openNative(FileDescriptor fd, long offset, long length, int typedLetterMultiplier, int fullWordMultiplier);
    private static native void closeNative(int dict);
    private static native boolean isValidWordNative(int nativeData, char[] word, int wordLength);
    private static native int getWordFrequencyNative(int nativeData, char[] word, int length);

    private static native int getSuggestionsNative(int dict, int[] inputCodes, int codesSize, char[] outputWords,
        	int[] frequencies, int maxWordLength, int maxWords, int maxAlternatives, int skipPos);
    private static native void resetEngineNative(int dict);
    private static native void setWordsLengthNative(int dict, int maxlength);
    private static native int updateTypeModeNative(int dict, int typemode, boolean loadmodel);

}
