/*
 * Draws a six-row, seven-column month grid that starts on the Monday on or before the first of the
 * month, and reports taps on a cell as a CalendarDay. setDate stores the grid start as epoch
 * seconds and marks the day numbers dirty. The profile's DataSetObserver marks the per-day flags
 * and icons dirty. onDraw calls calculate, which rebuilds only the dirty caches and then paints
 * lines, shading, today's border, numbers and icons from those arrays. Both methods reuse the
 * static sCalendar and reset its time before each use, so calls must stay on one thread.
 */
package de.evlator.neunmonate.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.model.BleedingType;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntArray;

import java.util.Calendar;

public class CalendarView2 extends View {
	private static final int COLUMN_COUNT = 7;
	private static final int ROW_COUNT = 6;
	private static final Calendar sCalendar = Calendar.getInstance(); // shared, not thread-safe
	/**
	 * Scratch rectangle reused for every clip in onDraw, so drawing allocates no rectangles.
	 */
	private Rect aTmpRect = new Rect();
	
	private OnItemClickedListener aOnItemClickedListener;
	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintBold;
	/**
	 * Cached day-of-month labels for the 42 cells in row-major order, so index 9 is the third cell
	 * of the second row.
	 */
	private String[] aDateStrings = new String[COLUMN_COUNT * ROW_COUNT];
	/**
	 * Half the measured width of each label, subtracted from the cell centre to centre the text.
	 */
	private float[] aDateWidths = new float[COLUMN_COUNT * ROW_COUNT];
	private float aTodayCellWidth;

	private static final int FLAG_FERTILE = (1 << 0);
	private static final int FLAG_SEXUAL_INTERCOURSE = (1 << 1);
	
	private int[] aDateFlags = new int[COLUMN_COUNT * ROW_COUNT];
	/**
	 * Two slots per cell: index l holds the primary small icon resource id and index l + 42 the
	 * secondary one, so cell 3 uses slots 3 and 45; zero means no icon.
	 */
	private int[] aDateIcons = new int[COLUMN_COUNT * ROW_COUNT * 2];
	/**
	 * Drawables keyed by resource id, loaded once in initialize with bounds set to their intrinsic
	 * size so they can be drawn after a translate.
	 */
	private SparseArray<Drawable> aDrawables = new SparseArray<Drawable>();
	private IntArray aTmpIntArray = new IntArray();
	
	private int aDateHeight;
	private int aRasterHeight;
	private int aRasterThickness;
	private int aRasterTodayThickness;
	
	private static final int COLOR_FERTILE = 0xffebadbc;
	private static final int COLOR_PRESSED = 0xffe2e2e2;
	private static final int COLOR_RASTER = 0xffd2d2d2;
	private static final int COLOR_RASTER_TODAY = 0xff767676;

	private boolean aDirtyDate;
	private boolean aDirtyProfile;
	/**
	 * Grid start in epoch seconds; calculate and the click listener multiply by 1000L to get
	 * milliseconds.
	 */
	private int aInTime;
	private int aTodayCell;
	/**
	 * Local midnight of the day last treated as today, in seconds; setting it to 0 forces
	 * calculate to find the today cell again.
	 */
	private int aTodayTime;
	
	private boolean aWindowAttached;
	private DataSetObserver aObserver;
	private Profile.ProfileData aProfileData;
	/**
	 * Cell index under the last ACTION_DOWN; onDraw shades it only while the view is pressed.
	 */
	private int aPressedCell;
	
	public CalendarView2(Context context) {
		this(context, null);
	}

	public CalendarView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CalendarView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initialize(context, attrs, defStyle, 0);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CalendarView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		initialize(context, attrs, defStyleAttr, defStyleRes);
	}
	
	private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		final Resources res = context.getResources();
		float density = res.getDisplayMetrics().density;
		
		aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
		aTextPaintNormal.setColor(0xff424240);
		aTextPaintNormal.setTextSize(8f * density);
		
		aTextPaintBold = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.DITHER_FLAG|Paint.SUBPIXEL_TEXT_FLAG|Paint.DEV_KERN_TEXT_FLAG);
		aTextPaintBold.setColor(0xff424240);
		aTextPaintBold.setTextSize(8f * density);

		String typefaceName = null;
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CalendarView2, defStyleAttr, defStyleRes);
		final int styleableCount = a.getIndexCount();
		// Defaults: grid rows 10dp high, lines half a dp but at least one pixel, and today's
		// border twice the line thickness; density 2 gives 20, 1 and 2 pixels.
		aRasterHeight = (int)(density * 10f);
		aRasterTodayThickness = 2 * (aRasterThickness = Math.max(1, (int)(density * 0.5f)));
		aDateHeight = Math.max(1, (int)(density * 0.5f));
		for (int i = 0; i < styleableCount; ++i) {
			int attr = a.getIndex(i);
			// An attribute that is absent keeps the default set above or the paint's preset size.
			if (attr == R.styleable.CalendarView2_rasterHeight) {
				aRasterHeight = a.getDimensionPixelSize(attr, aRasterHeight);
			} else if (attr == R.styleable.CalendarView2_rasterThickness) {
				aRasterThickness = a.getDimensionPixelSize(attr, aRasterThickness);
				aRasterTodayThickness = 2 * aRasterThickness;
			} else if (attr == R.styleable.CalendarView2_dateHeight) {
				aDateHeight = a.getDimensionPixelSize(attr, aDateHeight);
			} else if (attr == R.styleable.CalendarView2_android_textSize) {
				aTextPaintNormal.setTextSize(a.getDimension(attr, 8f * density));
				aTextPaintBold.setTextSize(aTextPaintNormal.getTextSize());
			} else if (attr == R.styleable.CalendarView2_android_typeface) {
				typefaceName = a.getString(attr);
			}
		}
		a.recycle();
		
		// The bold paint derives its face from the normal paint's face, so this order matters.
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(context, typefaceName, Typeface.NORMAL));
		aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(aTextPaintNormal.getTypeface(), Typeface.BOLD));
		
		// Preloads each distinct small icon of a day type so calculate can store bare resource ids
		// and onDraw can look them up.
		for (CalendarDayType type : CalendarDayType.values()) {
			if (type.smallIconResId != 0) {
				if (aDrawables.indexOfKey(type.smallIconResId) < 0) {
					Drawable d = res.getDrawable(type.smallIconResId);
					aDrawables.put(type.smallIconResId, d);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				}
			}
		}
		
		// The intercourse marker is loaded here as well because onDraw fetches it unconditionally;
		// the key check skips it if a day type already uses the same drawable.
		if (aDrawables.indexOfKey(R.drawable.ic_sexual_intercourse_small) < 0) {
			Drawable d = res.getDrawable(R.drawable.ic_sexual_intercourse_small);
			aDrawables.put(R.drawable.ic_sexual_intercourse_small, d);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		
		setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnItemClickedListener listener = aOnItemClickedListener;
				// The range check drops a press that mapped outside the 42 cells, e.g. below the
				// last row.
				if (listener != null && aProfileData != null && aPressedCell >= 0 && aPressedCell < aDateStrings.length) {
					sCalendar.setTimeInMillis(aInTime * 1000L);
					// Adding the cell index in days to the grid start gives the tapped date: cell
					// 16 is the Wednesday of the third week.
					sCalendar.add(Calendar.DAY_OF_YEAR, aPressedCell);
					
					listener.onItemClicked(null, v, aProfileData.getCalendarDay(sCalendar));
				}
			}
		});
		
		setClickable(true);

		setDate(System.currentTimeMillis());
		setProfileData(Profile.getInstance());
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// Column is x divided by a seventh of the width, row is y divided by row pitch: with
			// width 700, row height 20 and thickness 1, a touch at (250, 45) gives 2 + 2 * 7 = 16.
			aPressedCell = (int)event.getX() / (getWidth() / COLUMN_COUNT) + (int)event.getY() / (aRasterHeight + aRasterThickness) * COLUMN_COUNT;
		}
		
		return super.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width takes whatever the parent offers.
		int width = getDefaultSize(0, widthMeasureSpec);
		int height;

		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// Exact height requested, use the spec size.
			height = MeasureSpec.getSize(heightMeasureSpec);
		} else if (specMode == MeasureSpec.UNSPECIFIED) {
			// No constraint, use the full grid height.
			height = (aRasterHeight * ROW_COUNT) + (aRasterThickness * 7);
		} else {
			// The height is a "at_most" constraint.
			height = Math.min((aRasterHeight * ROW_COUNT) + (aRasterThickness * 7), MeasureSpec.getSize(heightMeasureSpec));
		}

		// The natural height is six rows plus seven horizontal lines, e.g. 6 * 20 + 7 * 1 = 127
		// pixels.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aWindowAttached = true;
		// The observer is registered only while attached; setProfileData relies on this to
		// register a profile that was set before attachment.
		if (aProfileData != null) {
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
			
			// Clearing aTodayTime makes the next draw find today again, in case the date changed
			// while detached.
			aTodayTime = 0;
			aDirtyProfile = true;
			invalidate();
		}	
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		aWindowAttached = false;
		if (aProfileData != null) {
			aProfileData.unregisterDataSetObserver(aObserver);
		}
	}
	
	public void setProfileData(Profile.ProfileData profile) {
		if (aProfileData != profile) {
			// Only an attached view holds a registration, so unregistering is limited to that
			// case.
			if (aWindowAttached && aProfileData != null) {
				aProfileData.unregisterDataSetObserver(aObserver);
			}
			
			aProfileData = profile;
			
			// When detached, only the reference is stored and onAttachedToWindow registers it
			// later.
			if (aProfileData != null && aWindowAttached) {
				if (aObserver == null) {
					aObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							aDirtyProfile = true;
							invalidate();
						}				
					};
				}
				profile.registerDataSetObserver(aObserver);
				
				aDirtyProfile = true;
				invalidate();
			}
		}
	}
	
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		
		// Redraws so the shading of aPressedCell follows the pressed state.
		invalidate();
	}
	
	public void setDate(Calendar date) {
		setDate(date != null ? date.getTimeInMillis() : System.currentTimeMillis());
	}
	
	public void setDate(long time) {
		final Calendar calendar = sCalendar;
		
		calendar.setTimeInMillis(time);
		// Local midnight of the first of the month is the starting point before stepping back to
		// Monday.
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		
		// move back to the Monday starting the first week of the month
		if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			// With Calendar.SUNDAY = 1 and MONDAY = 2, a Sunday first steps back 2 - 1 - 7 = 6
			// days and a Wednesday first steps back 2 - 4 = -2 days, both landing on the preceding
			// Monday.
			if (calendar.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
				calendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK) - 7);
			} else {
				calendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - calendar.get(Calendar.DAY_OF_WEEK));
			}
		}
		
		final int newInTime = (int)(calendar.getTimeInMillis() / 1000L);
		// Setting a date in the same month gives the same grid start and causes no redraw.
		if (newInTime != aInTime) {
			aInTime = newInTime;
			
			aDirtyDate = true;
			invalidate();
		}
	}
	
	/**
	 * Rebuilds the cached drawing state in three stages: labels when the grid moved, today's cell
	 * whenever local midnight changed, and flags and icons when the profile or grid changed.
	 */
	private void calculate() {
		final Calendar calendar = sCalendar;
		
		if (aDirtyDate) {
			calendar.setTimeInMillis(aInTime * 1000L);
			
			String[] dateStrings = aDateStrings;
			float[] dateWidths = aDateWidths; 
			TextPaint textPaintNormal = aTextPaintNormal;
			for (int l = 0; l < dateStrings.length; ++l) {
				dateStrings[l] = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
				dateWidths[l] = textPaintNormal.measureText(dateStrings[l]) / 2f;
				
				calendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			aDirtyDate = false;
			// New labels mean the cells cover other days, so profile data and today's cell must be
			// recomputed too.
			aDirtyProfile = true;
			aTodayTime = 0;
		}
		
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.clear(Calendar.MINUTE);
		calendar.clear(Calendar.SECOND);
		calendar.clear(Calendar.MILLISECOND);
		if (calendar.getTimeInMillis() / 1000L != aTodayTime) {
			aTodayTime = (int)(calendar.getTimeInMillis() / 1000L);
			
			// Day offset of today from the grid start; a value outside 0 to 41 means today is not
			// in the grid and no cell gets the border.
			aTodayCell = CalendarDay.getDaysDiff(CalendarDay.toDate(aInTime * 1000L), calendar);
			if (aTodayCell >= 0 && aTodayCell < aDateStrings.length) {
				aTodayCellWidth = aTextPaintBold.measureText(aDateStrings[aTodayCell]) / 2f;
			}
		}
		
		if (aDirtyProfile) {
			final Profile.ProfileData profile = aProfileData;
			int[] dateFlags = aDateFlags;
			int[] dateIcons = aDateIcons;
			IntArray tmp = aTmpIntArray;
			
			if (profile != null) {
				calendar.setTimeInMillis(aInTime * 1000L);
				CalendarDay day;
				int icon;
				int icon2;
				int fl;
				// p runs in step with l starting at 42, addressing the secondary icon half of
				// aDateIcons.
				for (int l = 0, p = dateFlags.length; l < dateFlags.length; ++l, ++p) {
					
					// prepare icon & flags
					day = profile.getCalendarDay(calendar);
					if (day != null) {
						fl = day.isFertile() ? FLAG_FERTILE : 0;

						if (day.getDayType() != null && day.getDayType().smallIconResId != 0) {
							tmp.push(day.getDayType().smallIconResId);
						}
						// Cycle start or any bleeding other than None adds the menstruation icon,
						// unless the day type already queued the same drawable.
						if (day.isMenstruationCycleStart() || day.getBleedingType() != BleedingType.None && day.getBleedingType() != null) {
							if (tmp.indexOf(R.drawable.ic_menstruation_small) < 0) {
								tmp.push(R.drawable.ic_menstruation_small);
							}
						}
						if (day.getSexualIntercourse()) {
							fl   |= FLAG_SEXUAL_INTERCOURSE;
						}
						
						// At most two ids are pushed per day and both are taken here, so at most
						// two icons show per cell.
						icon  = !tmp.isEmpty() ? tmp.shift() : 0;
						icon2 = !tmp.isEmpty() ? tmp.shift() : 0;
					} else {
						// A day without data clears all three slots so values from an earlier
						// month do not linger.
						icon = icon2 = fl = 0;
					}

					dateFlags[l] = fl;
					dateIcons[l] = icon;
					dateIcons[p] = icon2;
					
					calendar.add(Calendar.DAY_OF_YEAR, 1);
				}
			} else {
				for (int l = 0; l < dateFlags.length; ++l) {
					dateFlags[l] = 0;
				}
				for (int l = 0; l < dateIcons.length; ++l) {
					dateIcons[l] = 0;
				}
			}
			aDirtyProfile = false;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		calculate();

		int w = getWidth();
		int h = getHeight();
		int rt = aRasterThickness;
		int rtt = aRasterTodayThickness;
		// Eight vertical lines and seven equal columns: width 100 with thickness 1 gives columns
		// of 92 / 7 = 13 pixels.
		int w2 = (w - 8 * rt) / 7;
		int w3 = w2 + rt;
		int h2 = aRasterHeight;
		int h3 = h2 + rt;
		float fw2 = w2 / 2f;
		// Icons are centred at three quarters of the row height, below the day number.
		float fh2 = h2 * 0.75f;
		Rect r = aTmpRect;
		TextPaint textPaintNormal = aTextPaintNormal;
		// leftover pixels, spread one by one over the first columns
		int wr = w - w2 * 7 - 8 * rt;
		int toDay = aTodayCell;
		int pressed = isPressed() ? aPressedCell : -1;
		
		// Draws the eight vertical lines, shifting each by a column plus a line and one extra
		// pixel while leftovers remain.
		r.set(0, 0, rt, h);
		for (int l = 0; l <= 7; ++l) {				
			canvas.save();
			canvas.clipRect(r);
			canvas.drawColor(COLOR_RASTER);
			canvas.restore();
			
			r.offset(w3 + (wr-- > 0 ? 1 : 0), 0);
		}
		
		// Draws the seven horizontal lines, one above each row and one below the last.
		r.set(0, 0, w, rt);
		for (int l = 0; l <= 6; ++l) {
			canvas.save();
			canvas.clipRect(r);
			canvas.drawColor(COLOR_RASTER);
			canvas.restore();
			
			r.offset(0, h3);
		}
		
		int x = rt, f, y = 0;
		// Baseline that centres one line of text in a row, offset by the line above it.
		float ty1 = h2 / 2f - aTextPaintNormal.getFontSpacing() / 2f + aTextPaintNormal.descent() + aRasterThickness;
		wr = w - w2 * 7 - 8 * rt;
		String[] strs = aDateStrings;
		float[] widths = aDateWidths;
		int[] flags = aDateFlags;
		int[] icons = aDateIcons;
		SparseArray<Drawable> drawables = aDrawables;
		Drawable d = drawables.get(R.drawable.ic_sexual_intercourse_small);
		Drawable icon;
		int k2 = strs.length;
		// k holds the fill colour for the current cell and is zeroed after use, so shading never
		// carries over to the next cell; k2 tracks l + 42 for the secondary icon.
		for (int l = 0, k = 0; l < strs.length; ++l, ++k2) {
			f = flags[l];
			
			// Pressed shading takes priority over fertile shading.
			if (l == pressed) {
				k = COLOR_PRESSED;
			} else if ((f & FLAG_FERTILE) != 0) {
				k = COLOR_FERTILE;
			}
			
			// A non-zero alpha byte means a fill colour was chosen for this cell.
			if ((k & 0xff000000) != 0)  {
				r.left = x;
				r.top = y + rt;
				r.right = x + w2;
				
				if (wr > 0) ++r.right;
				
				r.bottom = r.top + h2;

				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(k);
				canvas.restore();
				
				k = 0;
			}
			// Today's border is four bars of double thickness drawn over the normal lines: top,
			// left, right and bottom, each widened by one pixel when this column received a
			// leftover pixel.
			if (l == toDay) {
				r.left = x - rt;
				r.top = y;
				r.right = r.left + w3 + rt;
				if (wr > 0) ++r.right;
				
				r.bottom = r.top + rtt;
				
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				
				r.right = r.left + rtt;
				r.bottom = r.top + h3 + rt;
				
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();

				r.left += w3 + rt - rtt;
				if (wr > 0) ++r.left;
				r.right = r.left + rtt;
				
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				
				r.left = x - rt;
				r.top = r.bottom - rtt;
				
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				
				canvas.drawText(strs[l], x + fw2 - aTodayCellWidth, ty1, aTextPaintBold);
			} else {
				canvas.drawText(strs[l], x + fw2 - widths[l], ty1, textPaintNormal);
			}
			// The intercourse marker sits in the cell's top right corner, inset by the today
			// border thickness.
			if ((f & FLAG_SEXUAL_INTERCOURSE) != 0) {
				canvas.save();
				canvas.translate(x + w2 - d.getIntrinsicWidth() - rtt, y + 2 * rtt);
				d.draw(canvas);
				canvas.restore();
			}
			
			if (icons[l] != 0) {
				// With two icons, the first ends just left of the centre and the second starts
				// just right of it; a single icon is centred.
				if (icons[k2] != 0) {
					icon = drawables.get(icons[l]);
					canvas.save();
					canvas.translate((int)(x + fw2 - icon.getIntrinsicWidth() - rtt), (int)(y + fh2 - icon.getIntrinsicHeight() / 2f));
					icon.draw(canvas);
					canvas.restore();
					
					icon = drawables.get(icons[k2]);
					canvas.save();
					canvas.translate((int)(x + fw2 + rtt), (int)(y + fh2 - icon.getIntrinsicHeight() / 2f));
					icon.draw(canvas);
					canvas.restore();
				} else {
					icon = drawables.get(icons[l]);
					canvas.save();
					canvas.translate((int)(x + fw2 - icon.getIntrinsicWidth() / 2f), (int)(y + fh2 - icon.getIntrinsicHeight() / 2f));
					icon.draw(canvas);
					canvas.restore();
				}
			}
			
			// After every seventh cell the row ends: x returns to the first column, leftover
			// pixels are handed out again and y and the baseline move down one row.
			if (((l + 1) % 7) == 0) {
				ty1 += h3;
				y += h3;
				x = rt;
				wr = w - w2 * 7 - 8 * rt;
			} else {
				if (wr-- > 0) ++x;
				x += w3;
			}
		}
	}

	public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
		aOnItemClickedListener = onItemClickedListener;
	}
}
