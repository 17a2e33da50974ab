/*
 * Process-wide cache of keyboards and inflated views, kept in separate collections for portrait
 * and landscape, so a layout is built once per orientation and then reused. The orientation is
 * read from the context on every call. A null context or any orientation other than portrait
 * selects the landscape collections.
 */
package com.motorola.inputmethod.latin;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * @name SkbPool
 * @short caches soft keyboards and views, separately for portrait and landscape
 */
public class SkbPool 
{
    private static SkbPool mInstance = null;
    private Vector<LatinKeyboard> mSoftKeyboards = new Vector<LatinKeyboard>();
    private Map<Integer,View> mViews = new HashMap<Integer,View>();
    private Vector<LatinKeyboard> mSoftKeyboardsLand = new Vector<LatinKeyboard>();
    private Map<Integer,View> mViewsLand = new HashMap<Integer,View>();

	private SkbPool() 
	{
	}

    public static SkbPool getInstance() 
    {
        if (mInstance == null) 
        {
            mInstance = new SkbPool();
        }
        return mInstance;
    }
    
    /**
     * Drops all cached keyboards and views for both orientations, so the next requests build new
     * ones.
     */
    public void resetCachedSkb()
    {
    	mSoftKeyboards.clear();
    	mSoftKeyboardsLand.clear();
    	mViews.clear();
    	mViewsLand.clear();
    }
    
    /**
     * Builds a new keyboard with the given shift state on every call and never caches it; returns
     * null for a null context.
     */
    public LatinKeyboard getSoftKeyboard(Context context, int skbXmlId, int shiftState) {
		LatinKeyboard skb = null;

		if(context != null)
		{
			skb = new LatinKeyboard(context, skbXmlId, shiftState);
		}
		
		return skb;
    }
    
    /**
     * Keyboards are matched by XML resource id with a linear scan. The first request for an id in
     * an orientation builds and stores the keyboard, and later requests return that same object.
     * With a null context the landscape list is searched and null is returned on a miss.
     */
    public synchronized LatinKeyboard getSoftKeyboard(Context context, int skbXmlId) 
    {
    	Vector<LatinKeyboard> softkeyboards;
		if (isPortrait(context)) {
			softkeyboards = mSoftKeyboards;
		} else {
			softkeyboards = mSoftKeyboardsLand;
		}
		
        for(int i=0; i<softkeyboards.size(); i++) 
		{
            LatinKeyboard skb = softkeyboards.elementAt(i);
			if (skb.getXmlResId() == skbXmlId) {
				return skb;
			}
		}
		
		LatinKeyboard skb = null;
		if(context != null)
		{
			skb = new LatinKeyboard(context, skbXmlId);
			if(skb != null)
				softkeyboards.add(skb); 
		}
		
		return skb;
    }
	
	public View getView(Context context, LayoutInflater inflater,
            int xmlViewResId) 
    {
        Map<Integer, View> views;
    	if (isPortrait(context))
    	{
    		views = mViews;
    	}
    	else
    	{
    		views = mViewsLand;
    	}

    	View view = null;
    	if (views.containsKey(xmlViewResId))
    	{
    		view = views.get(xmlViewResId);
    		if (view != null)
    		{
    			// A cached view may still be attached to its previous parent. Android allows only
    			// one parent per view, so the view is detached before it is returned for reuse.
    			ViewParent vp = view.getParent();
    			if (vp != null && vp instanceof ViewGroup)
    			{
    				ViewGroup parent = (ViewGroup) vp;
    				parent.removeView(view);
    			}

    			return view;
    		}
    	}

		view = null;
		if(context != null && inflater != null)
		{
			view = inflater.inflate(xmlViewResId, null);
		    if (view != null)
		    {
		        // Only non-null views are stored, so a later containsKey hit finds a view.
		        views.put(xmlViewResId, view);
		    }
		}
		
		return view;
    }

    private boolean isPortrait(Context context)
    {
    	boolean isPortrait = false;
    	if (context != null)
    	{
    		Configuration config = context.getResources().getConfiguration();
    		if (Configuration.ORIENTATION_PORTRAIT == config.orientation)
    		{
    			isPortrait = true;
    		}
    	}
    	
    	return isPortrait;
    }

}
