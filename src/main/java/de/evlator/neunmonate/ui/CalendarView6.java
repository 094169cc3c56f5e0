/*
 * Draws one month as a grid of seven columns and up to six weekly rows, beginning at the Monday on
 * or before the first of the month, and reports taps on its cells. setDate works out the grid
 * start, the columns of the month's first and last day and the row count, then marks the labels
 * dirty. onDraw calls calculate, which rebuilds the per-cell labels, flag bits, icon ids and
 * cycle-day numbers only when the date, the profile data or the selection has changed. While the
 * view is attached, a DataSetObserver on the profile data marks that data dirty and triggers a
 * redraw. A touch-down records the pressed cell, and the click listener turns that cell into a
 * CalendarDay for the item listener.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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
import java.util.Locale;

public class CalendarView6 extends View implements ICalendarView
{

	/**
	 * This calendar is shared by every instance. Each use starts with setTimeInMillis, so no
	 * method depends on what another left in it. Its weeks start on Monday, as the grid does.
	 */
	private static final Calendar sCalendar = Calendar.getInstance(Locale.GERMANY);

	/**
	 * The three fertile levels share the two bits under FLAG_FERTILE_MASK and must be compared as
	 * a two-bit value: HIGH (3) contains the NORMAL bit (2), so testing bits one at a time would
	 * match NORMAL on high days.
	 */
	private static final int FLAG_FERTILE_NORMAL = 0x02;
	private static final int FLAG_FERTILE_HIGH = 0x03;
	private static final int FLAG_FERTILE_LOW = 0x01;
	private static final int FLAG_FERTILE_MASK = 0x03;

	/**
	 * The remaining flags are single bits above the fertile field, so any of them can be OR-ed
	 * with any fertile level in one int per cell.
	 */
	private static final int FLAG_SEXUAL_INTERCOURSE = 0x08;
	private static final int FLAG_SYMPTOMS = 0x10;
	private static final int FLAG_COMMENT = 0x20;
	private static final int FLAG_MENSTRUATION_START = 0x40;
	private static final int FLAG_MENSTRUATION_END = 0x80;
	private static final int FLAG_USER_CREATED = 0x100;
	private static final int FLAG_PREGNANT = 0x200;

	/**
	 * 7 × 6 gives 42 cells, which sizes every per-cell array below.
	 */
	private static final int sColumnCount = 7; // 7 days in a week
	private static final int sMaxRowCount = 6; // 6 weeks is the maximum

	/**
	 * Opaque ARGB fills. When a day has no user-created data, onDraw flips the top alpha bit,
	 * which roughly halves their opacity.
	 */
	private static final int COLOR_FERTILE_NORMAL = 0xFFE495AA;
	private static final int COLOR_FERTILE_HIGH = 0xFFE46D8D;
	private static final int COLOR_FERTILE_LOW = 0xFFE4BCC7;

	private static final int COLOR_RASTER = 0xFFDAD2C8;
	/**
	 * Border colour that marks today's cell, painted around its fill.
	 */
	private static final int COLOR_RASTER_TODAY = 0xFF767676;

	/**
	 * Both the border and the fill of a pressed cell use this colour, so it shows as one flat box.
	 */
	private static final int COLOR_PRESSED = 0xFFE2E2E2;

	/**
	 * Reused for every cell in onDraw so that drawing allocates no rectangles.
	 */
	private Rect aTmpRect = new Rect();

	/**
	 * Created lazily and registered with the profile data only while the view is attached to a
	 * window.
	 */
	private DataSetObserver aObserver;
	private boolean aWindowAttached;
	private android.graphics.Paint aPathSelectedPaint;

	/**
	 * Milliseconds of the Monday 00:00 where the grid starts. The cell index i is the number of
	 * days after this instant.
	 */
	private long aInTime;
	/**
	 * Cell index (0..6) of the month's first day in the top row; onDraw starts drawing there.
	 */
	private int aInColumn;
	/**
	 * Column (0..6) of the month's last day; onDraw uses it with aInWeeks to find the last cell it
	 * draws.
	 */
	private int aOutColumn;
	/**
	 * Number of grid rows the month covers; onMeasure derives the view height from it.
	 */
	private int aInWeeks;

	private int aRasterHeight;
	/**
	 * Cell height plus the gap to the next row; onDraw and onTouchEvent step rows by this value.
	 */
	private int aRowHeight;
	private int aRasterThickness;
	private int aRasterTodayThickness;
	private TextPaint aTextPaint;
	private TextPaint aTextPaint2;
	/**
	 * Pixel height of a digit in aTextPaint2, used to place the cycle-day number below the top
	 * edge of the cell.
	 */
	private float aText2Height;

	private OnDateChangedListener aOnDateChangedListener;
	private OnItemClickedListener aOnItemClickedListener;

	/**
	 * The per-cell arrays below are indexed by the number of days after aInTime. They cover all 42
	 * cells, including those outside the month.
	 */
	private String[] aDateStrings = new String[sColumnCount * sMaxRowCount];
	private float[] aDateWidths = new float[sColumnCount * sMaxRowCount];
	private int[] aDateFlags = new int[sColumnCount * sMaxRowCount];
	/**
	 * Twice the cell count: slot i holds a cell's first icon id and slot i + 42 its second, with 0
	 * meaning no icon.
	 */
	private int[] aDateIcons = new int[sColumnCount * sMaxRowCount * 2];
	private int[] aDateCycleDays = new int[sColumnCount * sMaxRowCount];
	/**
	 * aDirtyDate rebuilds the labels; aDirtyProfile rebuilds flags, icons and cycle days. A date
	 * change sets both, because a shifted grid holds different days.
	 */
	private boolean aDirtyDate;
	private boolean aDirtyProfile;
	private Profile.ProfileData aProfileData;

	private boolean aDirtySelection = false;
	/**
	 * Cell of the date the item listener reports as clicked, or -1. The date is kept so that
	 * calculate can spot changes.
	 */
	private int aSelectedCell = -1;
	private int aSelectedDate = -1;
	private Path aPathSelected = new Path();

	/**
	 * Day offset of today from aInTime. It can be negative or 42 or more, and then it matches no
	 * drawn cell.
	 */
	private int aTodayCell;
	/**
	 * Today's midnight in seconds. Setting it to 0 forces calculate to recompute aTodayCell.
	 */
	private int aTodayTime;

	/**
	 * Cell under the last ACTION_DOWN. onDraw shades it while the view is pressed, and the click
	 * listener resolves it to a day.
	 */
	private int aPressedCell;

	/**
	 * Icons keyed by resource id. Their bounds are set to intrinsic size when loaded, so onDraw
	 * only needs to translate the canvas before drawing.
	 */
	private SparseArray<Drawable> aDrawables = new SparseArray<>();

	/** only used in {@link #calculate()} */
	private IntArray aTmpIntArray = new IntArray();

	private PointF aTouchPoint = new PointF();

	public CalendarView6(final Context context)
	{
		this(context, null);
	}

	public CalendarView6(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CalendarView6(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		initialize(context, attrs, defStyle, 0);
	}

	public CalendarView6(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);

		initialize(context, attrs, defStyle, defStyleRes);
	} // CalendarView6

	/**
	 * Reads the styled attributes, builds the text paints, loads every icon that onDraw may ask
	 * for, installs the click handler, and starts on the current month with the shared profile
	 * data. The view is not attached yet at that point, so setProfileData only stores the data and
	 * onAttachedToWindow registers the observer later.
	 */
	private void initialize(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		final Resources r = context.getResources();
		final float density = r.getDisplayMetrics().density;

		aTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.DITHER_FLAG | TextPaint.SUBPIXEL_TEXT_FLAG | TextPaint.DEV_KERN_TEXT_FLAG);
		aTextPaint.setColor(0xFF424240);
		aTextPaint.setTextSize(8 * density);

		aTextPaint2 = new TextPaint(aTextPaint);
		aTextPaint2.setTextSize(4 * density);

		final TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CalendarView2, defStyle, defStyleRes);
		final int count = typedArray.getIndexCount();

		// getIndexCount covers only the attributes actually given. If dayHeight or
		// eventRasterTickness is absent, the branch never runs and the field keeps 0 instead of
		// the fallback passed to getDimensionPixelSize.
		for (int i = 0; i < count; ++i)
		{
			final int id = typedArray.getIndex(i);

			if (id == R.styleable.CalendarView2_dayHeight)
			{
				aRasterHeight = typedArray.getDimensionPixelSize(id, (int) (density * 10));

				continue;
			} // if

			if (id == R.styleable.CalendarView2_eventRasterTickness)
			{
				aRasterThickness = typedArray.getDimensionPixelSize(id, Math.max(1, (int) (density * 0.5f)));
				// Today's border thickness is derived here as twice the normal raster line.
				aRasterTodayThickness = 2 * aRasterThickness;
				continue;
			} // if

			if (id == R.styleable.CalendarView2_dayTextFontSize)
			{
				aTextPaint.setTextSize(typedArray.getDimension(id, 8 * density));
				// The small paint always follows at half the main size, so the cycle-day number
				// scales with the configured font size.
				aTextPaint2.setTextSize(aTextPaint.getTextSize() * 0.5f);
				continue;
			} // if

			if (id == R.styleable.CalendarView2_dayTextFontFamily)
			{
				typedArray.getString(id);
				continue;
			} // if
		} // for

		// The cast applies to density before the multiplication. At density 2.625 the gap is 2 × 6
		// = 12 px, so a 40 px cell gives a 52 px row.
		aRowHeight = aRasterHeight + (int) density * 6;
		typedArray.recycle();

		// font weight bold
		aTextPaint.setTypeface(TypefaceCache.getTypeface(context, 700));

		// calculate height
		final Rect r2 = new Rect();
		// Only the first character "2" is measured, to get the height of one digit for placing the
		// cycle-day baseline.
		aTextPaint2.getTextBounds("28", 0, 1, r2);
		aText2Height = r2.height();

		// cache drawables
		for (CalendarDayType dayType : CalendarDayType.values())
		{
			if (dayType.smallIconResId != 0 && aDrawables.indexOfKey(dayType.smallIconResId) < 0)
			{
				final Drawable d = r.getDrawable(dayType.smallIconResId);
				aDrawables.put(dayType.smallIconResId, d);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			} // if
		} // for

		// onDraw fetches the intercourse, symptoms and comment icons by id and draws them without
		// checking for null, so they must be cached here. The pregnant icon arrives through
		// aDateIcons.
		if (aDrawables.indexOfKey(R.drawable.ic_sexual_intercourse_small) < 0)
		{
			final Drawable d = r.getDrawable(R.drawable.ic_sexual_intercourse_small);
			aDrawables.put(R.drawable.ic_sexual_intercourse_small, d);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		} // if

		if (aDrawables.indexOfKey(R.drawable.ic_symptoms_small) < 0)
		{
			final Drawable d = r.getDrawable(R.drawable.ic_symptoms_small);
			aDrawables.put(R.drawable.ic_symptoms_small, d);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		} // if

		if (aDrawables.indexOfKey(R.drawable.ic_comment_small) < 0)
		{
			final Drawable d = r.getDrawable(R.drawable.ic_comment_small);
			aDrawables.put(R.drawable.ic_comment_small, d);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		} // if

		if (aDrawables.indexOfKey(R.drawable.ic_pregnant_small) < 0)
		{
			final Drawable d = r.getDrawable(R.drawable.ic_pregnant_small);
			aDrawables.put(R.drawable.ic_pregnant_small, d);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		} // if

		setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(final View v)
			{
				// The bounds check keeps the offset within the 42 cells before the day is looked
				// up.
				if (aOnItemClickedListener != null && aProfileData != null && aPressedCell >= 0 && aPressedCell < aDateStrings.length)
				{
					// Cell index = days after the grid start, so adding it to aInTime gives the
					// tapped date.
					sCalendar.setTimeInMillis(aInTime);
					sCalendar.add(Calendar.DAY_OF_YEAR, aPressedCell);

					aOnItemClickedListener.onItemClicked(null, v, aProfileData.getCalendarDay(sCalendar));
				} // if
			} // onClick

		});

		setClickable(true);
		setDate(System.currentTimeMillis());
		// While detached this only stores the data; no observer is registered until the view is
		// attached.
		setProfileData(Profile.getInstance());

		// Truncated density, for example 0 at density 0.75. A Paint stroke width of 0 draws a
		// one-pixel hairline.
		final int lineWidth = (int) getResources().getDisplayMetrics().density;
		aPathSelectedPaint = new Paint();
		aPathSelectedPaint.setStrokeWidth(lineWidth);
		aPathSelectedPaint.setPathEffect(null);
		aPathSelectedPaint.setColor(0xFFFF0000);
		aPathSelectedPaint.setStyle(Paint.Style.STROKE);
	} // initialize

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		aWindowAttached = true;

		if (aProfileData != null)
		{
			if (aObserver == null)
			{
				aObserver = new DataSetObserver()
				{
					@Override
					public void onChanged()
					{
						aDirtyProfile = true;
						invalidate();
					} // onChanged
				};
			} // if

			aProfileData.registerDataSetObserver(aObserver);

			// Zero never equals a real midnight, so calculate recomputes today's cell on the next
			// draw.
			aTodayTime = 0; // force recalc
			aDirtyProfile = true;
			invalidate();
		} // if
	} // onAttachedToWindow

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		aWindowAttached = false;

		if (aProfileData != null)
		{
			// Pairs with the registration in onAttachedToWindow, so a detached view keeps no
			// observer on the data.
			aProfileData.unregisterDataSetObserver(aObserver);
		} // if
	} // onDetachedFromWindow

	/**
	 * Swaps the observer from the old data to the new one, but only while attached. A null
	 * argument leaves no data, and calculate then clears every cell.
	 */
	public void setProfileData(final Profile.ProfileData profileData)
	{
		if (aProfileData != profileData)
		{
			if (aWindowAttached && aProfileData != null)
			{
				aProfileData.unregisterDataSetObserver(aObserver);
			} // if

			aProfileData = profileData;

			if (profileData != null && aWindowAttached)
			{
				if (aObserver == null)
				{
					aObserver = new DataSetObserver()
					{
						@Override
						public void onChanged()
						{
							aDirtyProfile = true;
							invalidate();
						} // onChanged
					};
				} // if

				profileData.registerDataSetObserver(aObserver);

				aDirtyProfile = true;
				invalidate();
			} // if
		} // if
	} // setProfileData

	/**
	 * Redraws whenever the pressed state changes, so the pressed-cell shading from onDraw appears
	 * and disappears.
	 */
	@Override
	protected void dispatchSetPressed(boolean pressed)
	{
		super.dispatchSetPressed(pressed);

		invalidate();
	} // dispatchSetPressed

	@Override
	public void setDate(final Calendar calendar)
	{
		// A null calendar falls back to the current time.
		setDate(calendar != null ? calendar.getTimeInMillis() : System.currentTimeMillis());
	} // setDate

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Rows of cell height plus one 6-density gap between each pair of rows, with none after
		// the last. For example, 5 weeks at 40 px and density 3 give 200 + 4 × 18 = 272.
		int h = aRasterHeight * aInWeeks + (aInWeeks - 1) * 6 * (int) getResources().getDisplayMetrics().density;

		setMeasuredDimension(w, h);
	} // onMeasure

	/**
	 * Brings the per-cell arrays up to date in three stages: labels when the date changed, today's
	 * cell when the day rolled over, then flags, icons and cycle days when the profile data or the
	 * selection changed. onDraw runs it before every draw.
	 */
	private void calculate()
	{
		final Calendar cal = sCalendar;

		// update selection
		final int selectedDate = aOnItemClickedListener != null ? aOnItemClickedListener.getClickedItemDate() : -1;

		if (selectedDate != aSelectedDate)
		{
			aSelectedDate = selectedDate;
			aDirtySelection = true;
		} // if

		if (aDirtyDate)
		{
			final String[] dateStrings = aDateStrings;
			final float[] dateWidths = aDateWidths;
			final TextPaint p = aTextPaint;

			cal.setTimeInMillis(aInTime);

			// All 42 labels are rebuilt, including days outside the month, and each text width is
			// cached for right-alignment in onDraw.
			for (int i = 0; i < dateStrings.length; ++i)
			{
				dateStrings[i] = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
				dateWidths[i] = p.measureText(dateStrings[i]);
				cal.add(Calendar.DAY_OF_YEAR, 1);
			} // for

			aDirtyDate = false;
			// New dates mean new days under each cell, so the flags and today's cell are both
			// invalidated as well.
			aDirtyProfile = true;
			aTodayTime = 0;
		} // if

		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		// Compared in whole seconds, so today's cell is recomputed only when the date rolls over
		// or when aTodayTime was reset to 0.
		if (cal.getTimeInMillis() / 1000 != aTodayTime)
		{
			aTodayTime = (int) (cal.getTimeInMillis() / 1000);
			// Example: a grid starting on a Monday with today being the Wednesday of the second
			// row gives 7 + 2 = 9.
			aTodayCell = CalendarDay.getDaysDiff(CalendarDay.toDate(aInTime), cal);
		} // if

		// calculate flags
		if (aDirtyProfile || aDirtySelection)
		{
			final Profile.ProfileData profileData = aProfileData;
			final int[] dateFlags = aDateFlags;
			final int[] dateIcons = aDateIcons;
			final int[] dateCycleDays = aDateCycleDays;
			final IntArray tmpIntArray = aTmpIntArray;

			if (profileData != null)
			{
				cal.setTimeInMillis(aInTime);

				final int averageCycleLength = Profile.getCurrentAverageCycleLength();
				final CalendarDay lastStart = profileData.getLastMenstruationStart(cal);
				// Seeds the user-created flag from the latest start the data returns for the
				// grid's first day. Later cycle-start days overwrite it.
				boolean userCreated = lastStart != null && lastStart.isUserCreatedData();
				aSelectedCell = -1;
				// Writes the second icon of cell i into slot i + 42.
				int iconOffset = dateFlags.length;
				CalendarDay menstruationStart = null;
				CalendarDay pregnancy = null;
				// The sentinels -1 and Integer.MIN_VALUE mean "not yet computed for the current
				// start"; every change of start resets them.
				int menstruationStartToToday = -1;
				int menstruationStartToNow = Integer.MIN_VALUE;
				CalendarDay day;
				int flags;
				int iconId1;
				int iconId2;
				int dayInCycle;
				boolean hideCycle;

				for (int i = 0; i < dateFlags.length; ++i, ++iconOffset)
				{
					flags = 0;
					iconId1 = 0;
					iconId2 = 0;
					day = profileData.getCalendarDay(cal);
					dayInCycle = -1;

					if (day != null)
					{
						tmpIntArray.clear();

						if (i == 0)
						{
							// check if last pregnancy is still pregnancy, needs to be done the first time
							pregnancy = profileData.getLastPregnancy(day);

							// if the last user created menstruation start is after the last pregnancy
							// start, the pregnancy is not handled as current
							if (pregnancy != null)
							{
								// A user-created start later than the pregnancy means the
								// pregnancy has ended, so it is dropped for the whole grid.
								final CalendarDay calendarDay = profileData.getLastMenstruationStartUserCreated(cal);

								if (calendarDay != null && calendarDay.getDate() > pregnancy.getDate())
								{
									pregnancy = null;
								} // if
							} // if
						} // if

						// calculate menstruation start
						if (menstruationStart == null)
						{
							// Looked up once, on the first day with data. A user-created start is
							// preferred over an estimated one.
							menstruationStart = profileData.getLastMenstruationStartUserCreated(day.getDate());

							if (menstruationStart == null)
							{
								menstruationStart = profileData.getLastMenstruationStart(day.getDate());
							} // if

							if (menstruationStart != null)
							{
								menstruationStartToToday = -1;
								menstruationStartToNow = Integer.MIN_VALUE;
							} // if
						} // if

						if (day.isMenstruationCycleStart())
						{
							userCreated = day.isUserCreatedData();

							// An estimated start never replaces a user-entered one. A user-entered
							// start also ends any tracked pregnancy.
							if (userCreated || (menstruationStart == null || menstruationStart.isUserCreatedData() == false))
							{
								if (day.isUserCreatedData())
								{
									menstruationStart = day;
									pregnancy = null;
								} // if
								else
								{
									menstruationStart = day;
								} // else

								menstruationStartToToday = -1;
								menstruationStartToNow = Integer.MIN_VALUE;
							} // if
						} // if

						if (day.getPregnant())
						{
							flags = FLAG_PREGNANT;
							pregnancy = day;
						} // if

						if (menstruationStartToToday == -1 && menstruationStart != null && menstruationStart.isUserCreatedData())
						{
							// Computed once per tracked start, and only for user-created starts.
							menstruationStartToToday = menstruationStart.getDaysDiff(CalendarDay.toDate(aTodayTime * 1000L));
						} // if

						if (menstruationStartToNow == Integer.MIN_VALUE)
						{
							if (menstruationStart != null && menstruationStart.isUserCreatedData())
							{
								// The first value is the getDaysDiff result from the start to this
								// day minus the average cycle length. Later cells add one each
								// instead of recomputing.
								menstruationStartToNow = menstruationStart.getDaysDiff(day) - averageCycleLength;
							} // if
						} // if
						else
						{
							++menstruationStartToNow;
						} // else

						// no cycle values during a pregnancy or if the cycle is too long
						hideCycle = pregnancy != null
								|| (menstruationStartToNow >= averageCycleLength * 2 && menstruationStartToToday >= averageCycleLength * 2);

						// calculate cycle day if necessary
						if (!hideCycle && menstruationStart != null)
						{
							final int todayDate = CalendarDay.toDate(aTodayTime * 1000L);

							// Days up to today count from the tracked start; the + 1 makes a zero
							// difference, the start day itself, cycle day 1.
							if (todayDate >= day.getDate())
							{
								dayInCycle = -day.getDaysDiff(menstruationStart) + 1;
							} // if
							else
							{
								// Days after today use the latest start the data gives for that
								// day. For an estimated start on or before today, the count runs
								// from today instead.
								final CalendarDay lastMenstruationStart = profileData.getLastMenstruationStart(day.getDate());

								if (lastMenstruationStart.getDate() <= todayDate && !lastMenstruationStart.isUserCreatedData())
								{
									dayInCycle = -day.getDaysDiff(todayDate);
								} // if
								else
								{
									dayInCycle = -day.getDaysDiff(lastMenstruationStart) + 1;
								} // else
							} // else
						} // if

						if (day.getSexualIntercourse())
						{
							flags |= FLAG_SEXUAL_INTERCOURSE;
						} // if

						if (day.getSymptoms() != null)
						{
							flags |= FLAG_SYMPTOMS;
						} // if

						if (day.getComment() != null)
						{
							flags |= FLAG_COMMENT;
						} // if

						if (userCreated)
						{
							flags |= FLAG_USER_CREATED;
						} // if

						final CalendarDayType dayType = day.getDayType();

						// The day-type icon shows while cycle values are visible. On pregnant days
						// it also shows for user-created urine or blood tests, even when the cycle
						// is hidden.
						if (dayType != null && dayType.smallIconResId != 0 && (((day.getPregnant() && (dayType == CalendarDayType.UrineTest || dayType == CalendarDayType.BloodTest)) && userCreated) || !hideCycle))
						{
							tmpIntArray.push(dayType.smallIconResId);
						} // if

						if (day.getPregnant())
						{
							tmpIntArray.push(R.drawable.ic_pregnant_small);
						} // if

						if (!hideCycle)
						{
							// fertile level 1 is shown as normal, level 2 as high
							switch (day.getFertileLevel())
							{
								case 1:
									flags |= FLAG_FERTILE_NORMAL;
									break;

								case 2:
									flags |= FLAG_FERTILE_HIGH;
									break;
							} // switch

							if (day.isMenstruationCycleStart() || (day.getBleedingType() != BleedingType.None && day.getBleedingType() != null))
							{
								// The menstruation icon is added once, even when the day type
								// already queued it.
								if (tmpIntArray.indexOf(R.drawable.ic_menstruation_small) < 0)
								{
									tmpIntArray.push(R.drawable.ic_menstruation_small);
								} // if
							} // if

							if (day.isMenstruationCycleStart())
							{
								flags |= FLAG_MENSTRUATION_START;
							} // if

							if (day.isMenstruationCycleEnd())
							{
								flags |= FLAG_MENSTRUATION_END;
							} // if
						} // if

						// Icons are taken in the order they were pushed, which is their
						// left-to-right order in the cell; any beyond two are dropped.
						iconId1 = tmpIntArray.isEmpty() == false ? tmpIntArray.shift() : 0;
						iconId2 = tmpIntArray.isEmpty() == false ? tmpIntArray.shift() : 0;

						if (aSelectedDate != -1 && aSelectedDate == day.getDate())
						{
							aSelectedCell = i;
						} // if
					} // if
					else
					{
						// A day without data clears the selection for the whole grid, even if an
						// earlier cell had matched.
						aSelectedCell = -1;
						aSelectedDate = -1;
					} // else

					dateFlags[i] = flags;
					dateIcons[i] = iconId1;
					dateIcons[iconOffset] = iconId2;
					dateCycleDays[i] = dayInCycle;

					cal.add(Calendar.DAY_OF_YEAR, 1);
				} // for
			} // if
			else
			{
				// Without profile data every cell is blank: no flags, no icons, and a cycle day of
				// -1, which onDraw never prints.
				for (int i = 0; i < dateFlags.length; ++i)
				{
					dateFlags[i] = 0;
				} // for

				for (int i = 0; i < dateIcons.length; ++i)
				{
					dateIcons[i] = 0;
				} // for

				for (int i = 0; i < dateCycleDays.length; ++i)
				{
					dateCycleDays[i] = -1;
				} // for

				aSelectedCell = -1;
				aSelectedDate = -1;
			} // else

			aDirtyProfile = false;
			aDirtySelection = false;
		} // if
	} // calculate

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		calculate();

		final int width = getWidth();
		final int rasterThickness = aRasterThickness;
		final int densityInt = (int) getResources().getDisplayMetrics().density;

		final int cols = 7;
		final int rasterThicknessSum = (cols + 1) * rasterThickness;
		// For example, a width of 1000 and a thickness of 1 give (1000 − 8) / 7 = 141 per column
		// and 1000 − 987 − 8 = 5 spare pixels.
		final int rasterWidth = (width - rasterThicknessSum) / cols;
		final int cellWidth = rasterWidth + rasterThickness;
		final int modRasterWidth = width - cols * rasterWidth - rasterThicknessSum;
		final int rasterHeight = aRasterHeight;
		final int rowHeight = aRowHeight;
		final Rect tmpRect = aTmpRect;
		final TextPaint textPaint = aTextPaint;
		final TextPaint textPaint2 = aTextPaint2;
		final int todayCell = aTodayCell;
		final int pressedCell = isPressed() ? aPressedCell : -1;
		final String[] dateStrings = aDateStrings;
		final float[] dateWidths = aDateWidths;
		final int[] dateFlags = aDateFlags;
		final int[] dateIcons = aDateIcons;
		final int[] dateCycleDays = aDateCycleDays;
		// One past the last drawn cell. For example, 5 rows with the last day in column 2 give 4 ×
		// 7 + 2 + 1 = 31.
		final int rangeEnd = (aInWeeks - 1) * cols + aOutColumn + 1;
		final SparseArray<Drawable> drawables = aDrawables;
		final Drawable sexualIcon = drawables.get(R.drawable.ic_sexual_intercourse_small);
		final Drawable symptomsIcon = drawables.get(R.drawable.ic_symptoms_small);
		final Drawable commentIcon = drawables.get(R.drawable.ic_comment_small);
		final Paint pathSelectedPaint = aPathSelectedPaint;
		final Path pathSelected = aPathSelected;
		final int inColumn = aInColumn;
		// The spare pixels of any columns skipped before the month's first day are already counted
		// in the starting x, so fewer remain for the first row.
		int modColorWidth = modRasterWidth - inColumn;
		int startX = inColumn * cellWidth + Math.min(modRasterWidth, inColumn) + densityInt;
		final int rasterPadding = 3 * densityInt;
		// Baseline of the date label, near the bottom of the cell; it moves down one row height
		// per row.
		float textY = rasterHeight - rasterPadding;
		int startY = 0;
		int flags;
		int userCreated;
		int alphaOffset;
		int textColor;
		int color1;
		int color2;
		int alpha;
		int tw;
		int[] state;

		// i2 follows i into the second half of aDateIcons, where each cell's second icon lives.
		for (int i = inColumn, i2 = i + sColumnCount * sMaxRowCount; i < rangeEnd; ++i, ++i2)
		{
			flags = dateFlags[i];
			state = EMPTY_STATE_SET;
			userCreated = flags & FLAG_USER_CREATED;
			// without user created data the fertile colors lose the highest alpha bit
			alphaOffset = userCreated != 0 ? 0 : Integer.MIN_VALUE;

			// The pressed look overrides every fertile or today colour.
			if (i == pressedCell)
			{
				textColor = 0xFFB2B2B2;
				color1 = COLOR_PRESSED;
				color2 = COLOR_PRESSED;
			} // if
			else if ((flags & FLAG_FERTILE_MASK) != 0)
			{
				if ((flags & FLAG_FERTILE_MASK) == FLAG_FERTILE_LOW)
				{
					// For example, 0xFFE4BCC7 minus Integer.MIN_VALUE wraps to 0x7FE4BCC7, the
					// same colour at about half opacity.
					color2 = COLOR_FERTILE_LOW - alphaOffset;
					color1 = color2;
				} // if
				else if ((flags & FLAG_FERTILE_MASK) == FLAG_FERTILE_NORMAL)
				{
					color2 = COLOR_FERTILE_NORMAL - alphaOffset;

					// Today's cell without user data gets a lighter inner fill; its border is
					// replaced by the today colour further down.
					if (userCreated == 0 && i == todayCell)
					{
						color1 = 0xFFEEC4CB;
					} // if
					else
					{
						color1 = color2;
					} // else
				} // else if
				else
				{
					color2 = COLOR_FERTILE_HIGH - alphaOffset;

					if (userCreated == 0 && i == todayCell)
					{
						color1 = 0xFFEEB0BC;
					} // if
					else
					{
						color1 = color2;
					} // else
				} // else

				// Icons on fertile cells are drawn in the selected state, and their alpha stays at
				// 255.
				state = SELECTED_STATE_SET;

				if (i != todayCell)
				{
					textColor = 0xFFFFFFFF;
				} // if
				else
				{
					textColor = 0xFF000000;
					color2 = COLOR_RASTER_TODAY;
				} // else
			} // else if
			else if (i != todayCell)
			{
				textColor = 0xFFB2B2B2;
				color1 = 0xFFFFFFFF;
				color2 = 0xFFDBD2C9;
			} // else if
			else
			{
				textColor = 0xFF000000;
				color1 = 0xFFFFFFFF;
				color2 = COLOR_RASTER_TODAY;
			} // else

			// Icons are fully opaque on fertile cells or user-created days and half transparent
			// otherwise; the pregnant icon is always drawn at 255.
			alpha = state != SELECTED_STATE_SET && userCreated == 0 ? 128 : 255;

			if ((color1 & 0xFF000000) != 0)
			{
				// The outer box is clipped in by one density step on each side and filled with
				// color2. When color1 differs, a box one more step inside is filled with it,
				// leaving a border of color2.
				tmpRect.left = startX + densityInt;
				tmpRect.top = startY;
				tmpRect.right = startX + rasterWidth - densityInt;
				tmpRect.bottom = tmpRect.top + rasterHeight;

				canvas.save();
				canvas.clipRect(tmpRect);
				canvas.drawColor(color2);

				if (color1 != color2)
				{
					tmpRect.inset(densityInt, densityInt);
					canvas.clipRect(tmpRect);
					canvas.drawColor(color1);
				} // if

				canvas.restore();
			} // if

			pathSelected.reset();

			// Today already has its own border, so the red outline is drawn only when the selected
			// cell is another day.
			if (i == aSelectedCell && aSelectedCell != todayCell)
			{
				final float x1 = startX + densityInt + densityInt;
				final float y1 = startY + densityInt;
				final float x2 = startX + rasterWidth - densityInt - densityInt;
				final float y2 = startY + rasterHeight - densityInt;
				pathSelected.moveTo(x1, y1);
				pathSelected.lineTo(x2, y1);
				pathSelected.lineTo(x2, y2);
				pathSelected.lineTo(x1, y2);
				pathSelected.close();
			} // if

			textPaint.setColor(textColor);
			final int endX = startX + rasterWidth;
			// Right-aligned with the width cached in calculate, so no text is measured while
			// drawing.
			canvas.drawText(dateStrings[i], endX - rasterPadding - dateWidths[i], textY, textPaint);

			// Only positive cycle days are printed, top left; -1 marks cells without a value.
			if (dateCycleDays[i] > 0)
			{
				textPaint2.setColor(textColor);
				canvas.drawText(String.valueOf(dateCycleDays[i]), startX + rasterPadding, startY + rasterPadding + aText2Height, textPaint2);
			} // if

			if ((flags & FLAG_SEXUAL_INTERCOURSE) != 0)
			{
				canvas.save();
				canvas.translate(endX - sexualIcon.getIntrinsicWidth() - rasterPadding, 2 * densityInt + startY);
				sexualIcon.setState(state);
				sexualIcon.draw(canvas);
				canvas.restore();
			} // if

			if ((flags & FLAG_SYMPTOMS) != 0)
			{
				canvas.save();
				canvas.translate(startX + rasterPadding, startY + rasterHeight - symptomsIcon.getIntrinsicHeight() - 2 * densityInt);
				symptomsIcon.setState(state);
				symptomsIcon.draw(canvas);
				canvas.restore();
			} // if

			if ((flags & FLAG_COMMENT) != 0)
			{
				canvas.save();
				canvas.translate(startX + cellWidth / 2 - commentIcon.getIntrinsicWidth() / 2 - 6 * densityInt, startY + rasterHeight - symptomsIcon.getIntrinsicHeight() - 2 * densityInt);
				commentIcon.setState(state);
				commentIcon.draw(canvas);
				canvas.restore();
			} // if

			if (dateIcons[i] != 0)
			{
				if (dateIcons[i2] != 0)
				{
					final Drawable d1 = drawables.get(dateIcons[i]);
					d1.setState(state);
					final Drawable d2 = drawables.get(dateIcons[i2]);
					d2.setState(state);
					// Centres the two icons as a pair with a one-density gap. For example, a width
					// of 141, icons 36 px wide and density 3 give a left margin of (141 − 75) / 2
					// = 33.
					tw = (rasterWidth - (d1.getIntrinsicWidth() + densityInt + d2.getIntrinsicWidth())) / 2;

					canvas.save();
					final int iconX = startX + tw;
					final float iconY = startY + 12 * densityInt;
					canvas.translate(iconX, iconY);
					d1.setAlpha(dateIcons[i] == R.drawable.ic_pregnant_small ? 255 : alpha);
					d1.draw(canvas);
					canvas.restore();

					canvas.save();
					canvas.translate(iconX + d1.getIntrinsicWidth() + densityInt, iconY);
					d2.setAlpha(dateIcons[i2] == R.drawable.ic_pregnant_small ? 255 : alpha);
					d2.draw(canvas);
					canvas.restore();
				} // if
				else
				{
					final Drawable d1 = drawables.get(dateIcons[i]);
					d1.setState(state);
					canvas.save();
					canvas.translate(startX + (rasterWidth - d1.getIntrinsicWidth()) / 2, 12 * densityInt + startY);
					d1.setAlpha(dateIcons[i] == R.drawable.ic_pregnant_small ? 255 : alpha);
					d1.draw(canvas);
					canvas.restore();
				} // else
			} // if

			if (pathSelected.isEmpty() == false)
			{
				canvas.drawPath(pathSelected, pathSelectedPaint);
			} // if

			// next cell, start a new row after the last column
			if ((i + 1) % cols == 0)
			{
				textY += rowHeight;
				startY += rowHeight;
				// A new row starts at one raster line from the left edge with all spare pixels
				// available again.
				startX = rasterThickness;
				modColorWidth = modRasterWidth;
			} // if
			else
			{
				// Each column gets one extra pixel while spare pixels remain, matching the 0..6
				// split of the leftover width.
				startX += cellWidth + (modColorWidth > 0 ? 1 : 0);
				--modColorWidth;
			} // else
		} // for
	} // onDraw

	@Override
	public void setOnItemClickedListener(final OnItemClickedListener onItemClickedListener)
	{
		aOnItemClickedListener = onItemClickedListener;
	} // setOnItemClickedListener

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			int rowsMeasuredHigh = aRowHeight;
			int rowsMeasuredLow = aRasterHeight;
			int rowsWidth = rowsMeasuredHigh - rowsMeasuredLow;
			// Row borders fall halfway through the gap between rows. For example, 5 rows, a 40 px
			// cell and a 12 px gap give a height of 248, a padding of 46 and a count of 5;
			// scanning up from y = 202 in 52 px steps puts the borders at 202, 150, 98 and 46.
			int rowsPadding = rowsWidth / 2 + rowsMeasuredLow;
			int rowWidth = rowsMeasuredLow + rowsWidth;
			int rowHeight = getHeight();
			int rowsCount = (rowHeight - rowsPadding * 2) / rowWidth + 2;
			int row = 0;
			int rowBottom = rowHeight - rowsPadding;

			if (event.getY() >= rowBottom)
			{
				row = rowsCount - 1;
			} // if
			else
			{
				int b = 1;

				while (true)
				{
					rowBottom -= rowWidth;

					if (rowBottom <= 0)
					{
						break;
					} // if

					++b;

					if (event.getY() >= rowBottom)
					{
						row = rowsCount - b;
						break;
					} // if
				} // while
			} // else

			int x = (int) event.getX();
			int w = getWidth();
			// Columns are hit-tested with an even split of the width; an x in the leftover pixels
			// past 7 × cw is clamped into the last column.
			int cw = w / 7;
			int col = x / cw;

			if (col >= 7)
			{
				col -= 1;
			} // if

			// Same indexing as the per-cell arrays, since row 0, column 0 is the grid start at
			// aInTime.
			int cell = row * 7 + col;

			aPressedCell = cell;
		} // if

		return super.onTouchEvent(event);
	}

	/**
	 * Returns the Monday where the grid starts, not the date that was passed to setDate.
	 */
	public long getDate()
	{
		return aInTime;
	} // getDate

	/**
	 * Moves to midnight on the first of the month, then back to the Monday on or before it. In
	 * Calendar, Sunday is 1 and Monday is 2, so a Sunday goes back 6 days and a Thursday (5) goes
	 * back 3. The other fields are recomputed only when that Monday changes.
	 */
	public void setDate(final long date)
	{
		final Calendar cal = sCalendar;
		cal.setTimeInMillis(date);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.clear(Calendar.MINUTE);
		cal.clear(Calendar.SECOND);
		cal.clear(Calendar.MILLISECOND);

		if (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
		{
			if (cal.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY)
			{
				cal.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK) - 7);
			} // if
			else
			{
				cal.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - cal.get(Calendar.DAY_OF_WEEK));
			} // else
		} // if

		final long time = cal.getTimeInMillis();

		if (time != aInTime)
		{
			aInTime = time;

			final int inWeek = cal.get(Calendar.WEEK_OF_YEAR);
			final int inDay = cal.get(Calendar.DAY_OF_WEEK);

			cal.setTimeInMillis(date);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			final int rowDay = cal.get(Calendar.DAY_OF_WEEK);
			// inDay is Monday here, so the first day's column is its weekday minus Monday, with
			// Sunday at 1 + 7 − 2 = 6.
			aInColumn = rowDay < inDay ? rowDay + 7 - inDay : rowDay - inDay;
			// Adding one month and subtracting one day lands on the month's last day.
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DAY_OF_YEAR, -1);
			final int outDay = cal.get(Calendar.DAY_OF_WEEK);
			aOutColumn = outDay < inDay ? outDay + 7 - inDay : outDay - inDay;
			int inWeeks;
			final int outWeek = cal.get(Calendar.WEEK_OF_YEAR);

			// When the week numbers wrap at a year boundary, the weeks are counted by stepping
			// back from the last day until the starting week number comes round again. Otherwise
			// the row count is the difference plus one; for example, a 31-day month starting on a
			// Thursday spans 5 rows.
			if (outWeek < inWeek)
			{
				inWeeks = 1;

				while (cal.get(Calendar.WEEK_OF_YEAR) != inWeek)
				{
					++inWeeks;
					cal.add(Calendar.WEEK_OF_YEAR, -1);
				} // while
			} // if
			else
			{
				inWeeks = (outWeek - inWeek) + 1;
			} // else

			// The measured height depends on the row count, so a new layout is requested only when
			// it changes.
			if (aInWeeks != inWeeks)
			{
				aInWeeks = inWeeks;
				requestLayout();
			} // if

			aDirtyDate = true;
			invalidate();

			if (aOnDateChangedListener != null)
			{
				aOnDateChangedListener.onDateChanged(time);
			} // if
		} // if
	} // setDate

	public void setOnDateChangedListener(OnDateChangedListener listener)
	{
		aOnDateChangedListener = listener;
	} // setOnDateChangedListener

	/**
	 * Receives the new grid-start Monday in milliseconds from setDate, only when that Monday
	 * changes.
	 */
	public interface OnDateChangedListener
	{
		void onDateChanged(long date);
	} // OnDateChangedListener

} // CalendarView6
