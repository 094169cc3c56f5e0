/*
 * Unit conversions from dp and points to pixels, plus physical screen side lengths cached per
 * Context. The two screen methods share the same lazily created weak maps under a class lock.
 * Whichever runs first fills both maps, so a later call to the other is served from the cache.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * Utilities for Metrics
 * 
 */
public class MetricUtil {

    /**
     * Keyed weakly so a destroyed Context's entry can be dropped. Both maps are created on first
     * use inside the synchronized blocks.
     */
    private static WeakHashMap<Context, Integer> largestScreenSize = null;
    private static WeakHashMap<Context, Integer> smallestScreenSize = null;

    private MetricUtil() {}

    public static int dpToPx(int dp, Context context) {
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }
    
    public static int dpToPx(int dp, DisplayMetrics metrics) {
        // Rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15.
        return Math.round(dp * metrics.density);
    }

    public static int dpToPx(float dp, Context context) {
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        return Math.round(dp * metrics.density);
    }

    public static float ptToPx(float pt, Context context) {
        return ptToPx(pt, context.getResources().getDisplayMetrics());
    }

    public static float ptToPx(float pt, DisplayMetrics metrics) {
        // A point is 1/72 inch, and densityDpi is pixels per inch. For example, 12 pt at 320 dpi
        // gives about 53.3 px.
        return pt * metrics.densityDpi / 72f;
    }

    public static int measureSmallestScreenSize(Context context) {
    	// The class lock covers lazy creation and every map access, since WeakHashMap is not
    	// synchronized.
    	synchronized (MetricUtil.class) {
    		if (smallestScreenSize == null) {
    			smallestScreenSize = new WeakHashMap<Context, Integer>();
    		}
    		if (largestScreenSize == null) {
    			largestScreenSize = new WeakHashMap<Context, Integer>();
    		}
    		
    		Integer cached = smallestScreenSize.get(context);
    		if (cached != null && cached != -1) {
    			return cached;
    		}

    		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		if (windowManager == null) {
    			// Without a window manager it returns -1 and caches nothing, so the next call
    			// tries again.
    			return -1;
    		}
    		
    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    		Display display = windowManager.getDefaultDisplay();

    		Point screenSize = new Point();
    		// API 17+ reports the full real display size. API 13 to 16 read raw width and height
    		// by reflection and fall back to getSize on any failure. Older versions use
    		// getWidth/getHeight.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			display.getRealSize(screenSize);
    		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    			try {
    				Method mGetRawW = Display.class.getMethod("getRawWidth");
    				Method mGetRawH = Display.class.getMethod("getRawHeight");
    				screenSize.x = (Integer) mGetRawW.invoke(display);
    				screenSize.y = (Integer) mGetRawH.invoke(display);
    			} catch (Throwable e) {
    				display.getSize(screenSize);
    			}
    		} else {
    			screenSize.x = display.getWidth();
    			screenSize.y = display.getHeight();
    		}
    		
    		// The current orientation comes from the resource metrics. In landscape the display's
    		// y is taken as the short side, otherwise its x.
    		if (metrics.widthPixels > metrics.heightPixels) {
    			smallestScreenSize.put(context, screenSize.y);
    			largestScreenSize.put(context, screenSize.x);
    			return screenSize.y;
    		}

    		smallestScreenSize.put(context, screenSize.x);
    		largestScreenSize.put(context, screenSize.y);
    		return screenSize.x;
		}
    }
    
    public static int measureLargestScreenSize(Context context) {
    	synchronized (MetricUtil.class) {
    		if (smallestScreenSize == null) {
    			smallestScreenSize = new WeakHashMap<Context, Integer>();
    		}
    		if (largestScreenSize == null) {
    			largestScreenSize = new WeakHashMap<Context, Integer>();
    		}
    		
    		Integer cached = largestScreenSize.get(context);
    		if (cached != null && cached != -1) {
    			return cached;
    		}

    		WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		if (windowManager == null) {
    			return -1;
    		}

    		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    		Display display = windowManager.getDefaultDisplay();

    		Point screenSize = new Point();
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
    			display.getRealSize(screenSize);
    		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
    			try {
    				Method mGetRawW = Display.class.getMethod("getRawWidth");
    				Method mGetRawH = Display.class.getMethod("getRawHeight");
    				screenSize.x = (Integer) mGetRawW.invoke(display);
    				screenSize.y = (Integer) mGetRawH.invoke(display);
    			} catch (Throwable e) {
    				display.getSize(screenSize);
    			}
    		} else {
    			screenSize.x = display.getWidth();
    			screenSize.y = display.getHeight();
    		}

    		// Same orientation rule as above, but it returns the long side.
    		if (metrics.widthPixels > metrics.heightPixels) {
    			smallestScreenSize.put(context, screenSize.y);
    			largestScreenSize.put(context, screenSize.x);
    			return screenSize.x;
    		}

    		smallestScreenSize.put(context, screenSize.x);
    		largestScreenSize.put(context, screenSize.y);
    		return screenSize.y;
		}
    }
}
