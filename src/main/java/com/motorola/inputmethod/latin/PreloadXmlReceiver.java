/*
 * Fills the keyboard cache when its preload broadcast arrives. For the matching action and a
 * non-null context, it builds the qwerty and bell keyboards through SkbPool so later requests find
 * them cached.
 */
package com.motorola.inputmethod.latin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PreloadXmlReceiver extends BroadcastReceiver 
{
	public static final String PRELOAD_XML_RESOURCES = "com.motorola.inputmethod.preloadxml";
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();
    	if (action == null)
    	{
    		return;
    	}

    	if (action.equals(PRELOAD_XML_RESOURCES))
    	{
    		if (context != null)
    		{
    			try
    			{
					// SkbPool caches per orientation, so only the orientation current at receipt
					// is filled. If the first load throws IllegalArgumentException, the second is
					// skipped and the error is logged.
					preLoadKeypadXml(context, R.xml.kbd_qwerty);
					preLoadKeypadXml(context, R.xml.bell);
    			}catch(IllegalArgumentException ex) {
    				Log.e("LatinIME:preloadXmlReceiver", "Illegal Argument of preloadXml");
    			}
    		}
    	}
	}

	private void preLoadKeypadXml(Context context, int resID)
	{    	
        SkbPool skbPool = SkbPool.getInstance();
    	skbPool.getSoftKeyboard(context, resID);	  // loads the keyboard into the pool's cache
	}
}
