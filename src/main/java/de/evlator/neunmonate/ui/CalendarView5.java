/*
 * Renders three weeks of days as a seven-column grid that starts on a Monday, shading fertile days
 * and the pressed cell, framing today, and overlaying small icons taken from a profile's per-day
 * data. setDate snaps a timestamp to the Monday one week earlier and marks the dates dirty, while
 * setProfileData and the attach callbacks keep a data-set observer registered only while the view
 * is attached. Every onDraw first runs calculate, which rebuilds only the cached arrays whose
 * dirty flag or today stamp says so. A down touch records the cell under the finger, and the click
 * listener turns that cell back into a day and hands the profile's CalendarDay for it to the item
 * listener. computeScroll folds an accumulated pixel offset into whole-week jumps through setDate,
 * and all date arithmetic goes through one shared static Calendar that is reset before each use.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.model.BleedingType;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.IScroller;
import de.evlator.ui.ScrollerCompat;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntArray;

import java.util.Calendar;

public class CalendarView5 extends View {

          /**
           * Scratch calendar shared by every instance and every method here; each use begins with
           * setTimeInMillis, so no earlier value leaks into a result. Calendar.getInstance gives
           * it the default time zone and locale at class load.
           */
          private static final Calendar sCalendar = Calendar.getInstance();

          private static final int COLUMN_COUNT = 7;
          private static final int ROW_COUNT = 3;
          /**
           * Bit flags stored per cell in aDateFlags; a single cell can carry both at once.
           */
          private static final int FLAG_FERTILE = 1 << 0;
          private static final int FLAG_SEXUAL_INTERCOURSE = 1 << 1;

          private static final int COLOR_PRESSED = 0xFFE2E2E2;
          private static final int COLOR_FERTILE = 0xFFEBADBC;
          private static final int COLOR_RASTER = 0xFFD2D2D2;
          private static final int COLOR_RASTER_TODAY = 0xFF767676;

          /**
           * The per-cell arrays are indexed by cell number 0..20, row by row, where cell 0 is the
           * Monday held in aInTime and cell i is i days later.
           */
          private String[] aDateStrings = new String[ROW_COUNT * COLUMN_COUNT];
          /**
           * Half the text width of each label, so the label is centred by subtracting it from the
           * cell's midpoint.
           */
          private float[] aDateWidths = new float[ROW_COUNT * COLUMN_COUNT];
          private int[] aDateFlags = new int[ROW_COUNT * COLUMN_COUNT];
          /**
           * Two icon resource ids per cell: the first at index i, the second at index i + 21; 0
           * means no icon in that slot.
           */
          private int[] aDateIcons = new int[ROW_COUNT * COLUMN_COUNT * 2];
          /**
           * Drawables keyed by resource id, loaded once in initialize with bounds set to their
           * intrinsic size, so onDraw only has to translate the canvas before drawing them.
           */
          private SparseArray<Drawable> aDrawables = new SparseArray<Drawable>();

          private TextPaint aTextPaintNormal;
          private TextPaint aTextPaintBold;
          private int aRasterHeight;
          /**
           * Row pitch: one row's height plus one raster line, used both to lay out rows and to
           * convert scroll offsets into weeks.
           */
          private int aRasterHeight1B;
          private int aRasterThickness;
          private int aRasterTodayThickness;
          private int aDateHeight;
          /**
           * Cell index of today relative to aInTime; when it falls outside 0..20 onDraw matches no
           * cell and draws no frame.
           */
          private int aTodayCell;
          private float aTodayCellWidth;
          /**
           * Cell under the last down touch; it can lie outside 0..20, for example below the third
           * row when the view is taller than the grid, and onClick filters that out.
           */
          private int aPressedCell;

          private OnItemClickedListener aOnItemClickedListener;
          private DataSetObserver aObserver;
          private boolean aWindowAttached;
          private Profile.ProfileData aProfileData;
          /**
           * Set when aInTime changes; calculate then rebuilds the labels and, through
           * aDirtyProfile and aTodayTime, forces the other caches to refresh too.
           */
          private boolean aDirtyDate;
          private boolean aDirtyProfile;
          /**
           * Midnight of the Monday that starts the first row, in epoch milliseconds.
           */
          private long aInTime;
          /**
           * Today's midnight in epoch seconds as last seen by calculate; 0 forces the today cell
           * to be recomputed on the next draw.
           */
          private int aTodayTime;

          private Rect aTmpRect = new Rect();
          private IntArray aTmpIntArray = new IntArray();

          public CalendarView5(Context theContext) {
                    this(theContext, null);
          }

          public CalendarView5(Context theContext, AttributeSet theAttributeSet) {
                    this(theContext, theAttributeSet, 0);
          }

          public CalendarView5(Context theContext, AttributeSet theAttributeSet, int theDefaultStyle) {
                    super(theContext, theAttributeSet, theDefaultStyle);
                    initialize(theContext, theAttributeSet, theDefaultStyle, 0);
          }

          public CalendarView5(Context theContext, AttributeSet theAttributeSet, int theDefaultStyle, int theDefaultStyleResource) {
                    super(theContext, theAttributeSet, theDefaultStyle, theDefaultStyleResource);
                    initialize(theContext, theAttributeSet, theDefaultStyle, theDefaultStyleResource);
          }

          /**
           * Sets up paints with an 8 dp default text size, reads the styled attributes, caches the
           * icon drawables, installs the click handler and finally applies today's date and the
           * data from Profile.getInstance(), so a freshly built view shows the current weeks
           * without further calls.
           */
          private void initialize(Context theContext, AttributeSet theAttributeSet, int theDefaultStyle, int theDefaultStyleResource) {
                    Resources res = theContext.getResources();
                    float density = res.getDisplayMetrics().density;

                    aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                    aTextPaintNormal.setColor(0xFF424240);
                    aTextPaintNormal.setTextSize(density * 8);
                    aTextPaintBold = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
                    aTextPaintBold.setColor(0xFF424240);
                    aTextPaintBold.setTextSize(density * 8);

                    String fontAsset = null;

                    TypedArray a = theContext.getTheme().obtainStyledAttributes(theAttributeSet, R.styleable.CalendarView2, theDefaultStyle, theDefaultStyleResource);
                    int n = a.getIndexCount();

                    // Only attributes present in the set are visited. A missing attribute keeps
                    // the default set here.
                    aDateHeight = (int) (density * 0.5f) < 1 ? 1 : (int) (density * 0.5f);
                    // Defaults: a raster line is half a density-independent pixel but at least 1
                    // px (density 1.5 gives 0.75, cut to 0, raised to 1), and a row is 10 dp tall.
                    aRasterHeight = (int) (density * 10);
                    aRasterThickness = (int) (density * 0.5f) < 1 ? 1 : (int) (density * 0.5f);
                    aRasterTodayThickness = aRasterThickness * 2;
                    for (int i = 0; i < n; i++) {
                              int k = a.getIndex(i);

                              // The bold paint copies the size, so today's bold label matches the
                              // others in size.
                              if (k == R.styleable.CalendarView2_android_textSize) {
                                        aTextPaintNormal.setTextSize(a.getDimension(k, density * 8));
                                        aTextPaintBold.setTextSize(aTextPaintNormal.getTextSize());
                              } else if (k == R.styleable.CalendarView2_android_typeface) {
                                        fontAsset = a.getString(k);
                              } else if (k == R.styleable.CalendarView2_dateHeight) {
                                        aDateHeight = a.getDimensionPixelSize(k, aDateHeight);
                              } else if (k == R.styleable.CalendarView2_rasterHeight) {
                                        aRasterHeight = a.getDimensionPixelSize(k, aRasterHeight);
                              } else if (k == R.styleable.CalendarView2_rasterThickness) {
                                        aRasterThickness = a.getDimensionPixelSize(k, aRasterThickness);
                                        // The today frame is twice as thick as the raster.
                                        aRasterTodayThickness = aRasterThickness * 2;
                              }
                    }

                    a.recycle();

                    // Computed after the attribute loop so it reflects any overridden row height
                    // or thickness.
                    aRasterHeight1B = aRasterHeight + aRasterThickness;
                    aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(theContext, fontAsset, Typeface.NORMAL));
                    // The bold face is derived from the already resolved normal typeface, not from
                    // the asset name.
                    aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(aTextPaintNormal.getTypeface(), Typeface.BOLD));

                    aScroller = ScrollerCompat.createScroller(theContext, false);

                    ViewConfiguration viewConfiguration = ViewConfiguration.get(theContext);
                    aTouchDragSlop = viewConfiguration.getScaledTouchSlop();
                    aVelocityMax = viewConfiguration.getScaledMaximumFlingVelocity();

                    // Each distinct small icon id is loaded once; day types sharing an id are
                    // skipped by the indexOfKey check.
                    for (CalendarDayType dayType : CalendarDayType.values()) {
                              if (dayType.smallIconResId != 0 && aDrawables.indexOfKey(dayType.smallIconResId) < 0) {
                                        aDrawables.put(dayType.smallIconResId, res.getDrawable(dayType.smallIconResId));
                                        Drawable d = aDrawables.get(dayType.smallIconResId);
                                        int w = d.getIntrinsicWidth();
                                        int h = d.getIntrinsicHeight();
                                        d.setBounds(0, 0, w, h);
                              }
                    }

                    // The intercourse icon belongs to a flag rather than a day type, so it is
                    // loaded separately; the key check avoids reloading it if a day type already
                    // uses the same resource.
                    if (aDrawables.indexOfKey(R.drawable.ic_sexual_intercourse_small) < 0) {
                              aDrawables.put(R.drawable.ic_sexual_intercourse_small, res.getDrawable(R.drawable.ic_sexual_intercourse_small));
                              Drawable d = aDrawables.get(R.drawable.ic_sexual_intercourse_small);
                              int w = d.getIntrinsicWidth();
                              int h = d.getIntrinsicHeight();
                              d.setBounds(0, 0, w, h);
                    }

                    // Clicks resolve the cell recorded in onTouchEvent; the guard drops clicks
                    // with no listener, no profile or a cell outside the grid.
                    setOnClickListener(new OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                        if (aOnItemClickedListener != null && aProfileData != null && aPressedCell >= 0 && aPressedCell < aDateStrings.length) {
                                                  sCalendar.setTimeInMillis(aInTime);
                                                  // Cell n is n days after the first Monday, e.g. cell
                                                  // 9 is the Wednesday of the second row.
                                                  sCalendar.add(Calendar.DAY_OF_YEAR, aPressedCell);
                                                  aOnItemClickedListener.onItemClicked(null, v, aProfileData.getCalendarDay(sCalendar));
                                        }
                              }
                    });
                    setClickable(true);

                    setDate(System.currentTimeMillis());
                    // During construction the view is not attached, so this only stores the data;
                    // the observer gets registered in onAttachedToWindow.
                    setProfileData(Profile.getInstance());
          }

          /**
           * Width follows the parent's spec; height is the spec size when exact, otherwise the
           * natural grid height of three rows and four raster lines, capped by an AT_MOST limit.
           * With 20 px rows and 1 px lines that is 3 * 20 + 4 * 1 = 64 px.
           */
          @Override
          protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int specMode = MeasureSpec.getMode(heightMeasureSpec);
                    int w = getDefaultSize(0, widthMeasureSpec);
                    int h = specMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : specMode == MeasureSpec.UNSPECIFIED ? aRasterHeight * ROW_COUNT + aRasterThickness * (ROW_COUNT + 1) : Math.min(aRasterHeight * ROW_COUNT + aRasterThickness * (ROW_COUNT + 1), MeasureSpec.getSize(heightMeasureSpec));
                    setMeasuredDimension(w, h);
          }

          /**
           * Registration happens here and removal in onDetachedFromWindow, so the observer is only
           * registered while attached; clearing aTodayTime makes the next draw recompute today's
           * cell, and aDirtyProfile reloads data that may have changed in the meantime.
           */
          @Override
          protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    aWindowAttached = true;
                    if (aProfileData != null) {
                              // The observer is created once and reused across attach cycles and
                              // profile changes.
                              if (aObserver == null) {
                                        aObserver = new DataSetObserver() {
                                                  @Override
                                                  public void onChanged() {
                                                            aDirtyProfile = true;
                                                            invalidate();
                                                  }
                                        };
                              }
                              aProfileData.registerDataSetObserver(aObserver);
                              aTodayTime = 0;
                              aDirtyProfile = true;
                              invalidate();
                    }
          }

          @Override
          protected void onDetachedFromWindow() {
                    // Clearing the flag first means setProfileData will not touch the observer
                    // while the view is detached.
                    super.onDetachedFromWindow();
                    aWindowAttached = false;
                    if (aProfileData != null) {
                              aProfileData.unregisterDataSetObserver(aObserver);
                    }
          }

          /**
           * Swaps the data source; the old observer is removed only when attached, because that is
           * the only time it is registered. A new source is registered and redrawn at once when
           * attached, otherwise onAttachedToWindow does it later. Passing the current object does
           * nothing.
           */
          public void setProfileData(Profile.ProfileData ProfileData) {
                    if (aProfileData != ProfileData) {
                              if (aWindowAttached && aProfileData != null) {
                                        aProfileData.unregisterDataSetObserver(aObserver);
                              }
                              aProfileData = ProfileData;
                              if (aProfileData != null) {
                                        if (aWindowAttached) {
                                                  if (aObserver == null) {
                                                            aObserver = new DataSetObserver() {
                                                                      @Override
                                                                      public void onChanged() {
                                                                                aDirtyProfile = true;
                                                                                invalidate();
                                                                      }
                                                            };
                                                  }
                                                  aProfileData.registerDataSetObserver(aObserver);
                                                  aDirtyProfile = true;
                                                  invalidate();
                                        }
                              }
                    }
          }

          @Override
          protected void dispatchSetPressed(boolean pressed) {
                    // onDraw shades the pressed cell only while isPressed() is true, so every
                    // change of the pressed state needs a redraw.
                    super.dispatchSetPressed(pressed);
                    invalidate();
          }

          public void setDate(Calendar date) {
                    // A null calendar means now.
                    setDate(date != null ? date.getTimeInMillis() : System.currentTimeMillis());
          }

          /**
           * Normalises to local midnight, steps back one week and then back to that week's Monday,
           * so the rows show the previous, current and next week. The listener and a redraw fire
           * only when the resulting Monday differs from the stored one.
           */
          public void setDate(long date) {
                    sCalendar.setTimeInMillis(date);
                    sCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    sCalendar.set(Calendar.MINUTE, 0);
                    sCalendar.clear(Calendar.SECOND);
                    sCalendar.clear(Calendar.MILLISECOND);
                    sCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                    // Calendar numbers Sunday 1 and Monday 2, so Sunday needs a step of 2 - 1 - 7
                    // = -6 days, while Thursday (5) needs 2 - 5 = -3.
                    if (sCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                              if (sCalendar.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
                                        sCalendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - sCalendar.get(Calendar.DAY_OF_WEEK) - 7);
                              } else {
                                        sCalendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - sCalendar.get(Calendar.DAY_OF_WEEK));
                              }
                    }
                    long inTime = sCalendar.getTimeInMillis();
                    // Because the snapped value is compared, any timestamp from the same
                    // Monday-to-Sunday week yields the same start and changes nothing.
                    if (inTime != aInTime) {
                              aInTime = inTime;
                              aDirtyDate = true;
                              invalidate();
                              if (aOnDateChangedListener != null) {
                                        aOnDateChangedListener.onDateChanged(inTime);
                              }
                    }
          }

          /**
           * Lazily refreshes the caches onDraw reads, in three steps whose order matters: new
           * dates force the profile step and the today step by setting aDirtyProfile and clearing
           * aTodayTime, and the today step measures a label the date step has already written.
           */
          private void calculate() {
                    Calendar sCal = sCalendar;

                    if (aDirtyDate) {
                              sCal.setTimeInMillis(aInTime);
                              String[] lDS = aDateStrings;
                              float[] lDW = aDateWidths;
                              TextPaint tp = aTextPaintNormal;

                              for (int i = 0; i < lDS.length; i++) {
                                        // Labels are the day of month, so 30, 31, 1 appear across
                                        // a month change; the half width is measured once here
                                        // rather than on every draw.
                                        lDS[i] = Integer.toString(sCal.get(Calendar.DATE));
                                        lDW[i] = tp.measureText(lDS[i]) / 2;
                                        sCal.add(Calendar.DAY_OF_YEAR, 1);
                              }

                              aDirtyDate = false;
                              aDirtyProfile = true;
                              aTodayTime = 0;
                    }

                    {
                              sCal.setTimeInMillis(System.currentTimeMillis());
                              sCal.set(Calendar.HOUR_OF_DAY, 0);
                              sCal.clear(Calendar.MINUTE);
                              sCal.clear(Calendar.SECOND);
                              sCal.clear(Calendar.MILLISECOND);

                              // Today is recomputed only when local midnight moves, which also
                              // catches a view left on screen past midnight once it redraws.
                              if (sCal.getTimeInMillis() / 1000 != aTodayTime) {
                                        aTodayTime = (int) (sCal.getTimeInMillis() / 1000);
                                        aTodayCell = CalendarDay.getDaysDiff(CalendarDay.toDate(aInTime), sCal);
                                        // The day difference is used directly as a cell index and
                                        // only checked against the grid size before the bold label
                                        // is measured.
                                        if (aTodayCell >= 0 && aTodayCell < aDateStrings.length) {
                                                  aTodayCellWidth = aTextPaintBold.measureText(aDateStrings[aTodayCell]) / 2;
                                        }
                              }
                    }

                    // Reloads flags and icons for all 21 days from the profile; with no profile
                    // every cell is cleared so no stale marks remain.
                    if (aDirtyProfile) {
                              Profile.ProfileData pd = aProfileData;
                              int[] lIF = aDateFlags;
                              int[] lDI = aDateIcons;
                              IntArray ia = aTmpIntArray;

                              if (pd != null) {
                                        sCal.setTimeInMillis(aInTime);

                                        // j runs in step with i starting at 21, pointing at the
                                        // second-icon slot of the same day.
                                        for (int i = 0, j = lIF.length; i < lIF.length; i++, j++) {
                                                  CalendarDay cd = pd.getCalendarDay(sCal);
                                                  int v = 0;
                                                  int w = 0;
                                                  int x = 0;

                                                  if (cd != null) {
                                                            v = cd.isFertile() ? FLAG_FERTILE : 0;

                                                            if (cd.getDayType() != null && cd.getDayType().smallIconResId != 0) {
                                                                      ia.push(cd.getDayType().smallIconResId);
                                                            }
                                                            // The menstruation icon is added for a cycle start
                                                            // or any bleeding other than None, unless the day
                                                            // type already queued that same icon, so one id is
                                                            // not queued twice for a day.
                                                            if ((cd.isMenstruationCycleStart() || cd.getBleedingType() != BleedingType.None && cd.getBleedingType() != null) && ia.indexOf(R.drawable.ic_menstruation_small) < 0) {
                                                                      ia.push(R.drawable.ic_menstruation_small);
                                                            }

                                                            if (cd.getSexualIntercourse()) {
                                                                      v |= FLAG_SEXUAL_INTERCOURSE;
                                                            }

                                                            // The first queued icon fills the first slot and the
                                                            // next fills the second; a day with a single icon
                                                            // leaves the second slot 0, which onDraw uses to
                                                            // centre it.
                                                            w = ia.isEmpty() ? 0 : ia.shift();
                                                            x = ia.isEmpty() ? 0 : ia.shift();
                                                  }

                                                  lIF[i] = v;
                                                  lDI[i] = w;
                                                  lDI[j] = x;

                                                  sCal.add(Calendar.DAY_OF_YEAR, 1);
                                        }

                              } else {
                                        for (int i = 0; i < lIF.length; i++) {
                                                  lIF[i] = 0;
                                        }
                                        for (int i = 0; i < lDI.length; i++) {
                                                  lDI[i] = 0;
                                        }
                              }

                              aDirtyProfile = false;
                    }
          }

          /**
           * Paints the raster first, then for each cell its background, either the today frame
           * with a bold label or a plain label, the intercourse icon and the day icons; leftover
           * width is spread over the first columns so the grid fills the view exactly.
           */
          @Override
          protected void onDraw(Canvas canvas) {
                    super.onDraw(canvas);

                    calculate();

                    int w = getWidth();
                    int h = getHeight();
                    int t = aRasterThickness;
                    int tt = aRasterTodayThickness;
                    // Column width after removing eight raster lines; e.g. width 360 with 1 px
                    // lines gives (360 - 8) / 7 = 50.
                    int cw = (w - t * (COLUMN_COUNT + 1)) / COLUMN_COUNT;
                    int cwe = aRasterHeight;
                    int ch1B = aRasterHeight1B;
                    float tw = cw / 2f;
                    // Day icons are vertically centred at three quarters of the row height, below
                    // the label.
                    float th = cwe * 0.75f;
                    Rect r = aTmpRect;
                    TextPaint tp = aTextPaintNormal;
                    // Pixels left over by the integer division, given one each to the leftmost
                    // columns; in the example 360 - 350 - 8 = 2, so the first two columns are 51
                    // px wide.
                    int mod = w - cw * COLUMN_COUNT - t * (COLUMN_COUNT + 1);
                    int tc = aTodayCell;
                    // -1 matches no cell, so nothing gets pressed shading outside the pressed
                    // state.
                    int pc = isPressed() ? aPressedCell : -1;

                    // Vertical lines
                    r.set(0, 0, t, h);
                    // Eight vertical lines bound seven columns; each is filled by clipping to its
                    // rectangle and flooding it with drawColor.
                    for (int j = 0; j <= COLUMN_COUNT; j++) {
                              canvas.save();
                              canvas.clipRect(r);
                              canvas.drawColor(COLOR_RASTER);
                              canvas.restore();
                              // mod is post-decremented, so only the first mod steps receive the
                              // extra pixel.
                              r.offset(cw + t + (mod-- > 0 ? 1 : 0), 0);
                    }

                    // Horizontal lines
                    r.set(0, 0, w, t);
                    // Four horizontal lines, one per row pitch, bound the three rows.
                    for (int j = 0; j <= ROW_COUNT; j++) {
                              canvas.save();
                              canvas.clipRect(r);
                              canvas.drawColor(COLOR_RASTER);
                              canvas.restore();
                              r.offset(0, ch1B);
                    }

                    String[] lDS = aDateStrings;
                    float[] lDW = aDateWidths;
                    int[] lIF = aDateFlags;
                    int[] lDI = aDateIcons;
                    SparseArray<Drawable> lDIC = aDrawables;
                    Drawable hi = lDIC.get(R.drawable.ic_sexual_intercourse_small);
                    // text baseline of the current row
                    float ly = cwe / 2f - tp.getFontSpacing() / 2f + tp.descent() + aRasterThickness;
                    // Reset because the line loop above used it up.
                    mod = w - cw * COLUMN_COUNT - t * (COLUMN_COUNT + 1);
                    int ty = 0;
                    int tx = t;

                    // l starts at 21 and advances with j, so lDI[l] is the second icon of cell j.
                    for (int j = 0, bc = 0, l = lDS.length; j < lDS.length; j++) {
                              int v = lIF[j];

                              // The pressed colour wins over the fertile colour when both apply.
                              if (j == pc) {
                                        bc = COLOR_PRESSED;
                              } else if ((v & FLAG_FERTILE) != 0) {
                                        bc = COLOR_FERTILE;
                              }

                              // A non-zero alpha byte means a colour was chosen for this cell; bc
                              // is reset afterwards so the next cell starts uncoloured.
                              if ((bc & 0xFF000000) != 0) {
                                        // The background fills the cell below its top raster line
                                        // for one row height, including the extra pixel of a
                                        // widened column.
                                        r.left = tx;
                                        r.top = ty + t;
                                        r.right = tx + cw + (mod > 0 ? 1 : 0);
                                        r.bottom = r.top + cwe;
                                        canvas.save();
                                        canvas.clipRect(r);
                                        canvas.drawColor(bc);
                                        canvas.restore();
                                        bc = 0;
                              }

                              // Today's frame is four bars of double thickness drawn over the
                              // surrounding raster, top, left, right and bottom, reusing r between
                              // them; the label is bold and centred with the width measured in
                              // calculate.
                              if (j == tc) {
                                        int ui = r.left = tx - t;
                                        r.top = ty;
                                        // The top bar spans the cell plus both neighbouring raster
                                        // lines.
                                        r.right = r.left + cw + t + t + (mod > 0 ? 1 : 0);
                                        r.bottom = r.top + tt;
                                        canvas.save();
                                        canvas.clipRect(r);
                                        canvas.drawColor(COLOR_RASTER_TODAY);
                                        canvas.restore();
                                        r.right = r.left + tt;
                                        // The side bars run from the top raster line through the
                                        // bottom one, ch1B + t tall.
                                        r.bottom = r.top + ch1B + t;
                                        canvas.save();
                                        canvas.clipRect(r);
                                        canvas.drawColor(COLOR_RASTER_TODAY);
                                        canvas.restore();
                                        // Moves to the right edge so the right bar ends where the
                                        // right raster line ends, at tx + cw + t.
                                        r.left += cw + t + t - tt + (mod > 0 ? 1 : 0);
                                        r.right = r.left + tt;
                                        canvas.save();
                                        canvas.clipRect(r);
                                        canvas.drawColor(COLOR_RASTER_TODAY);
                                        canvas.restore();
                                        // The bottom bar reuses the top bar's full width, since
                                        // r.right still holds the right edge, and occupies the
                                        // last tt pixels of the side bars.
                                        r.left = ui;
                                        r.top = r.bottom - tt;
                                        canvas.save();
                                        canvas.clipRect(r);
                                        canvas.drawColor(COLOR_RASTER_TODAY);
                                        canvas.restore();
                                        canvas.drawText(lDS[j], tx + tw - aTodayCellWidth, ly, aTextPaintBold);
                              } else {
                                        canvas.drawText(lDS[j], tx + tw - lDW[j], ly, tp);
                              }

                              if ((v & FLAG_SEXUAL_INTERCOURSE) != 0) {
                                        canvas.save();
                                        // The intercourse icon sits in the cell's top-right
                                        // corner, inset tt from the right and 2 * tt from the row
                                        // top.
                                        canvas.translate(tx + cw - hi.getIntrinsicWidth() - tt, ty + 2 * tt);
                                        hi.draw(canvas);
                                        canvas.restore();
                              }

                              if (lDI[j] != 0) {
                                        // Two icons sit side by side, the left one ending tt
                                        // before the cell centre and the right one starting tt
                                        // after it; a lone icon is centred instead. Positions are
                                        // truncated to whole pixels.
                                        if (lDI[l] != 0) {
                                                  Drawable d = lDIC.get(lDI[j]);
                                                  canvas.save();
                                                  canvas.translate((int) (tx + tw - d.getIntrinsicWidth() - tt), (int) (ty + th - d.getIntrinsicHeight() / 2f));
                                                  d.draw(canvas);
                                                  canvas.restore();
                                                  d = lDIC.get(lDI[l]);
                                                  canvas.save();
                                                  canvas.translate((int) (tx + tw + tt), (int) (ty + th - d.getIntrinsicHeight() / 2f));
                                                  d.draw(canvas);
                                                  canvas.restore();

                                        } else {
                                                  Drawable d = lDIC.get(lDI[j]);
                                                  canvas.save();
                                                  canvas.translate((int) (tx + tw - d.getIntrinsicWidth() / 2f), (int) (ty + th - d.getIntrinsicHeight() / 2f));
                                                  d.draw(canvas);
                                                  canvas.restore();
                                        }
                              }

                              // After the seventh cell of a row, baseline, row top, column and
                              // spare pixels restart; otherwise x advances by the column width
                              // plus the extra pixel while mod lasts.
                              if ((j + 1) % COLUMN_COUNT == 0) {
                                        ly += ch1B;
                                        ty += ch1B;
                                        tx = t;
                                        mod = w - cw * COLUMN_COUNT - t * (COLUMN_COUNT + 1);
                              } else {
                                        tx += cw + t + (mod-- > 0 ? 1 : 0);
                              }

                              l++;
                    }
          }

          public void setOnItemClickedListener(OnItemClickedListener listener) {
                    aOnItemClickedListener = listener;
          }

          @Override
          public boolean onTouchEvent(MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                              // The column is x divided by a seventh of the width, the row is y
                              // divided by the row pitch; e.g. width 350, a 21 px pitch and a
                              // touch at (120, 25) give 120 / 50 = 2 and 25 / 21 = 1, so cell 2 +
                              // 7 = 9. Only the down event sets it, so a click resolves the cell
                              // where the press began.
                              aPressedCell = (int) event.getX() / (getWidth() / COLUMN_COUNT) + ((int) event.getY() / (aRasterHeight + aRasterThickness)) * COLUMN_COUNT;
                    }

                    return super.onTouchEvent(event);
          }

          // Scrolling

          private int aTouchDragSlop;
          private int aVelocityMax;
          private int aOffset;
          private IScroller aScroller;
          private VelocityTracker aVelocityTracker;
          private boolean aTouchDrag;
          private PointF aTouchPoint = new PointF();

          /**
           * Adds the scroller's vertical delta to aOffset and keeps requesting frames until it
           * finishes, then folds whole rows of offset into week changes through setDate.
           */
          @Override
          public void computeScroll() {
                    super.computeScroll();
                    if (aScroller.computeScrollOffset()) {
                              aOffset += aScroller.getCurrDeltaY();
                              if (!aScroller.isFinished()) {
                                        invalidate();
                              }
                    }

                    // A positive offset moves back one week plus one per full row, and the
                    // remainder is shifted into -pitch..-1; with a 21 px pitch, 30 px gives -2
                    // weeks and an offset of 9 - 21 = -12. setDate then snaps the result as it
                    // does for any date.
                    if (aOffset > 0) {
                              Calendar c = sCalendar;
                              c.setTimeInMillis(aInTime);
                              c.add(Calendar.WEEK_OF_YEAR, -(aOffset / aRasterHeight1B) - 1);
                              aOffset = aOffset % aRasterHeight1B - aRasterHeight1B;
                              setDate(c.getTimeInMillis());
                    }

                    // An offset more than one row upwards moves forward by whole rows; Java
                    // division and remainder truncate toward zero, so -50 with a 21 px pitch gives
                    // +2 weeks and a leftover of -8.
                    if (aOffset < -aRasterHeight1B) {
                              Calendar c = sCalendar;
                              c.setTimeInMillis(aInTime);
                              c.add(Calendar.WEEK_OF_YEAR, -(aOffset / aRasterHeight1B));
                              aOffset = aOffset % aRasterHeight1B;
                              setDate(c.getTimeInMillis());
                    }
          }

          /**
           * Empty hooks for subclasses to override.
           */
          protected void onFlingStart() {
          }

          protected void onFlingStop() {
          }

          /**
           * Returns the stored first Monday of the grid, not the date passed to setDate.
           */
          public long getDate() {
                    return aInTime;
          }

          public void setOnDateChangedListener(OnDateChangedListener listener) {
                    this.aOnDateChangedListener = listener;
          }

          private OnDateChangedListener aOnDateChangedListener;

          /**
           * Called from setDate with the new first Monday in epoch milliseconds, and only when
           * that Monday changes.
           */
          public static interface OnDateChangedListener {
                    public void onDateChanged(long date);
          }
}
