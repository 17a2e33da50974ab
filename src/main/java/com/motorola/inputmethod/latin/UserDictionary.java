/*
 * Keeps an in-memory copy of the platform user dictionary rows whose locale is null or the default
 * locale, and writes learned words back to that provider. A content observer sets mRequiresReload
 * whenever the provider changes. Each lookup or write reloads the copy first when that flag is
 * set, so reloading is lazy. Adding a word first tries to raise the frequency of an existing
 * provider row and inserts only when none is found.
 */
package com.motorola.inputmethod.latin;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.UserDictionary.Words;
import android.util.Log;

import java.util.Locale;

public class UserDictionary extends ExpandableDictionary 
{
    public static final int UAD_WORD_INITIAL_FREQ = 128;
    /**
     * Each repeat use of a word adds 1 to its stored frequency, capped at UAD_WORD_MAX_FREQ (255).
     */
    public static final int UAD_WORD_FREQ_INCREMENT = 1;
    public static final int UAD_WORD_MAX_FREQ = 255;
    
    /**
     * The column order here sets INDEX_ID, INDEX_WORD and INDEX_FREQUENCY below.
     */
    private static final String[] PROJECTION = { "_id", "word", "frequency" };
    private static final int INDEX_ID = 0;
    private static final int INDEX_WORD = 1;
    private static final int INDEX_FREQUENCY = 2;
    private ContentObserver mObserver;
    /**
     * Set by the observer on any change under Words.CONTENT_URI, and cleared after each load or
     * write attempt.
     */
    private boolean mRequiresReload;
    
    public UserDictionary(Context context) 
    {
        super(context);
        //Observer setup
        ContentResolver cres = context.getContentResolver();
        // Registered with descendants included, so changes to single rows under the URI also set
        // the flag.
        cres.registerContentObserver(Words.CONTENT_URI, 
                                    true, 
                                    mObserver = new ContentObserver(null) 
                                    {
                                        @Override
                                        public void onChange(boolean self) 
                                        {
                                            mRequiresReload = true;
                                        }
                                    } );
        // The first load runs in the constructor, so the copy is filled before any lookup.
        loadDictionary();
    }

    // Unregisters the content observer.
    public synchronized void close() 
    {
        // A second call finds mObserver null and does nothing.
        if (mObserver != null) 
        {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }
    
    private synchronized void loadDictionary() 
    {
        Cursor cursor;
        
        // Selects rows with no locale or with the default locale string, such as en_US.
        try {
	        // Load the words that correspond the current input locale
	        cursor = getContext().getContentResolver()
	            .query(Words.CONTENT_URI, PROJECTION, "("+Words.LOCALE+" IS NULL) or ("
	                    + Words.LOCALE + "=?)",
	                    new String[] { Locale.getDefault().toString() }, null);
        } catch (IllegalArgumentException ex)
        {
			Log.e("LatinIME:UserDictionary", "Illegal Argument of Words.CONTENT_URI or no such URI");
			// When the query fails, the flag is cleared and the earlier in-memory words stay,
			// because addWords is not reached. A reload is tried again only after the next change
			// notice.
			mRequiresReload = false;
			return;
        } catch (SQLiteException ex) 
        {
			Log.e("LatinIME:UserDictionary", "SQLiteException occured in loadDictionary()");
			mRequiresReload = false;
			return;
        }

        // addWords replaces the whole copy, so rows removed from the provider disappear from
        // memory as well.
        addWords(cursor);
        mRequiresReload = false;
    }
    
    @Override
    public synchronized void addWord(String word, int frequency) 
    {
        if(!updateWord(word))   //returns true if found and increased counter inside the method
        {
            // Reached when the word is not in the provider or the lookup failed; a stale copy is
            // refreshed before the insert.
            if (mRequiresReload) 
            {
                loadDictionary();
            }
    
            // Safeguard against adding really long words.
            if (word.length() < getMaxWordLength()) 
            {
            	// Words of length getMaxWordLength or more are skipped without error. The word
            	// goes into memory first and then into the provider under the current locale. An
            	// IllegalArgumentException from either step ends the call with the flag cleared.
            	try {
                    super.addWord(word, frequency);
                    // Update the user dictionary provider
                    Words.addWord(getContext(), word, frequency, Words.LOCALE_TYPE_CURRENT); 
            	} catch (IllegalArgumentException ex) 
                {
                	Log.e("LatinIME:UserDictionary", "Invalid User Dictionary");
                	mRequiresReload = false;
                	return;
                }
                // Cleared because the copy already holds the new word.
                mRequiresReload = false;
            }
        }
    }
    
    @Override
    public synchronized void getWords(final WordComposer codes, final WordCallback callback) 
    {
        // Lookups read only the in-memory copy, after a reload if a change has been seen.
        if (mRequiresReload) 
        {
            loadDictionary();
        }
        super.getWords(codes, callback);
    }

    @Override
    public synchronized void getPredictions(WordComposer codes, WordCallback callback) 
    {
        if (mRequiresReload) 
        {
            loadDictionary();
        }
        super.getPredictions(codes, callback);
    }

    @Override
    public synchronized boolean isValidWord(CharSequence word) 
    {
        if (mRequiresReload) 
        {
            loadDictionary();
        }
        return super.isValidWord(word);
    }

    private void addWords(Cursor cursor) 
    {
        // The copy is cleared even when cursor is null, so a null result leaves an empty
        // dictionary.
        clearDictionary();
        if (cursor != null) 
        {
            int maxWordLength = getMaxWordLength();
            if (cursor.moveToFirst()) 
            {
                while (!cursor.isAfterLast()) 
                {
                    String word = cursor.getString(INDEX_WORD);
                    int frequency = cursor.getInt(INDEX_FREQUENCY);
                    // Safeguard against adding really long words.
                    if (word.length() < maxWordLength) 
                    {
                        // The superclass addWord is called so that loading neither writes back to
                        // the provider nor goes through updateWord.
                        super.addWord(word, frequency);
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }
    
    /**
     * Empties only the in-memory copy. Provider rows stay, and the next reload after a change
     * notice brings them back.
     */
    public void clearUserDict()
    {
    	clearDictionary();
    }
    
    private boolean updateWord(String word) 
    {
        // Update frequency in UserDictionary table
        ContentResolver cr = getContext().getContentResolver();
        // Matches the word exactly in every locale, unlike the locale filter in loadDictionary,
        // and uses the first row found.
        StringBuilder sb = new StringBuilder();
        sb.append(Words.WORD);
        sb.append("=?");

        Cursor c; 
        try {
	        c = cr.query(Words.CONTENT_URI,     
	        		PROJECTION,
	                sb.toString(),
	                new String[] { word },
	                null);
 
        } catch (IllegalArgumentException ex) {
				Log.e("LatinIME:UserDictionary", "Invalid User Dictionary");
				// Lookup failures return false, so addWord goes on to insert the word as new.
				mRequiresReload = false;
				return false;
        } catch (SQLiteException ex)
        {
			Log.e("LatinIME:UserDictionary", "SQLiteException occured in updateWord()");
			mRequiresReload = false;
			return false;
        }
        
        boolean wasFound = false;
        if (c == null)
        {
        	mRequiresReload = false;
        	Log.e("LatinIME:UserDictionary", "No User Dictionary");
        } else {
            if (c.moveToFirst()) //word is already in User Dict
            {
                int f = c.getInt(INDEX_FREQUENCY);
                int id = c.getInt(INDEX_ID);
                // For example, 200 becomes 201, while 255 would become 256 and is clamped back to
                // 255.
                f = f + UserDictionary.UAD_WORD_FREQ_INCREMENT;
                if (f > UserDictionary.UAD_WORD_MAX_FREQ)   //after increase it will somehow exceed the max frequency
                {
                    f = UserDictionary.UAD_WORD_MAX_FREQ;
                }
                // The row is addressed by its _id, so only the first matching row changes even
                // when several locales hold the word.
                String where = Words._ID + "=" + id;
                ContentValues values = new ContentValues();
                values.put(Words.FREQUENCY, f);
                try {
                  cr.update(Words.CONTENT_URI, values, where, null);
                } catch (IllegalArgumentException ex) {
                  // When the provider update fails, the in-memory frequency is left as it was, and
                  // false sends addWord to the insert path.
                  Log.e("LatinIME:UserDictionary", "Invalid URI");
                  mRequiresReload = false;
                  c.close();
                  return false;
                }
                updateMemoryNode(word,f);    //replace already existing node with same word
                wasFound = true;
              }
              c.close();
        }
        return wasFound;
    }
    

    /**
     * Reloads a stale copy first, then sets the word's value in memory through the superclass
     * updateWord; the provider is not touched here.
     */
    public synchronized void updateMemoryNode(CharSequence word, int value) 
    {
        if (mRequiresReload) 
        {
            loadDictionary();
        }
        super.updateWord(word, value);
    }
}
