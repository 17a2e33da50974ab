/*
 * Keeps user-dictionary words in one SQLite table and announces every change.
 */
package com.motorola.inputmethod.latin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.UserDictionary.Words;

/**
 * STAND-IN for the system user-dictionary provider (authority "user_dictionary",
 * content://user_dictionary/words), which Robolectric lacks. A small SQLite ContentProvider with
 * one table, words (_id, word, frequency, locale, appid, shortcut: the columns UserDictionary and
 * UserDictionary.Words.addWord use). Selections and their arguments are passed through to SQLite;
 * every change is announced with ContentResolver.notifyChange. Tests and the start register it:
 * Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary").
 */
public class UserDictionaryProvider extends ContentProvider 
{
    private static final String TABLE = "words";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() 
    {
        mHelper = new SQLiteOpenHelper(getContext(), "user_dict.db", null, 1) 
        {
            @Override
            public void onCreate(SQLiteDatabase db) 
            {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Words._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Words.WORD + " TEXT, " + Words.FREQUENCY + " INTEGER, " + Words.LOCALE + " TEXT, "
                        + Words.APP_ID + " INTEGER, " + Words.SHORTCUT + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
            {
            }
        };
        return true;
    }

    /**
     * All methods here ignore the URI, so an appended id such as words/5 filters nothing, unlike
     * Android's provider, which adds the _id to the selection and rejects unknown URIs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) 
    {
        return mHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) 
    {
        return Words.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) 
    {
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(Words.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) 
    {
        int count = mHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
    {
        int count = mHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    private void notifyChange(Uri uri) 
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
