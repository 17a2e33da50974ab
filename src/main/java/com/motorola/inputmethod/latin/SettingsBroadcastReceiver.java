/*
 * Clears the platform user dictionary when its broadcast action arrives, deleting every row of
 * UserDictionary.Words and then notifying observers of that URI.
 */
package com.motorola.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class SettingsBroadcastReceiver extends BroadcastReceiver 
{
	static final String TAG = "SettingsBroadcastReceiver";
	public static final String IME_SETTINGS_CLEAR_USER_DICTIONARY = "com.motorola.inputmethod.settings.userdictionary.clear";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
    	if (action == null)
    	{
    		return;
    	}
	
		Log.d(TAG, "action = " + action);
	
		if (action.equals(IME_SETTINGS_CLEAR_USER_DICTIONARY))
		{
			Log.d(TAG, "Clear User Dictionary.");
			if (context != null)
			{
				try
				{
					// The null selection deletes all rows in every locale. notifyChange lets
					// observers registered on this URI, such as UserDictionary's, mark their
					// in-memory copy for reload.
					context.getContentResolver().delete(android.provider.UserDictionary.Words.CONTENT_URI, null, null);
					Uri uri = android.provider.UserDictionary.Words.CONTENT_URI;
					context.getContentResolver().notifyChange(uri, null);
				}catch(IllegalArgumentException ex) {
					Log.e("LatinIME:SettingsBroadcastReceiver", "Illegal Argument of Words.CONTENT_URI or no such URI");
				}
			}
		}	
	}
}
