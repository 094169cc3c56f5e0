/*
 * Draws a grid of six weeks by seven days that starts on a Monday, and marks today, fertile days,
 * intercourse, and up to two small icons per day taken from the profile data. setDate moves any
 * time back to the Monday of its week and marks the date labels dirty, while the profile observer
 * marks the per-day flags dirty. onDraw calls calculate, which rebuilds only what is dirty and
 * checks again which cell is today, then paints. Vertical drags and flings add up to a pixel
 * offset, and computeScroll turns each whole row of that offset into a week shift through setDate.
 * All date math reuses one static Calendar shared by every instance, and each user sets its time
 * before reading it.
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

public class CalendarView3 extends View {

	/**
	 * Fired from setDate only when the Monday of the first cell actually changes, and passes that
	 * Monday at local midnight in milliseconds.
	 */
	public static interface OnDateChangedListener {
		public void onDateChanged(long aTimeInMillis);
	}

	/**
	 * Scratch calendar shared by all instances, so no method relies on what an earlier call left
	 * in it.
	 */
	private static final Calendar sCalendar = Calendar.getInstance();

	/**
	 * Bit flags kept per cell in aDateFlags and tested in onDraw.
	 */
	private static final int FLAG_FERTILE = 1 << 0;
	private static final int FLAG_SEXUAL_INTERCOURSE = 1 << 1;

	/**
	 * 6 rows of 7 columns give 42 cells, which is the length of each per-cell array and the icon
	 * slot offset.
	 */
	private static final int ROW_COUNT = 6;
	private static final int COLUMN_COUNT = 7;

	/**
	 * ARGB colors with full alpha, because onDraw fills a cell background only when the alpha byte
	 * of the chosen color is non-zero.
	 */
	private static final int COLOR_RASTER_TODAY = 0xFF767676;
	private static final int COLOR_RASTER = 0xFFD2D2D2;
	private static final int COLOR_FERTILE = 0xFFEBADBC;
	private static final int COLOR_PRESSED = 0xFFE2E2E2;

	private TextPaint aTextPaintNormal;
	private TextPaint aTextPaintBold;
	private Rect aTmpRect = new Rect();

	/**
	 * Grid line width in pixels, and the today frame is drawn at double this width.
	 */
	private int aRasterThickness;
	private int aRasterTodayThickness;
	private int aRasterHeight;
	/**
	 * Row pitch, the cell height plus one grid line, used to step rows and to turn scroll pixels
	 * into weeks.
	 */
	private int aRasterHeight1B;

	/**
	 * Offset in days from the first cell to today; when it is outside 0..41 no cell matches it, so
	 * no frame is drawn.
	 */
	private int aTodayCell;
	/**
	 * Half the bold width of today's label, so that subtracting it from the cell center centers
	 * the text.
	 */
	private float aTodayCellWidth;
	private int aDateHeight;
	/**
	 * Day-of-month labels for the 42 cells, with their half widths in normal weight cached for
	 * centering.
	 */
	private String[] aDateStrings = new String[ROW_COUNT * COLUMN_COUNT];
	private float[] aDateWidths = new float[ROW_COUNT * COLUMN_COUNT];
	private int[] aDateFlags = new int[ROW_COUNT * COLUMN_COUNT];

	// two icon slots per cell: first slot at index i, second slot at index i + cell count
	private int[] aDateIcons = new int[ROW_COUNT * COLUMN_COUNT * 2];
	/**
	 * Icons keyed by resource id and loaded once; the ids stored in aDateIcons look up into this
	 * array, and 0 marks an empty slot.
	 */
	private SparseArray<Drawable> aDrawables = new SparseArray<Drawable>();

	/**
	 * Vertical drag in pixels; after each computeScroll it lies between minus one row pitch and
	 * zero.
	 */
	private int aOffset;
	/**
	 * Start of the first cell, always a Monday at local midnight.
	 */
	private long aInTime;
	/**
	 * Set by setDate; calculate then rebuilds the labels and also forces a profile refresh,
	 * because the cell days have moved.
	 */
	private boolean aDirtyDate;
	private Object date;

	private Profile.ProfileData aProfileData;

	private DataSetObserver aObserver;
	/**
	 * Set by the observer, attach or profile swap, so that the per-day flags and icons are read
	 * again on the next draw.
	 */
	private boolean aDirtyProfile;
	/**
	 * Seconds of the midnight last used to compute aTodayCell; 0 forces a recheck.
	 */
	private int aTodayTime;

	/*
	 * Member: Scroller
	 */
	private int aVelocityMax;
	/**
	 * Drag, fling and pressed-cell state for touch handling; aTmpIntArray is a small queue reused
	 * for each day's icon ids.
	 */
	private int aTouchDragSlop;
	private PointF aTouchPoint = new PointF();
	private boolean aTouchDrag;
	private VelocityTracker aVelocityTracker;
	private IScroller aScroller;
	private IntArray aTmpIntArray = new IntArray();
	private int aPressedCell;
	private OnDateChangedListener aOnDateChangedListener;
	private boolean aWindowAttached;

	public CalendarView3(Context aContext) {
		this(aContext, null);
	}

	public CalendarView3(Context aContext, AttributeSet aAttrs) {
		this(aContext, aAttrs, 0);
	}

	public CalendarView3(Context aContext, AttributeSet aAttrs, int aDefStyle) {
		super(aContext, aAttrs, aDefStyle);
		initialize(aContext, aAttrs, aDefStyle, 0);
	}

	public CalendarView3(Context aContext, AttributeSet aAttrs, int aDefStyle, int aDefStyleRes) {
		super(aContext, aAttrs, aDefStyle, aDefStyleRes);
		initialize(aContext, aAttrs, aDefStyle, aDefStyleRes);
	}

	/**
	 * Starts from density-based defaults and lets styled attributes override them, so an attribute
	 * that is not set keeps the default. It builds the paints and typefaces, caches icon drawables
	 * with bounds at their intrinsic size so that drawing needs only a translate, installs the
	 * click handler, and then sets today and the default profile.
	 */
	private void initialize(Context aContext,
							AttributeSet aAttrs,
							int aDefStyleAttr,
							int aDefStyleRes) {
		final Resources lResources = aContext.getResources();
		final float lDensity = lResources.getDisplayMetrics().density;
		aTextPaintNormal = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		aTextPaintNormal.setColor(0xFF424240);
		aTextPaintNormal.setTextSize(8 * lDensity);
		aTextPaintBold = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		aTextPaintBold.setColor(0xFF424240);
		aTextPaintBold.setTextSize(8 * lDensity);
		final TypedArray lTypedArray = aContext.getTheme().obtainStyledAttributes(aAttrs,
				R.styleable.CalendarView2,
				aDefStyleAttr,
				aDefStyleRes);
		final int size = lTypedArray.getIndexCount();
		String lDefaultTypeface = null;
		aRasterHeight = (int) (lDensity * 10);
		// At least 1px even on low density: at density 1.5, 0.75 truncates to 0 and max gives 1,
		// so the today frame is 2px.
		aRasterTodayThickness = (aRasterThickness = Math.max(1, (int) (lDensity * 0.5f))) * 2;
		aDateHeight = Math.max(1, (int) (lDensity * 0.5f));
		for (int i = 0; i < size; i++) {
			final int lAttr = lTypedArray.getIndex(i);
			if (lAttr == R.styleable.CalendarView2_rasterHeight) {
				aRasterHeight = lTypedArray.getDimensionPixelSize(lAttr, aRasterHeight);
			} else if (lAttr == R.styleable.CalendarView2_rasterThickness) {
				// Recomputes the today thickness so it stays at twice the grid line width.
				aRasterTodayThickness = (aRasterThickness = lTypedArray.getDimensionPixelSize(lAttr, aRasterThickness)) * 2;
			} else if (lAttr == R.styleable.CalendarView2_dateHeight) {
				aDateHeight = lTypedArray.getDimensionPixelSize(lAttr, aDateHeight);
			} else if (lAttr == R.styleable.CalendarView2_android_textSize) {
				// Bold text copies the normal size so that today's label keeps the same baseline
				// and scale.
				aTextPaintNormal.setTextSize(lTypedArray.getDimension(lAttr, 8 * lDensity));
				aTextPaintBold.setTextSize(aTextPaintNormal.getTextSize());
			} else if (lAttr == R.styleable.CalendarView2_android_typeface) {
				lDefaultTypeface = lTypedArray.getString(lAttr);
			}
		}
		lTypedArray.recycle();
		// Computed after the loop so it uses the final height and thickness.
		aRasterHeight1B = aRasterHeight + aRasterThickness;
		aTextPaintNormal.setTypeface(TypefaceCache.getAssetTypeface(aContext, lDefaultTypeface, Typeface.NORMAL));
		// Bold face is derived from the chosen normal face instead of being loaded on its own.
		aTextPaintBold.setTypeface(TypefaceCache.getAssetTypeface(aTextPaintNormal.getTypeface(), Typeface.BOLD));
		aScroller = ScrollerCompat.createScroller(aContext, false);
		final ViewConfiguration lViewConfiguration = ViewConfiguration.get(aContext);
		aTouchDragSlop = lViewConfiguration.getScaledTouchSlop();
		aVelocityMax = lViewConfiguration.getScaledMaximumFlingVelocity();
		// Several day types may share one icon, so indexOfKey makes each resource load only once.
		for (CalendarDayType l : CalendarDayType.values()) {
			if (l.smallIconResId != 0) {
				if (aDrawables.indexOfKey(l.smallIconResId) < 0) {
					final int id = l.smallIconResId;
					final Drawable drawable = lResources.getDrawable(l.smallIconResId);
					aDrawables.put(id, drawable);
					drawable
							.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				}
			}
		}
		// The intercourse icon comes from a flag rather than an icon slot, so it is loaded
		// separately here.
		if (aDrawables.indexOfKey(R.drawable.ic_sexual_intercourse_small) < 0) {
			final int id = R.drawable.ic_sexual_intercourse_small;
			final Drawable drawable = lResources.getDrawable(id);
			aDrawables.put(id, drawable);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Maps the pressed cell to a day by adding its index to the first Monday: cell 9
				// is the Wednesday of the second week.
				if (aOnItemClickedListener != null && aProfileData != null) {
					if (aPressedCell >= 0 && aPressedCell < aDateStrings.length) {
						sCalendar.setTimeInMillis(aInTime);
						sCalendar.add(Calendar.DAY_OF_YEAR, aPressedCell);
						aOnItemClickedListener.onItemClicked(null,
								v,
								aProfileData.getCalendarDay(sCalendar));
					}
				}

			}
		});
		setClickable(true);
		// setDate runs first so that aInTime is valid; while the view is not attached,
		// setProfileData only stores the reference.
		setDate(System.currentTimeMillis());
		setProfileData(Profile.getInstance());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		aWindowAttached = true;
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

	/**
	 * Passing the current instance does nothing. The observer moves to the new data only while
	 * attached; when detached, onAttachedToWindow registers it later.
	 */
	public void setProfileData(Profile.ProfileData aProfileData) {
		if (this.aProfileData != aProfileData) {
			if (aWindowAttached && this.aProfileData != null) {
				this.aProfileData.unregisterDataSetObserver(aObserver);
			}
			this.aProfileData = aProfileData;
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
				aProfileData.registerDataSetObserver(aObserver);
				aDirtyProfile = true;
				invalidate();
			}
		}
	}

	@Override
	protected void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
		invalidate();
	}

	public void setDate(Calendar aDate) {
		// A null Calendar means the current time.
		setDate(aDate != null ? aDate.getTimeInMillis() : System.currentTimeMillis());
	}

	/**
	 * Clamps the time to local midnight, then steps back to Monday, where Sunday is 1 and Monday
	 * is 2. Sunday adds 2-1-7 = -6 days, giving the previous Monday, and Wednesday (4) adds -2.
	 * The listener fires only when the result differs, so repeated calls for the same week stay
	 * silent.
	 */
	public void setDate(long aTimeInMillis) {
		sCalendar.setTimeInMillis(aTimeInMillis);
		sCalendar.set(Calendar.HOUR_OF_DAY, 0);
		sCalendar.clear(Calendar.MINUTE);
		sCalendar.clear(Calendar.SECOND);
		sCalendar.clear(Calendar.MILLISECOND);
		// move back to the Monday of the week
		if (sCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			if (sCalendar.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
				sCalendar.add(Calendar.DAY_OF_YEAR,
						Calendar.MONDAY - sCalendar.get(Calendar.DAY_OF_WEEK) - 7);
			} else {
				sCalendar.add(Calendar.DAY_OF_YEAR,
						Calendar.MONDAY - sCalendar.get(Calendar.DAY_OF_WEEK));
			}
		}
		aTimeInMillis = sCalendar.getTimeInMillis();
		if (aTimeInMillis != this.aInTime) {
			this.aInTime = aTimeInMillis;
			aDirtyDate = true;
			invalidate();
			if (aOnDateChangedListener != null) {
				aOnDateChangedListener.onDateChanged(aTimeInMillis);
			}
		}
	}

	/**
	 * Runs in three steps: it rebuilds the labels if the date is dirty, recomputes today's cell
	 * when the midnight changes, and rebuilds the flags and icons if the profile is dirty.
	 * Clearing aTodayTime in the first step makes the second step run after every date change.
	 */
	private void calculate() {
		if (aDirtyDate) {
			sCalendar.setTimeInMillis(aInTime);
			final String[] lDateStrings = aDateStrings;
			final float[] widths = aDateWidths;
			final TextPaint lTextPaint = aTextPaintNormal;
			// Fills 42 consecutive days from the Monday, so the labels wrap across months, for
			// example 29, 30, 31, 1, 2.
			for (int i = 0, size = lDateStrings.length; i < size; i++) {
				lDateStrings[i] = Integer.toString(sCalendar.get(Calendar.DAY_OF_MONTH));
				widths[i] = lTextPaint.measureText(lDateStrings[i]) / 2;
				sCalendar.add(Calendar.DAY_OF_YEAR, 1);
			}
			aDirtyDate = false;
			aDirtyProfile = true;
			aTodayTime = 0;
		}
		sCalendar.setTimeInMillis(System.currentTimeMillis());
		sCalendar.set(Calendar.HOUR_OF_DAY, 0);
		sCalendar.clear(Calendar.MINUTE);
		sCalendar.clear(Calendar.SECOND);
		sCalendar.clear(Calendar.MILLISECOND);
		// Compares whole seconds of today's midnight, so the cell index and bold width are
		// recomputed only when the day or the grid start changes.
		if (sCalendar.getTimeInMillis() / 1000 != aTodayTime) {
			aTodayTime = (int) (sCalendar.getTimeInMillis() / 1000);
			aTodayCell = CalendarDay.getDaysDiff(CalendarDay.toDate(aInTime), sCalendar);
			if (aTodayCell >= 0 && aTodayCell < aDateStrings.length) {
				aTodayCellWidth = aTextPaintBold.measureText(aDateStrings[aTodayCell]) / 2;
			}
		}
		if (aDirtyProfile) {
			final Profile.ProfileData lProfileData = aProfileData;
			final int[] dateFlags = aDateFlags;
			final int[] dateIcons = aDateIcons;
			final IntArray lIntArray = aTmpIntArray;
			if (lProfileData != null) {
				sCalendar.setTimeInMillis(aInTime);
				// i indexes the first icon slot and j = i + 42 the second, and both advance with
				// the calendar one day at a time.
				for (int i = 0, j = dateFlags.length; i < dateFlags.length; i++, j++, sCalendar.add(Calendar.DAY_OF_YEAR,
						1)) {
					final CalendarDay lCalendarDay = lProfileData.getCalendarDay(sCalendar);
					int f1 = 0;
					int f2 = 0;
					int f3 = 0;
					if (lCalendarDay != null) {
						if (lCalendarDay.isFertile()) {
							f1 |= FLAG_FERTILE;
						}
						// The day-type icon is queued first, so it takes the first slot.
						if (lCalendarDay.getDayType() != null && lCalendarDay.getDayType().smallIconResId != 0) {
							lIntArray.push(lCalendarDay.getDayType().smallIconResId);
						}
						// The menstruation icon is queued for a cycle start or any bleeding,
						// unless the day-type icon already is that icon.
						if ((lCalendarDay.isMenstruationCycleStart() || (lCalendarDay.getBleedingType() !=
																				BleedingType.None && lCalendarDay
																				.getBleedingType() != null)) && lIntArray
								.indexOf(R.drawable.ic_menstruation_small) < 0) {
							lIntArray.push(R.drawable.ic_menstruation_small);
						}
						if (lCalendarDay.getSexualIntercourse()) {
							f1 |= FLAG_SEXUAL_INTERCOURSE;
						}
						// At most two ids are pushed per day and both are shifted out here, so the
						// queue starts empty for the next day.
						if (!lIntArray.isEmpty()) {
							f2 = lIntArray.shift();
						}
						if (!lIntArray.isEmpty()) {
							f3 = lIntArray.shift();
						}
					}
					dateFlags[i] = f1;
					dateIcons[i] = f2;
					dateIcons[j] = f3;
				}
			} else {
				// Without profile data every cell has no flags and no icons.
				for (int i = 0; i < dateFlags.length; i++) {
					dateFlags[i] = 0;
				}
				for (int i = 0; i < dateIcons.length; i++) {
					dateIcons[i] = 0;
				}
			}
			aDirtyProfile = false;
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		calculate();
		final int lWidth = getWidth();
		final int lHeight = getHeight();
		final int lRasterThickness = this.aRasterThickness;
		final int lRasterTodayThickness = this.aRasterTodayThickness;
		final int lColumnWidth = (lWidth - lRasterThickness * (COLUMN_COUNT + 1)) / COLUMN_COUNT;
		final int lColumnWidth1B = lColumnWidth + lRasterThickness;
		final int lRasterHeight1A = aRasterHeight;
		final int lRasterHeight1B = this.aRasterHeight1B;
		final float lWidth_2 = (float) lColumnWidth / 2;
		final float lRasterHeight_30 = 0.75f * (float) lRasterHeight1A;
		final Rect r = aTmpRect;
		final TextPaint p = aTextPaintNormal;
		// leftover pixels, spread one each over the first columns
		int lSpacing = lWidth - COLUMN_COUNT * lColumnWidth - lRasterThickness * (COLUMN_COUNT + 1);
		int lSpacingX = lSpacing;
		final int lTodayColumn = aTodayCell;
		final int lPressedCell = isPressed() ? aPressedCell : -1;
		/*
		 * vertikale Raster
		 */
		{
			r.set(0, 0, lRasterThickness, lHeight);
			// Each step moves one column pitch, plus one pixel while leftover pixels remain,
			// matching the widened columns below.
			for (int i = 0; i <= COLUMN_COUNT; i++, r.offset(lColumnWidth1B + (lSpacingX-- > 0 ? 1 : 0),
					0)) {
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER);
				canvas.restore();
			}
		}
		/*
		 * horizontale Raster
		 */
		{
			r.set(0, 0, lWidth, lRasterThickness);
			// Seven horizontal lines, one above each row plus one closing line, spaced one row
			// pitch apart.
			for (int i = 0; i <= ROW_COUNT; i++, r.offset(0, lRasterHeight1B)) {
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER);
				canvas.restore();
			}
		}
		final String[] lDateStrings = aDateStrings;
		final float[] lDateWidths = aDateWidths;
		final int[] lDateFlags = aDateFlags;
		final int[] lDateIcons = aDateIcons;
		final SparseArray<Drawable> lDrawables = aDrawables;
		final Drawable lSexualIntercourse = lDrawables.get(R.drawable.ic_sexual_intercourse_small);
		final int lDateIconsOffset = lDateStrings.length;
		// Baseline that centers the font spacing within the first cell's height below its top
		// line; later rows add one pitch.
		float lFlidY = ((float) lRasterHeight1A) / 2 - p.getFontSpacing() / 2 + p
				.descent() + lRasterThickness;
		int lSpacingY = 0;
		int lSpacingX1B = lRasterThickness;
		int lColorFlag = 0;
		lSpacingX = lSpacing;

		for (int i = 0; i < lDateStrings.length; i++) {
			final int lDateFlag = lDateFlags[i];
			/*
			 * Hintergrund
			 */
			if (i == lPressedCell) {
				lColorFlag = COLOR_PRESSED;
			} else if ((lDateFlag & FLAG_FERTILE) != 0) {
				lColorFlag = COLOR_FERTILE;
			} else {
				lColorFlag = 0;
			}
			if ((lColorFlag & 0xFF000000) != 0) {
				r.left = lSpacingX1B;
				r.top = lSpacingY + lRasterThickness;
				// A widened column gets its extra pixel of background too.
				r.right = lSpacingX1B + lColumnWidth + ((lSpacingX > 0) ? 1 : 0);
				r.bottom = r.top + lRasterHeight1A;
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(lColorFlag);
				canvas.restore();
			}
			/*
			 * Rahmen um den heutigen Tag
			 */
			if (i == lTodayColumn) {
				// Today's frame is four double-thickness bars (top, left, right, bottom) that
				// start one line left of and above the cell, so they cover the surrounding grid
				// lines.
				final int lOffset = r.left = lSpacingX1B - lRasterThickness;
				r.top = lSpacingY;
				r.right = r.left + lColumnWidth1B + lRasterThickness + ((lSpacingX > 0) ? 1 : 0);
				r.bottom = r.top + lRasterTodayThickness;
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				r.right = r.left + lRasterTodayThickness;
				r.bottom = r.top + (lRasterHeight1B + lRasterThickness);
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				r.left += lColumnWidth1B + lRasterThickness - lRasterTodayThickness + ((lSpacingX > 0) ? 1 : 0);
				r.right = r.left + lRasterTodayThickness;
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				r.left = lOffset;
				// Puts the bottom bar at the lower edge of the left bar, which ends one line past
				// the next row's top.
				r.top = r.bottom - lRasterTodayThickness;
				canvas.save();
				canvas.clipRect(r);
				canvas.drawColor(COLOR_RASTER_TODAY);
				canvas.restore();
				canvas.drawText(lDateStrings[i],
						lSpacingX1B + lWidth_2 - aTodayCellWidth,
						lFlidY,
						aTextPaintBold);
			} else {
				canvas.drawText(lDateStrings[i], lSpacingX1B + lWidth_2 - lDateWidths[i], lFlidY, aTextPaintNormal);
			}
			/*
			 * Symbol für Geschlechtsverkehr oben rechts in der Zelle
			 */
			if ((lDateFlag & FLAG_SEXUAL_INTERCOURSE) != 0) {
				canvas.save();
				// Places the intercourse icon in the top right corner, inset by the today-frame
				// thickness.
				canvas.translate(lSpacingX1B + lColumnWidth - lSexualIntercourse.getIntrinsicWidth() - lRasterTodayThickness,
						lSpacingY + 2 * lRasterTodayThickness);
				lSexualIntercourse.draw(canvas);
				canvas.restore();
			}
			/*
			 * icons
			 */
			if (lDateIcons[i] != 0) {
				// Two icons sit on either side of the center with a frame-thickness gap; a single
				// icon is centered, and both are centered vertically at three quarters of the cell
				// height.
				if (lDateIcons[i + lDateIconsOffset] != 0) {
					final Drawable lI1 = lDrawables.get(lDateIcons[i]);
					canvas.save();
					canvas.translate((int) (lSpacingX1B + lWidth_2 - lI1.getIntrinsicWidth() - lRasterTodayThickness), (int) (
							lSpacingY + lRasterHeight_30 - (float) lI1.getIntrinsicHeight() / 2));
					lI1.draw(canvas);
					canvas.restore();
					final Drawable lI2 = lDrawables.get(lDateIcons[i + lDateIconsOffset]);
					canvas.save();
					canvas.translate((int) (lSpacingX1B + lWidth_2 + lRasterTodayThickness), (int) (
							lSpacingY + lRasterHeight_30 - (float) lI2.getIntrinsicHeight() / 2));
					lI2.draw(canvas);
					canvas.restore();
				} else {
					final Drawable lI1 = lDrawables.get(lDateIcons[i]);
					canvas.save();
					canvas.translate((int) (lSpacingX1B + lWidth_2 - (float) lI1.getIntrinsicWidth() / 2), (int) (
							lSpacingY + lRasterHeight_30 - (float) lI1.getIntrinsicHeight() / 2));
					lI1.draw(canvas);
					canvas.restore();
				}
			}
			// At the end of a row, x and the leftover count reset, and y and the baseline move
			// down one pitch.
			if (((i + 1) % 7) == 0) {
				lSpacingX = lSpacing;
				lSpacingX1B = lRasterThickness;
				lSpacingY += lRasterHeight1B;
				lFlidY += lRasterHeight1B;
			} else {
				lSpacingX1B += lColumnWidth1B;
				lSpacingX1B += ((lSpacingX-- > 0) ? 1 : 0);
			}
		}
	}

	private OnItemClickedListener aOnItemClickedListener;

	public void setOnItemClickedListener(OnItemClickedListener listener) {
		this.aOnItemClickedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			aPressedCell = (int) event.getX() / (getWidth() / COLUMN_COUNT);
			aPressedCell += ((int) event.getY() / (aRasterHeight + aRasterThickness)) * 7;
		}
		if (aVelocityTracker == null) {
			aVelocityTracker = VelocityTracker.obtain();
		}
		aVelocityTracker.addMovement(event);
		boolean lResult = false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				aTouchPoint.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Vertical movement past the slop starts a drag: a cancel copy sent to the base
				// class drops its press and click state, and the parent may no longer intercept
				// the gesture.
				if (!aTouchDrag && (Math.abs(event.getY() - aTouchPoint.y)) >= aTouchDragSlop) {
					event = MotionEvent.obtain(event);
					event.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(event);
					aTouchDrag = true;
					aTouchPoint.set(event.getX(), event.getY());
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (aTouchDrag) {
					// Only the integer part is applied and added to the touch point, so fractional
					// movement carries over to the next event.
					final int lOffset = (int) (event.getY() - aTouchPoint.y);
					if (lOffset != 0) {
						aOffset += lOffset;
						aTouchPoint.y += lOffset;
						invalidate();
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				if (aVelocityTracker != null) {
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}
				aTouchDrag = false;
				break;
			case MotionEvent.ACTION_UP:
				if (aTouchDrag) {
					// Velocity is in pixels per 600 ms, capped at the system maximum, and the
					// fling has open vertical bounds.
					aVelocityTracker.computeCurrentVelocity(600, aVelocityMax);
					final int lVelocity = (int) aVelocityTracker.getYVelocity();
					if (Math.abs(lVelocity) > 0) {
						aScroller.fling(0, 0, 0, lVelocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
						onFlingStart();
					}
					invalidate();
					lResult = true;
				}
				if (aVelocityTracker != null) {
					aVelocityTracker.recycle();
					aVelocityTracker = null;
				}
				aTouchDrag = false;
				break;
		}
		return aTouchDrag || lResult || super.onTouchEvent(event) || event
				.getActionMasked() == MotionEvent.ACTION_DOWN;
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (aScroller.computeScrollOffset()) {
			aOffset += aScroller.getCurrDeltaY();
			if (!aScroller.isFinished()) {
				invalidate();
			} else {
				onFlingStop();
			}
		}
		if (aOffset > 0) {
			sCalendar.setTimeInMillis(aInTime);
			final int f = -(1 + (aOffset / aRasterHeight1B));
			sCalendar.add(Calendar.WEEK_OF_YEAR, f);
			aOffset %= aRasterHeight1B;
			aOffset -= aRasterHeight1B;
			setDate(sCalendar.getTimeInMillis());
		}
		if (aOffset < -aRasterHeight1B) {
			sCalendar.setTimeInMillis(aInTime);
			sCalendar.add(Calendar.WEEK_OF_YEAR, -(aOffset / aRasterHeight1B));
			aOffset %= aRasterHeight1B;
			setDate(sCalendar.getTimeInMillis());
		}
	}

	/**
	 * Hooks for subclasses around a fling, empty here.
	 */
	protected void onFlingStart() {}

	protected void onFlingStop() {}

	/**
	 * Returns the Monday at local midnight of the first cell, not the time that was passed to
	 * setDate.
	 */
	public long getDate() {
		return aInTime;
	}

	public void setOnDateChangedListener(OnDateChangedListener listener) {
		this.aOnDateChangedListener = listener;
	}
}
