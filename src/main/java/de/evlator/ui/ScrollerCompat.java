/*
 * Factory for IScroller instances: returns an OverScroller when allowed, on API 9 or later and if
 * its construction succeeds, otherwise a Scroller.
 */
package de.evlator.ui;

import android.content.Context;
import android.os.Build;

public final class ScrollerCompat {

	public static IScroller createScroller(Context pContext) {
    	
    	return createScroller(pContext, true);
    	
    }

	public static IScroller createScroller(Context pContext, boolean pAllowOverScroller) {

    	IScroller aScroller = null;
		
    	if (pAllowOverScroller) {

        	if (Build.VERSION.SDK_INT >= 9) {

        		aScroller = createOverScroller(pContext);

        	}
    		
    	}
		
    	return aScroller == null ? new Scroller(pContext) : aScroller;
		
	}
	
	private static IScroller createOverScroller(Context pContext) {
		
		// Any Throwable is swallowed and null is returned, so createScroller falls back to
		// Scroller.
		try {
			
			return new OverScroller(pContext);
			
		}
		
		catch (Throwable e) {}
		
		return null;
		
	}

}
