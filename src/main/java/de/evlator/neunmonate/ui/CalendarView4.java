/*
 * Draws one month as a Monday-first grid of day cells and reports taps on them. setDate snaps the
 * given time back to the Monday on or before the month's first day, works out the columns of the
 * first and last day and the number of week rows, and marks the date text dirty. onDraw calls
 * calculate, which lazily rebuilds the 42 cached day numbers, the today cell and the per-day flags
 * and icons read from the profile data, then paints grid lines, backgrounds, the today frame, text
 * and icons. A touch-down stores the pressed cell index, and the click listener turns it back into
 * a date by adding that many days to the grid start. All instances share one static Calendar, and
 * each method sets its time before use.
 */
package de.evlator.neunmonate.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.PointF;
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

public class CalendarView4 extends View
	implements ICalendarView {

/*
Konstanten
 */

	private final static int FIX_ROW_COUNT = 6;
	/**
	 * Six rows of seven columns give 42 cells, enough for any month laid out from Monday; every
	 * per-cell array below is sized from these two constants.
	 */
	private final static int COLUMN_COUNT = 7;

	private final static int COLOR_FERTILE = 0xffe495aa;
	private final static int COLOR_RASTER = 0xffdad2c8;
	private final static int COLOR_RASTER_TODAY = 0xff767676;
	private final static int COLOR_PRESSED = 0xffe2e2e2;

	/**
	 * Bits kept per cell in aDateFlags and tested in onDraw.
	 */
	private final static int FLAG_FERTILE = 0x1;
	private final static int FLAG_SEXUAL_INTERCOURSE = 0x2;

	/**
	 * Shared by every instance and method here; each use first sets its time, so no value carries
	 * over from one call to the next.
	 */
	private final static Calendar sCalendar = Calendar.getInstance();

/*
Normale Attribute
 */

	private boolean aWindowAttached;

	/**
	 * Inner height of a cell in pixels, between grid lines; 10dp unless the raster_height
	 * attribute overrides it.
	 */
	private int aRasterHeight;
	private int aDateHeight;

	/**
	 * Row pitch: cell height plus one grid line, used for row offsets, measuring and touch
	 * mapping; for example 30 px plus a 1 px line gives 31.
	 */
	private int aRasterHeight1B;
	private int aRasterThickness;
	private int aRasterTodayThickness;

	/**
	 * Colum that it is in
	 */
	private int aInColumn;

	/**
	 * Colum that it is out
	 */
	private int aOutColumn;

	/**
	 * Numbers of weeks that it is in
	 */
	private int aInWeeks;

	/**
	 * in start time
	 */
	private long aInTime;

	/**
	 * Day-of-month text for each of the 42 cells, counted day by day from aInTime.
	 */
	private String[] aDateStrings = new String[FIX_ROW_COUNT * COLUMN_COUNT];
	/**
	 * Half of each string's measured width, so the text is centred by subtracting it from the cell
	 * centre.
	 */
	private float[] aDateWidths = new float[FIX_ROW_COUNT * COLUMN_COUNT];
	private int[] aDateFlags = new int[FIX_ROW_COUNT * COLUMN_COUNT];
	/**
	 * Cell i keeps its first icon resource id at i and its second at 42 + i; 0 means no icon.
	 */
	private int[] aDateIcons = new int[FIX_ROW_COUNT * COLUMN_COUNT * 2];
	/**
	 * Small icons keyed by resource id, each loaded once with bounds at its intrinsic size.
	 */
	private SparseArray<Drawable> aDrawables = new SparseArray<Drawable>();
	private IntArray aTmpIntArray = new IntArray();

	/**
	 * Set by setDate; calculate then rebuilds the strings, which also forces a profile refresh and
	 * a new today lookup.
	 */
	private boolean aDirtyDate;
	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintBold;

	/**
	 * Today's local midnight in seconds; 0 forces calculate to find the today cell again.
	 */
	private int aTodayTime;
	/**
	 * Index of today in the 42-cell grid; it may fall outside the month's cells, and then no cell
	 * is framed.
	 */
	private int aTodayCell;
	private float aTodayCellWidth;
	private boolean aDirtyProfile;

	private Profile.ProfileData aProfileData;
	private DataSetObserver aObserver;
	/**
	 * Cell index from the last touch-down, read by the click listener and, while the view is
	 * pressed, by onDraw.
	 */
	private int aPressedCell;
	private OnItemClickedListener aOnItemClickedListener;
	private Rect aTmpRect = new Rect();
	private PointF aTouchPoint = new PointF();
	private OnDateChangedListener aOnDateChangedListener;

/*
Konstruktor
 */

	public CalendarView4(Context pContext) {
		this(pContext, null);
	}

	public CalendarView4(Context pContext, AttributeSet pAttrs) {
		this(pContext, pAttrs, 0);
	}

	public CalendarView4(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);

		initialize(pContext, pAttrs, pDefStyle, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CalendarView4(Context pContext, AttributeSet pAttrs, int pDefStyle, int pDefStyleRes) {
		super(pContext, pAttrs, pDefStyle, pDefStyleRes);

		initialize(pContext, pAttrs, pDefStyle, pDefStyleRes);
	}

	private void initialize(Context pContext, AttributeSet pAttrs, int pDefStyle, int pDefStyleRes) {
		Resources res = pContext.getResources();
		float density = res.getDisplayMetrics().density;

		aTextPaintNormal = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
		aTextPaintNormal.setColor(0xff424240);
		aTextPaintNormal.setTextSize(8f * density);
		aTextPaintBold = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
		aTextPaintBold.setColor(0xff424240);
		aTextPaintBold.setTextSize(8f * density);

		String lTypeface = null;
		TypedArray styledAttrs = null;
		// getIndex only visits attributes that are actually set, so a field whose attribute is
		// absent keeps the default set here.
		styledAttrs = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.CalendarView2, pDefStyle, pDefStyleRes);
		int indexCount = styledAttrs.getIndexCount();
		aRasterHeight = (int)(density * 10f);
		// Thickness stays at least 1 px even on low-density screens; today's frame uses twice the
		// line thickness.
		aRasterTodayThickness = (aRasterThickness = Math.max(1, (int)(density * 0.5f))) * 2;
		aDateHeight = Math.max(1, (int)(density * 0.5f));
		// getIndex only returns attributes actually set, so fields keep the defaults above unless
		// overridden.
		for (int i = 0; i < indexCount; i++) {
			int attr = styledAttrs.getIndex(i);
			if (attr == R.styleable.CalendarView2_raster_height) {
				aRasterHeight = styledAttrs.getDimensionPixelSize(attr, aRasterHeight);
			} else if (attr == R.styleable.CalendarView2_raster_thickness) {
				aRasterThickness = styledAttrs.getDimensionPixelSize(attr, aRasterThickness);
				aRasterTodayThickness = aRasterThickness * 2;
			} else if (attr == R.styleable.CalendarView2_date_height) {
				aDateHeight = styledAttrs.getDimensionPixelSize(attr, aDateHeight);
			} else if (attr == R.styleable.CalendarView2_android_textSize) {
				aTextPaintNormal.setTextSize(styledAttrs.getDimension(attr, 8f * density));
				aTextPaintBold.setTextSize(aTextPaintNormal.getTextSize());
			} else if (attr == R.styleable.CalendarView2_android_typeface) {
				lTypeface = styledAttrs.getString(attr);
			}
		}
		styledAttrs.recycle();
		// Computed after the attribute loop so an overridden height or thickness is included.
		aRasterHeight1B = aRasterHeight + aRasterThickness;
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(pContext, lTypeface, Typeface.NORMAL));
		// The bold paint derives from the normal typeface, so both share one family.
		aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(aTextPaintNormal.getTypeface(), Typeface.BOLD));


		// Load small icons
		Drawable lDrawable;
		// Several day types may share an icon id, so each id is loaded only once; bounds start at
		// 0,0 because drawing positions icons by translating the canvas.
		for (CalendarDayType lType : CalendarDayType.values()) {
			if ((lType.smallIconResId != 0) && (aDrawables.indexOfKey(lType.smallIconResId) < 0)) {
				aDrawables.put(lType.smallIconResId, lDrawable = res.getDrawable(lType.smallIconResId));
				//noinspection ConstantConditions
				lDrawable.setBounds(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight());
			}
		}
		if (aDrawables.indexOfKey(R.drawable.ic_sexual_intercourse_small) < 0) {
			aDrawables.put(R.drawable.ic_sexual_intercourse_small, lDrawable = res.getDrawable(R.drawable.ic_sexual_intercourse_small));
			//noinspection ConstantConditions
			lDrawable.setBounds(0, 0, lDrawable.getIntrinsicWidth(), lDrawable.getIntrinsicHeight());
		}

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cell index counts from the grid start, including leading cells of the
				// previous month, so adding it as days to aInTime gives that cell's date.
				if ((aOnItemClickedListener != null) && (aProfileData != null) && (aPressedCell >= 0) && (aPressedCell < aDateStrings.length)) {
					sCalendar.setTimeInMillis(aInTime);
					sCalendar.add(Calendar.DAY_OF_YEAR, aPressedCell);
					aOnItemClickedListener.onItemClicked(null, v, aProfileData.getCalendarDay(sCalendar));
				}
			}
		});
		// Needed so super.onTouchEvent turns a tap into a performClick call.
		setClickable(true);

		// Starts on the current month and the default profile; the observer is registered later,
		// in onAttachedToWindow.
		setDate(System.currentTimeMillis());
		setProfileData(Profile.getInstance());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		aWindowAttached = true;

		if (aProfileData != null) {
			// The observer is created once and reused, so unregistering later removes the same
			// instance that was registered.
			if (aObserver == null) aObserver = new DataSetObserver() {
				@Override
				public void onChanged() {
					aDirtyProfile = true;
					invalidate();
				}
			};
			aProfileData.registerDataSetObserver(aObserver);

			// Resetting the cached today lets a day change that happened while detached show up on
			// the next draw.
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

	public void setProfileData(Profile.ProfileData pData) {
		if (aProfileData != pData) {
			// Old data is only registered while attached, so it is only unregistered then.
			if (aWindowAttached && (aProfileData != null)) {
				aProfileData.unregisterDataSetObserver(aObserver);
			}
			aProfileData = pData;
			if ((pData != null) && aWindowAttached) {
				if (aObserver == null) aObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						aDirtyProfile = true;
						invalidate();
					}
				};
				aProfileData.registerDataSetObserver(aObserver);
			}
			// Also runs for null data, in which case calculate clears all flags and icons.
			aDirtyProfile = true;
			invalidate();
		}
	}

	@Override
	protected void dispatchSetPressed(boolean pPressed) {
		super.dispatchSetPressed(pPressed);  /* Weiterleiten */

		// Redraws so the pressed cell's background appears or disappears with the pressed state.
		invalidate();
	}

	@Override
	public void setDate(Calendar pCalendar) {
		setDate((pCalendar != null) ? pCalendar.getTimeInMillis() : System.currentTimeMillis());
	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
		// Rows times the pitch plus one closing grid line; for example 5 weeks at 31 px with a 1
		// px line gives 156 px.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), pWidthMeasureSpec),
			aInWeeks * aRasterHeight1B + aRasterThickness);
	}


	/**
	 * Brings the cached cell data up to date, in three stages: date text if aDirtyDate, the today
	 * cell if the day changed, and flags and icons if aDirtyProfile.
	 */
	private void calculate() {
		final Calendar lCalendar = sCalendar;

		if (aDirtyDate) {
			lCalendar.setTimeInMillis(aInTime);

			final String[] lDateStrings = aDateStrings;
			final float[] lDateWidths = aDateWidths;
			final TextPaint lTextPaint = aTextPaintNormal;

			for (int i = 0; i < lDateStrings.length; i++) {
				String lDate = lDateStrings[i] = Integer.toString(lCalendar.get(Calendar.DATE));
				lDateWidths[i] = lTextPaint.measureText(lDate) / 2f;
				lCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}

			aDirtyDate = false;
			// New dates change which profile day and which today index each cell holds, so both
			// are recomputed.
			aDirtyProfile = true;
			aTodayTime = 0;
		}

		lCalendar.setTimeInMillis(System.currentTimeMillis());
		lCalendar.set(Calendar.HOUR_OF_DAY, 0);
		lCalendar.clear(Calendar.MINUTE);
		lCalendar.clear(Calendar.SECOND);
		lCalendar.clear(Calendar.MILLISECOND);
		// Only when the midnight timestamp differs from the cached one is the today cell searched
		// again.
		if ((lCalendar.getTimeInMillis() / 1000L) != aTodayTime) {
			aTodayTime = (int)(lCalendar.getTimeInMillis() / 1000L);

			int lDiff = CalendarDay.getDaysDiff(CalendarDay.toDate(aInTime), lCalendar);
			aTodayCell = lDiff;
			if ((lDiff >= 0) && (lDiff < aDateStrings.length)) {
				// Today is drawn with the bold paint, so its width is measured with that paint.
				aTodayCellWidth = aTextPaintBold.measureText(aDateStrings[lDiff]) / 2f;
			}
		}

		if (aDirtyProfile) {
			final Profile.ProfileData lProfile = aProfileData;
			final int[] lDateFlags = aDateFlags;
			final int[] lDateIcons = aDateIcons;
			final IntArray lIntArray = aTmpIntArray;

			if (lProfile != null) {
				lCalendar.setTimeInMillis(aInTime);
				// i walks the first-icon slots and j the matching second slots at i + 42, while
				// the calendar moves one day per cell.
				for (int i = 0, j = lDateFlags.length; i < lDateFlags.length; i++, j++, lCalendar.add(Calendar.DAY_OF_YEAR, 1)) {
					CalendarDay lDay = lProfile.getCalendarDay(lCalendar);
					int lFlags = 0, lIcon1 = 0, lIcon2 = 0;

					if (lDay != null) {
						if (lDay.isFertile()) lFlags |= FLAG_FERTILE;

						CalendarDayType lType = lDay.getDayType();
						if ((lType != null) && (lType.smallIconResId != 0)) {
							lIntArray.push(lType.smallIconResId);
						}

						// The menstruation icon is added on a cycle start or any bleeding other
						// than None, unless the day type already supplied it.
						if (lDay.isMenstruationCycleStart() || (lDay.getBleedingType() != BleedingType.None) && (lDay.getBleedingType() != null)) {
							if (lIntArray.indexOf(R.drawable.ic_menstruation_small) < 0) {
								lIntArray.push(R.drawable.ic_menstruation_small);
							}
						}
						if (lDay.getSexualIntercourse()) lFlags |= FLAG_SEXUAL_INTERCOURSE;

						// At most two icons are pushed per day, and up to two are taken here into
						// the first and second slots.
						lIcon1 = (!lIntArray.isEmpty()) ? lIntArray.shift() : 0;
						lIcon2 = (!lIntArray.isEmpty()) ? lIntArray.shift() : 0;
					}

					lDateFlags[i] = lFlags;
					lDateIcons[i] = lIcon1;
					lDateIcons[j] = lIcon2;
				}
			} else {
				for (int i = 0; i < lDateFlags.length; i++) lDateFlags[i] = 0;
				for (int i = 0; i < lDateIcons.length; i++) lDateIcons[i] = 0;
			}

			aDirtyProfile = false;
		}
	}

	@Override
	protected void onDraw(Canvas pCanvas) {
		super.onDraw(pCanvas);  /* Weiterleiten */

		calculate();

		final int width = getWidth();
		final int height = getHeight();
		final int lRasterThickness = aRasterThickness;
		final int lRasterTodayThickness = aRasterTodayThickness;
		final int lColumnCount = COLUMN_COUNT;
		// Seven columns share the width left after eight grid lines; with width 1000 and 1 px
		// lines: 992 / 7 = 141, pitch 142, remainder 5.
		final int lTotalColumnWidth = width - (lRasterThickness * (lColumnCount + 1));
		final int lColumnWidth = lTotalColumnWidth / lColumnCount;
		final int lColumnSkip = lColumnWidth + lRasterThickness;
		// The leftover pixels from the integer division, handed out one each to the leftmost
		// columns.
		final int lColumnComma = width - lColumnWidth * lColumnCount - (lRasterThickness * (lColumnCount + 1));
		int lDateCommaX = lColumnComma;
		final int lRasterHeight = aRasterHeight;
		final int lRasterHeightB = aRasterHeight1B;
		final float lDateHalfWidth = lColumnWidth / 2f;
		final float lIconHalf = (lRasterHeight * 0.75f);
		final Rect r = aTmpRect;
		final TextPaint p = aTextPaintNormal;
		final int lInColumn = aInColumn;
		final int lOutColumn = aOutColumn;
		final int lTodayCell = aTodayCell;
		final float lTodayCellWidth = aTodayCellWidth;
		final int lPressedCell = isPressed() ? aPressedCell : -1;

		/* Vertikale Raster */

		r.set(0, 0, lRasterThickness, height);
		for (int i = 0, lCommaX = lColumnComma; i <= lColumnCount; i++) {
			pCanvas.save();
			// Lines left of the first day start one row down, since those first-row cells are
			// empty; lines after the last day's right border stop one row early.
			r.top = (i < lInColumn) ? lRasterHeightB : 0;
			r.bottom = (i < lOutColumn + 2) ? height : height - lRasterHeightB;
			//noinspection deprecation
			pCanvas.clipRect(r);
			pCanvas.drawColor(COLOR_RASTER);
			pCanvas.restore();

			// Steps to the next line, adding one extra pixel while remainder pixels are left.
			r.offset(lColumnSkip + ((lCommaX-- > 0) ? 1 : 0), 0);
		}

		/* Horizontale Raster */

		r.set(0, 0, width, lRasterThickness);
		// The top line starts at the first day's column and the bottom line ends after the last
		// day's column.
		for (int i = 0; i <= aInWeeks; i++) {
			pCanvas.save();
			r.left = (i == 0) ? lInColumn * lColumnSkip : 0;
			r.right = (i == aInWeeks) ? lOutColumn * lColumnSkip + lColumnSkip : width;
			//noinspection deprecation
			pCanvas.clipRect(r);
			pCanvas.drawColor(COLOR_RASTER);
			pCanvas.restore();

			r.offset(0, lRasterHeightB);
		}

		/* Datum und Icons */

		final String[] lDateStrings = aDateStrings;
		final float[] lDateHalfWidths = aDateWidths;
		final int[] lDateFlags = aDateFlags;
		final int[] lDateIcons = aDateIcons;
		// One past the last day's cell; with start column 2, 5 weeks and end column 4 this is 33,
		// so cells 2 to 32 hold 31 days.
		final int lDateMax = (aInWeeks - 1) * 7 + lOutColumn + 1;
		final SparseArray<Drawable> lDrawables = aDrawables;
		final Drawable lIntercourseIcon = lDrawables.get(R.drawable.ic_sexual_intercourse_small);
		// second icon of cell i is stored at FIX_ROW_COUNT * COLUMN_COUNT + i
		int lIconIndex2 = FIX_ROW_COUNT * COLUMN_COUNT + lInColumn;

		// Baseline of the first row's text, from cell height, font spacing, descent and the top
		// grid line; it moves down one pitch per week.
		float dy = lRasterHeight / 2f - p.getFontSpacing() / 2f + p.descent() + aRasterThickness;

		for (int i = lInColumn, dt = 0, x = lRasterThickness + lInColumn * lColumnSkip; i < lDateMax; i++) {
			int lBackColor = 0xffffffff;
			int lFlags = lDateFlags[i];
			int[] lDrawableState = EMPTY_STATE_SET;

			// Pressed wins over fertile; fertile days also put their icons in the selected state
			// to match the coloured background.
			if (i == lPressedCell) {  /* Pressed */
				lBackColor = COLOR_PRESSED;
			} else if ((lFlags & FLAG_FERTILE) != 0) {  /* Fertile */
				lBackColor = COLOR_FERTILE;
				lDrawableState = SELECTED_STATE_SET;
			}

			// Only colours with a nonzero alpha byte are filled.
			if ((lBackColor & 0xff000000) != 0) {
				r.left = x;
				r.top = dt + lRasterThickness;
				r.right = x + lColumnWidth + ((lDateCommaX > 0) ? 1 : 0);
				r.bottom = r.top + lRasterHeight;

				pCanvas.save();
				//noinspection deprecation
				pCanvas.clipRect(r);
				pCanvas.drawColor(lBackColor);
				pCanvas.restore();
			}

			// Today gets a frame of four double-thickness bars around the cell, covering its grid
			// lines, and bold text.
			if (i == lTodayCell) {
				r.left = x - lRasterThickness;
				r.top = dt;
				r.right = r.left + lColumnSkip + lRasterThickness + ((lDateCommaX > 0) ? 1 : 0);
				r.bottom = r.top + lRasterTodayThickness;

				pCanvas.save();
				//noinspection deprecation
				pCanvas.clipRect(r);
				pCanvas.drawColor(COLOR_RASTER_TODAY);
				pCanvas.restore();

				r.right = r.left + lRasterTodayThickness;
				r.bottom = r.top + lRasterHeightB + lRasterThickness;

				pCanvas.save();
				//noinspection deprecation
				pCanvas.clipRect(r);
				pCanvas.drawColor(COLOR_RASTER_TODAY);
				pCanvas.restore();

				r.left += lColumnSkip + lRasterThickness - lRasterTodayThickness + ((lDateCommaX > 0) ? 1 : 0);
				r.right = r.left + lRasterTodayThickness;

				pCanvas.save();
				//noinspection deprecation
				pCanvas.clipRect(r);
				pCanvas.drawColor(COLOR_RASTER_TODAY);
				pCanvas.restore();

				r.left = x - lRasterThickness;
				r.top = r.bottom - lRasterTodayThickness;

				pCanvas.save();
				//noinspection deprecation
				pCanvas.clipRect(r);
				pCanvas.drawColor(COLOR_RASTER_TODAY);
				pCanvas.restore();

				pCanvas.drawText(lDateStrings[i], x + lDateHalfWidth - lTodayCellWidth, dy, aTextPaintBold);
			} else {
				pCanvas.drawText(lDateStrings[i], x + lDateHalfWidth - lDateHalfWidths[i], dy, p);
			}
			if ((lFlags & FLAG_SEXUAL_INTERCOURSE) != 0) {
				pCanvas.save();
				// The intercourse icon sits in the cell's upper right corner, inset by twice the
				// frame thickness.
				pCanvas.translate(x + lColumnWidth - lIntercourseIcon.getIntrinsicWidth() - lRasterTodayThickness, dt + lRasterTodayThickness * 2);
				lIntercourseIcon.setState(lDrawableState);
				lIntercourseIcon.draw(pCanvas);
				pCanvas.restore();
			}

			if (lDateIcons[i] != 0) {
				// With one icon it is centred; with two, they sit left and right of the cell
				// centre with a gap of twice the frame thickness.
				if (lDateIcons[lIconIndex2] == 0) {
					Drawable lIcon = lDrawables.get(lDateIcons[i]);

					lIcon.setState(lDrawableState);
					pCanvas.save();
					pCanvas.translate((int)(x + lDateHalfWidth - lIcon.getIntrinsicWidth() / 2f), (int)(dt + lIconHalf - lIcon.getIntrinsicHeight() / 2f));
					lIcon.draw(pCanvas);
					pCanvas.restore();
				} else {
					/* Split Icons here */
					Drawable lIcon = lDrawables.get(lDateIcons[i]);

					lIcon.setState(lDrawableState);
					pCanvas.save();
					pCanvas.translate((int)(x + lDateHalfWidth - lIcon.getIntrinsicWidth() - lRasterTodayThickness), (int)(dt + lIconHalf - lIcon.getIntrinsicHeight() / 2f));
					lIcon.draw(pCanvas);
					pCanvas.restore();

					lIcon = lDrawables.get(lDateIcons[lIconIndex2]);

					lIcon.setState(lDrawableState);
					pCanvas.save();
					pCanvas.translate((int)(x + lDateHalfWidth + lRasterTodayThickness), (int)(dt + lIconHalf - lIcon.getIntrinsicHeight() / 2f));
					lIcon.draw(pCanvas);
					pCanvas.restore();
				}
			}

			// After every seventh cell, moves to the next row and restarts the column position and
			// remainder count.
			if (((i + 1) % 7) == 0) {
				dy += lRasterHeightB;
				dt += lRasterHeightB;
				lDateCommaX = lColumnComma;
				x = lRasterThickness;
			} else {
				x += lColumnSkip + ((lDateCommaX-- > 0) ? 1 : 0);
			}

			// Keeps the second-icon index paired with i at i + 42.
			lIconIndex2 += 1;
		}
	}

	@Override
	public void setOnItemClickedListener(OnItemClickedListener pOnItemClickedListener) {
		aOnItemClickedListener = pOnItemClickedListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent pEvent) {
		if (pEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
			aTouchPoint.x = pEvent.getX();
			aTouchPoint.y = pEvent.getY();

			// Columns are taken as equal width / 7; for example width 700, x 250 gives column 2,
			// and pitch 31, y 70 gives row 2, so cell 16.
			int lColumnSkip = (getWidth() / 7);
			aPressedCell = (int)aTouchPoint.x / lColumnSkip + (int)aTouchPoint.y / (aRasterHeight + aRasterThickness) * 7;
		}

		return super.onTouchEvent(pEvent);
	}

	public long getDate() {
		return aInTime;
	}

	public void setDate(long pTime) {
		final Calendar c = sCalendar;

		c.setTimeInMillis(pTime);
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.clear(Calendar.MINUTE);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MILLISECOND);

		// Moves back to Monday: DAY_OF_WEEK has Sunday as 1 and Monday as 2, so a Sunday goes back
		// 6 days and a Wednesday (4) back 2.
		if (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			if (c.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
				c.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - c.get(Calendar.DAY_OF_WEEK) - 7);
			} else {
				c.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - c.get(Calendar.DAY_OF_WEEK));
			}
		}
		final long lInTime = c.getTimeInMillis();

		// An unchanged grid start returns here, so no redraw and no listener call happen.
		if (lInTime == aInTime) return;

		aInTime = lInTime;

		int lInWeek = c.get(Calendar.WEEK_OF_YEAR);
		// After the snapping above this is always Monday, so the columns below count from Monday.
		int lFirstWeekDay = c.get(Calendar.DAY_OF_WEEK);
		c.setTimeInMillis(pTime);
		c.set(Calendar.DATE, 1);
		int lInDay = c.get(Calendar.DAY_OF_WEEK);
		// A weekday number below Monday (Sunday) wraps to the end: 1 becomes 8, giving column 6.
		lInDay = (lInDay < lFirstWeekDay) ? lInDay + 7 : lInDay;
		aInColumn = (lInDay - lFirstWeekDay);

		// Adding a month and removing one day lands on the last day of the month.
		c.add(Calendar.MONTH, 1);
		c.add(Calendar.DATE, -1);

		int lOutDay = c.get(Calendar.DAY_OF_WEEK);
		lOutDay = (lOutDay < lFirstWeekDay) ? lOutDay + 7 : lOutDay;
		aOutColumn = (lOutDay - lFirstWeekDay);

		int lOutWeek = c.get(Calendar.WEEK_OF_YEAR);
		int lInOutWeekDiff = 1;
		// When the last day's week number is below the start week, the year turned over, so weeks
		// are counted by stepping back one at a time to the start week.
		if (lOutWeek < lInWeek) {
			while (c.get(Calendar.WEEK_OF_YEAR) != lInWeek) {
				lInOutWeekDiff += 1;
				c.add(Calendar.WEEK_OF_YEAR, -1);
			}
		} else {
			lInOutWeekDiff += (lOutWeek - lInWeek);
		}
		// Height depends on the row count, so a new layout is only requested when it changes.
		if (aInWeeks != lInOutWeekDiff) {
			aInWeeks = lInOutWeekDiff;
			requestLayout();
		}

		aDirtyDate = true;
		invalidate();

		if (aOnDateChangedListener != null) aOnDateChangedListener.onDateChanged(lInTime);
	}

	public void setOnDateChangedListener(OnDateChangedListener pOnDateChangedListener) {
		aOnDateChangedListener = pOnDateChangedListener;
	}

	public interface OnDateChangedListener {
		void onDateChanged(long pTime);
	}
}
