/*
 * Tracks system window insets per view and reports them only for the sides each view opted into.
 * apply registers a view with a side bitmask, taken either from a layout attribute or given
 * directly, stores a per-view record in a weak map and attaches one shared listener. The listener
 * copies each incoming set of insets into that record and requests a layout when they change.
 * Layout code then reads the recorded values through the getters, setMargins or setPadding. A
 * shared record keeps the last insets seen so that a newly registered view starts from them, and
 * setContentSuppressMask narrows which sides the content getters count; below API 21 every method
 * does nothing or returns 0, false or null.
 */
package de.evlator.ui.util;

import android.content.res.TypedArray;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.WeakHashMap;

public final class WindowInsetsHelper {
  /** no window insets are applied */
  public static final int FITS_SYSTEM_WINDOWS_NONE = 0x00000000;
  /** mask of all side flags */
  public static final int FITS_SYSTEM_WINDOWS_MASK = 0x0000000f;
  /**
   * Side bits combine by OR, e.g. LEFT|RIGHT gives 0x5; apply keeps only the low four bits.
   */
  public static final int FITS_SYSTEM_WINDOWS_LEFT = 0x00000001;
  public static final int FITS_SYSTEM_WINDOWS_TOP = 0x00000002;
  public static final int FITS_SYSTEM_WINDOWS_RIGHT = 0x00000004;
  public static final int FITS_SYSTEM_WINDOWS_BOTTOM = 0x00000008;
  
  /**
   * Per-view records; weak keys let a view and its record be collected once nothing else holds the
   * view.
   */
  private static final WeakHashMap<View, ViewWindowInsetsData> sViews = new WeakHashMap<View, ViewWindowInsetsData>();
  /**
   * Holds the insets last delivered to any registered view; created on the first registration and
   * used to seed the records of views registered later.
   */
  private static ViewWindowInsetsData sData;
  private static int sInputMinSize;
  /**
   * Sides the content getters may count; it starts at 0, so they return 0 until
   * setContentSuppressMask is called.
   */
  private static int sContentAllowedMask;

  
  /**
   * Shared by every registered view. It records the insets globally first, then for a registered
   * view compares all four sides and copies them and requests a layout only on a change, so
   * repeated identical dispatches cause no layout pass. The insets are returned unconsumed so they
   * keep propagating.
   */
  private static final OnApplyWindowInsetsListener sListener = new OnApplyWindowInsetsListener() {
    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View v, final WindowInsetsCompat insets)
    {
      ViewWindowInsetsData pWii = getData(v);
      sData.insetLeft = insets.getSystemWindowInsetLeft();
      sData.insetTop = insets.getSystemWindowInsetTop();
      sData.insetRight = insets.getSystemWindowInsetRight();
      sData.insetBottom = insets.getSystemWindowInsetBottom();
      if(pWii == null)
        return insets;
      boolean bRequestLayout = pWii.insetLeft != sData.insetLeft || pWii.insetTop != sData.insetTop || pWii.insetRight != sData.insetRight || pWii.insetBottom != sData.insetBottom;
      if(!bRequestLayout)
        return insets;
      pWii.insetLeft = sData.insetLeft;
      pWii.insetTop = sData.insetTop;
      pWii.insetRight = sData.insetRight;
      pWii.insetBottom = sData.insetBottom;
      v.requestLayout();
      return insets;
    }
  };

  
  private WindowInsetsHelper()
  {
    super();
  }
  
  /**
   * Reads the side flags from a styled attribute, defaulting to none, and passes them to the flag
   * overload.
   */
  public static void apply(final View view, final TypedArray a, final int aAttr)
  {
    if(Build.VERSION.SDK_INT < 21)
      return;
    apply(view, a.getInt(aAttr, FITS_SYSTEM_WINDOWS_NONE));
  }

  /**
   * Only the low four bits of flags are kept, and nothing happens when they equal the stored ones.
   * Going from no flags to some creates the record if needed, seeded with the last seen insets,
   * and attaches the listener. Going from some flags to none detaches the listener but keeps the
   * record, so a later re-enable starts from its last insets. Moving from one non-empty set to
   * another only updates the flags.
   */
  public static <T extends View> void apply(final T view, final int flags)
  {
    if(Build.VERSION.SDK_INT < 21)
      return;
    ViewWindowInsetsData pWii = getData(view);
    int flagsOld = pWii != null ? pWii.flags : 0;
    int flagsOldMasked = flags & FITS_SYSTEM_WINDOWS_MASK;
    if(flagsOld == flagsOldMasked)
      return;
    if(flagsOld == 0)
    {
      if(pWii == null)
      {
        if(sData == null)
        {
          sData = new WindowInsetsHelper.ViewWindowInsetsData();
          sInputMinSize = (int)(view.getResources().getDisplayMetrics().density * 100.0f);
        }
        pWii = new WindowInsetsHelper.ViewWindowInsetsData();
        pWii.flags = flagsOldMasked;
        pWii.insetLeft = sData.insetLeft;
        pWii.insetTop = sData.insetTop;
        pWii.insetRight = sData.insetRight;
        pWii.insetBottom = sData.insetBottom;
        sViews.put(view, pWii);
      }
      ViewCompat.setOnApplyWindowInsetsListener(view, sListener);
    }
    else if((flagsOldMasked & FITS_SYSTEM_WINDOWS_MASK) == FITS_SYSTEM_WINDOWS_NONE)
    {
      ViewCompat.setOnApplyWindowInsetsListener(view, null);
    }
    pWii.flags = flagsOldMasked;
  }

  /**
   * Each single-side getter returns the recorded inset only when that side's flag is set,
   * otherwise 0, and 0 for an unregistered view.
   */
  public static int getWindowInsetLeft(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    return pWii != null && (pWii.flags & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetLeft : 0;
  }

  public static int getWindowInsetTop(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    return pWii != null && (pWii.flags & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetTop : 0;
  }

  public static int getWindowInsetRight(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    return pWii != null && (pWii.flags & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetRight : 0;
  }

  public static int getWindowInsetBottom(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    return pWii != null && (pWii.flags & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetBottom : 0;
  }

  /**
   * Sum of the left and right insets over enabled sides; e.g. flags LEFT|TOP with insets
   * 10,20,30,40 gives 10.
   */
  public static int getWindowInsetWidth(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii != null)
      return ((pWii.flags & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetLeft : 0) + ((pWii.flags & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetRight : 0);
    return 0;
  }

  /**
   * Like getWindowInsetWidth, but each side must also be allowed by sContentAllowedMask.
   */
  public static int getWindowContentInsetWidth(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii != null)
      return ((pWii.flags & sContentAllowedMask & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetLeft : 0) + ((pWii.flags & sContentAllowedMask & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetRight : 0);
    return 0;
  }

  public static int getWindowInsetHeight(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii != null)
      return ((pWii.flags & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetTop : 0) + ((pWii.flags & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetBottom : 0);
    return 0;
  }

  /**
   * Vertical counterpart of getWindowContentInsetWidth: top and bottom count only if enabled for
   * the view and allowed by sContentAllowedMask.
   */
  public static int getWindowContentInsetHeight(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return 0;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii != null)
      return ((pWii.flags & sContentAllowedMask & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetTop : 0) + ((pWii.flags & sContentAllowedMask & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetBottom : 0);
    return 0;
  }

  /**
   * True when at least one enabled side has a nonzero inset; an enabled side whose inset is 0 does
   * not count.
   */
  public static boolean hasWindowInsets(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return false;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii == null)
      return false;
    return (pWii.flags & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE && pWii.insetLeft != 0 || (pWii.flags & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE && pWii.insetTop != 0 || (pWii.flags & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE && pWii.insetRight != 0 || (pWii.flags & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE && pWii.insetBottom != 0;
  }

  /**
   * Overwrites all four margins: enabled sides get their inset and disabled sides get 0, so
   * existing margins are lost; for an unregistered view lp is left untouched.
   */
  public static void setMargins(final View v, final ViewGroup.MarginLayoutParams lp)
  {
    if(Build.VERSION.SDK_INT < 21)
      return;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii == null)
      return;
    lp.setMargins((pWii.flags & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetLeft : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetTop : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetRight : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetBottom : 0);
  }

  /**
   * Overwrites all four paddings the same way setMargins does, so padding set elsewhere is
   * replaced.
   */
  public static void setPadding(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return;
    ViewWindowInsetsData pWii = getData(v);
    if(pWii == null)
      return;
    v.setPadding((pWii.flags & FITS_SYSTEM_WINDOWS_LEFT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetLeft : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_TOP) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetTop : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_RIGHT) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetRight : 0, (pWii.flags & FITS_SYSTEM_WINDOWS_BOTTOM) != FITS_SYSTEM_WINDOWS_NONE ? pWii.insetBottom : 0);
  }

  /**
   * Single lookup used by every method; it returns null below API 21, so callers take their
   * unregistered branch.
   */
  private static ViewWindowInsetsData getData(final View v)
  {
    if(Build.VERSION.SDK_INT < 21)
      return null;
    return sViews.get(v);
  }

  /**
   * The argument names the sides to suppress, and the stored mask is its complement within the
   * four side bits, e.g. BOTTOM (8) gives 0x7. Registered views are asked to lay out again only
   * when the mask actually changes.
   */
  public static void setContentSuppressMask(final int mask)
  {
    int maskLocal = ~mask & FITS_SYSTEM_WINDOWS_MASK;
    if(sContentAllowedMask == maskLocal)
      return;
    sContentAllowedMask = maskLocal;
    for(View view : sViews.keySet())
    {
      view.requestLayout();
    }
  }

  public interface IViewWindowInsets
  {
    ViewWindowInsetsData getCompatWindowInsetsData();
    void setCompatWindowInsetsData(ViewWindowInsetsData data);
  }

  /**
   * Mutable per-view record; its package-visible fields are written by apply and the listener.
   */
  public static class ViewWindowInsetsData
  {
    int flags;
    int insetLeft;
    int insetTop;
    int insetRight;
    int insetBottom;

    public ViewWindowInsetsData()
    {
      super();
      flags = FITS_SYSTEM_WINDOWS_NONE;
    }
  }
}
