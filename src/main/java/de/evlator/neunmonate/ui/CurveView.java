/*
 * Draws a horizontally scrollable day-by-day chart from the profile's calendar: a temperature
 * curve with dashed cover lines, possible-ovulation highlights, dates, and rows of cycle days,
 * bleeding, mucus and symptom markers. On every frame onDraw rebuilds all derived state from
 * Profile data, starting at aTime, the day in the first column. It also inserts an empty separator
 * column before each cycle start and each pregnancy day; their indices are kept in aCycleStarts.
 * Horizontal drags and flings move aOffset, and computeScroll folds whole days of it into aTime.
 * Vertical drags scroll the enclosing ScrollView. A tap is mapped back to a day and reported to
 * the OnItemClickedListener. While attached, data changes in the profile trigger a redraw.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import androidx.collection.SparseArrayCompat;
import androidx.core.view.ViewCompat;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.model.BleedingType;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.CervicalMucusType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.IScroller;
import de.evlator.ui.ScrollerCompat;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntSet;
import de.evlator.util.Log;

import java.util.Calendar;
import java.util.Locale;

/**
 * Vertical layout from the bottom: eleven legend rows of aRasterHeight1B each, then the date strip
 * of aDateHeight, then temperature rows up to the top. Horizontally, a fixed legend column of
 * aLegendWidth is followed by day columns of aRasterWidth1B, shifted by aOffset.
 */
public class CurveView extends View {
    public CurveView(Context context) {
        this(context, null);
    }

    public CurveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends in initialize, which reads the styled attributes and prepares the
     * paints, drawables and scroller.
     */
    public CurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize(context, attrs, defStyleAttr, 0);
    }

    public CurveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Scratch rectangle that each text measurement overwrites just before the text is drawn.
     */
    private Rect aRect = new Rect();
    private TextPaint aTextPaint;
    /**
     * Shared scratch calendar that onDraw, the click listener, computeScroll and setSelection each
     * reposition before use, so no caller may rely on its previous value.
     */
    private Calendar aCalendar = Calendar.getInstance();
    private Drawable aDrawableSexualIntercourse;
    private Drawable aDrawableMedications;
    private Drawable aDrawableMittelschmerz;
    private Drawable aDrawableLHTest;
    private Drawable aDrawablePregnant;
    private Drawable aDrawableSymptoms;
    private Drawable aDrawableComment;
    /**
     * Day-type icons keyed by their resource id, loaded and centered the first time a day type
     * with that icon is drawn.
     */
    private SparseArray<Drawable> aDrawableTypes = new SparseArray<>();
    /**
     * Pixel shift of the day grid against aTime; positive while dragging right, and computeScroll
     * pulls it back to zero or a little below by moving aTime.
     */
    private int aOffset;
    private int aLegendColor;
    private int aRasterColor;
    private int aRasterWidth;
    private int aRasterHeight;
    private int aRasterThickness;
    /**
     * Column pitch: a cell plus one grid line, so column n starts at aRasterThickness + n *
     * aRasterWidth1B.
     */
    private int aRasterWidth1B;
    private int aRasterHeight1B;
    private int aDateHeight;
    private int aLegendWidth;
    private int aCycleColor;
    private int aCycleSelColor;
    private int aLegendSelColor;
    /**
     * Selected day as a CalendarDay date value; 0 means no selection.
     */
    private int aSelDate;
    /**
     * Supplies the fling and programmatic scroll deltas that computeScroll adds to aOffset.
     */
    private IScroller aScroller;
    private boolean aTouchDrag;
    /**
     * Set once a drag has been classified as vertical; the rest of that gesture scrolls
     * aScrollContainer instead of the chart.
     */
    private boolean aTouchDragY;
    private int aTouchDragSlop;
    private int aVelocityMax;
    private VelocityTracker aVelocityTracker;
    /**
     * Nearest ScrollView ancestor found on attach; stays null when there is none, and vertical
     * drags then move nothing.
     */
    private ScrollView aScrollContainer;

    /**
     * Row labels from the top legend row down; index i is drawn at height - aRasterHeight1B *
     * (length - i), and the day loop in onDraw draws its data in the same row order.
     */
    private static final String [] LEGEND_STRINGS = new String [] {
            "ZT",       // cycle day - "Zyklustag"
            null,       // day type
            "BL",       // bleeding type - "Blutung"
            "ZS",       // cervical mucus type - "Zervixschleim"
            "GV",       // sexual intercourse - "Geschlechtsverkehr"
            "ME",       // medications - "Medikamente"
            "MS",       // mittelschmerz - "Mittelschmerz"
            "LH",       // LH-Test
            "SW",       // pregnant - "Schwanger"
            "SY",       // symptoms - "Symptome"
            "KO",       // comment - "Kommentar"
    };
    /**
     * Label colors parallel to LEGEND_STRINGS; the entry for the unlabeled day-type row is never
     * read.
     */
    private static final int [] LEGEND_COLORS = new int [] {
            0xff97918b, 0, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b, 0xff97918b
    };

    /**
     * Column fill colors. NORMAL marks possible ovulations and the selected day; HIGH marks
     * fertility levels above 1 in the day-type row.
     */
    private static final int COLOR_FERTILE_LOW = 0xffe4bcc7;
    private static final int COLOR_FERTILE_NORMAL = 0xffe495aa;
    private static final int COLOR_FERTILE_HIGH = 0xffe46d8d;

    private PathEffect aCoverLinePathEffect;
    private Profile.ProfileData aProfileData = Profile.getInstance();
    /**
     * Temperature points of the current frame, keyed by day index from aTime (negative for the day
     * before the view), with values packed from the CURVE_* bits and a rounded temperature.
     */
    private SparseIntArray aCurveData = new SparseIntArray();
    /**
     * Cover line breakpoints keyed by day index. A nonzero value starts a dashed line at that
     * temperature and a zero value ends the previous line. The map is emptied after each frame's
     * lines are drawn.
     */
    private SparseIntArray aCoverLineData = new SparseIntArray();
    /**
     * Per cycle-start date, whether that cycle gets a cover line; pregnancy dates are also entered
     * as false so they are not processed twice.
     */
    private SparseArrayCompat<Boolean> aCoverLineDrawing = new SparseArrayCompat<>();
    /**
     * Dates whose possible-ovulation highlight is suppressed; only the presence of a key is
     * checked, never its value.
     */
    private SparseArrayCompat<Boolean> aOvulationHighlightDrawing = new SparseArrayCompat<>();
    /**
     * Day indices from aTime before which a separator column is drawn; countLessOrEqual and
     * indexOfLessOrEqual turn a day index into a column shift.
     */
    private IntSet aCycleStarts = new IntSet();
    private Paint aCurvePaint;
    private float aCurveSize;
    /**
     * Profile changes only schedule a redraw, because onDraw recomputes everything from the
     * profile.
     */
    private DataSetObserver aObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            ViewCompat.postInvalidateOnAnimation(CurveView.this);
        }
    };

    /**
     * Density-based defaults come first, so that attributes only override them. The grid pitch,
     * minimum height, icon bounds and dash pattern are then derived from the final sizes. The
     * click listener is installed last.
     */
    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        final Resources res = context.getResources();
        final float density = res.getDisplayMetrics().density;

        // At density 2 a cell is 20 by 20 px and a line is 1 px, giving a 21 px pitch.
        aRasterWidth        = (int) ( 10 * density);
        aRasterHeight       = (int) ( 10 * density);
        aRasterThickness    = (int) ( 0.5f * density);
        // At density 1 the half-pixel line would truncate to 0, so it is raised to 1.
        aRasterThickness = Math.max(1, aRasterThickness);
        aLegendWidth        = (int) ( 16 * density);
        aDateHeight         = (int) ( 50 * density);

        aTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        aTextPaint.setColor(0xff97918b);
        aTextPaint.setTextSize(8 * density);
        aCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        aCurvePaint.setStrokeWidth(2 * density);
        aCurveSize = 3 * density;

        final int fontResource;
        {
            // Only the attributes actually present are visited, so absent ones keep the density
            // defaults.
            final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CurveView, defStyleAttr, defStyleRes);
            final int n = a.getIndexCount();
            int fontResourceReal = -1;
            for (int i = 0; i < n; i++) {
                final int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.CurveView_itemWidth:
                        aRasterWidth        = a.getDimensionPixelSize(attr, aRasterWidth);
                        break;
                    case R.styleable.CurveView_itemHeight:
                        aRasterHeight       = a.getDimensionPixelSize(attr, aRasterHeight);
                        break;
                    case R.styleable.CurveView_itemLineThickness:
                        // The clamp to at least one pixel applies only to the fallback; a value
                        // given in the attribute is used as it is.
                        aRasterThickness    = a.getDimensionPixelSize(attr, aRasterThickness = Math.max(1, aRasterThickness));
                        break;
                    case R.styleable.CurveView_dateHeight:
                        aDateHeight         = a.getDimensionPixelSize(attr, aDateHeight);
                        break;
                    case R.styleable.CurveView_legendWidth:
                        aLegendWidth        = a.getDimensionPixelSize(attr, aLegendWidth);
                        break;
                    case R.styleable.CurveView_android_textSize:
                        aTextPaint.setTextSize(a.getDimension(attr, 8 * density));
                        break;
                    case R.styleable.CurveView_android_fontFamily:
                        // Read as an integer and resolved through TypefaceCache after the array is
                        // recycled; -1 keeps the default typeface.
                        fontResourceReal = a.getInt(attr, -1);
                        break;
                    default:
                        break;
                }
            }
            a.recycle();
            fontResource = fontResourceReal;
        }

        if (fontResource != -1) {
            aTextPaint.setTypeface(TypefaceCache.getTypeface(context, fontResource));
        }

        // Derived after the attribute loop so that overridden cell sizes and line thickness are
        // included.
        aRasterWidth1B      = aRasterWidth + aRasterThickness;
        aRasterHeight1B     = aRasterHeight + aRasterThickness;
        aLegendColor        = 0xfff0e3e5;
        aLegendSelColor     = 0xffdad2c8;
        aRasterColor        = 0xfff8f2eb;
        aCycleColor         = 0xfff0e8df;
        aCycleSelColor      = 0xfff0e8df;

        // Eleven legend rows plus 17 temperature rows, the date strip, and two extra line
        // thicknesses.
        setMinimumHeight(aRasterHeight1B * (LEGEND_STRINGS.length + 17) + aDateHeight + aRasterThickness * 2);

        aDrawableSexualIntercourse = res.getDrawable(R.drawable.ic_curve_sexual_intercourse);
        {
            // Bounds center the icon inside one cell; callers translate the canvas to the cell's
            // top-left corner before drawing. An icon larger than the cell gets negative offsets
            // and overhangs evenly on both sides.
            final int l = (aRasterWidth - aDrawableSexualIntercourse.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableSexualIntercourse.getIntrinsicHeight()) / 2;
            aDrawableSexualIntercourse.setBounds(l, t, l + aDrawableSexualIntercourse.getIntrinsicWidth(), t + aDrawableSexualIntercourse.getIntrinsicHeight());
        }

        aDrawableMedications = res.getDrawable(R.drawable.ic_curve_medications);
        {
            final int l = (aRasterWidth - aDrawableMedications.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableMedications.getIntrinsicHeight()) / 2;
            aDrawableMedications.setBounds(l, t, l + aDrawableMedications.getIntrinsicWidth(), t + aDrawableMedications.getIntrinsicHeight());
        }

        aDrawableMittelschmerz = res.getDrawable(R.drawable.ic_curve_mittelschmerz);
        {
            final int l = (aRasterWidth - aDrawableMittelschmerz.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableMittelschmerz.getIntrinsicHeight()) / 2;
            aDrawableMittelschmerz.setBounds(l, t, l + aDrawableMittelschmerz.getIntrinsicWidth(), t + aDrawableMittelschmerz.getIntrinsicHeight());
        }

        aDrawableLHTest = res.getDrawable(R.drawable.ic_curve_lh_test);
        {
            final int l = (aRasterWidth - aDrawableLHTest.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableLHTest.getIntrinsicHeight()) / 2;
            aDrawableLHTest.setBounds(l, t, l + aDrawableLHTest.getIntrinsicWidth(), t + aDrawableLHTest.getIntrinsicHeight());
        }

        aDrawablePregnant = res.getDrawable(R.drawable.ic_curve_pregnant);
        {
            final int l = (aRasterWidth - aDrawablePregnant.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawablePregnant.getIntrinsicHeight()) / 2;
            aDrawablePregnant.setBounds(l, t, l + aDrawablePregnant.getIntrinsicWidth(), t + aDrawablePregnant.getIntrinsicHeight());
        }

        aDrawableSymptoms = res.getDrawable(R.drawable.ic_curve_symptoms);
        {
            final int l = (aRasterWidth - aDrawableSymptoms.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableSymptoms.getIntrinsicHeight()) / 2;
            aDrawableSymptoms.setBounds(l, t, l + aDrawableSymptoms.getIntrinsicWidth(), t + aDrawableSymptoms.getIntrinsicHeight());
        }

        aDrawableComment = res.getDrawable(R.drawable.ic_curve_comment);
        {
            final int l = (aRasterWidth - aDrawableComment.getIntrinsicWidth()) / 2;
            final int t = (aRasterHeight - aDrawableComment.getIntrinsicHeight()) / 2;
            aDrawableComment.setBounds(l, t, l + aDrawableComment.getIntrinsicWidth(), t + aDrawableComment.getIntrinsicHeight());
        }

        // Dash and gap are each twice the stroke width, for example 8 px on and 8 px off at
        // density 2.
        aCoverLinePathEffect = new DashPathEffect(new float[] { aCurvePaint.getStrokeWidth() * 2, aCurvePaint.getStrokeWidth() * 2 }, 0);
        // Created once and reused for flings and for the selection scroll in setSelection.
        aScroller = ScrollerCompat.createScroller(context, false);

        {
            final ViewConfiguration configuration = ViewConfiguration.get(context);
            aTouchDragSlop      = configuration.getScaledTouchSlop();
            aVelocityMax        = configuration.getScaledMaximumFlingVelocity();
        }

        // A tap in the legend column is ignored. Otherwise the x position from ACTION_DOWN is
        // turned back into a day and passed to the listener.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((aOnItemCLickedListener != null) && (aTouchPoint.x >= aLegendWidth)) {
                    // Undoes the translation used in onDraw, so level is measured from the first
                    // day column.
                    int level = (int) (aTouchPoint.x - aOffset - aLegendWidth);

                    long time = aTime;
                    // A tap before the first frame seeds aTime with the current time, because
                    // onDraw has not yet chosen the first day.
                    if (time == -1) {
                        time = aTime = System.currentTimeMillis();
                    }
                    // The tapped column less the separator columns drawn at or before its day.
                    final int column = level / aRasterWidth1B;
                    // With a 21 px pitch and a separator before day 3, column 4 maps to day 3 (4 +
                    // 1 separator > 4 steps back once). Column 3, the separator itself, maps to
                    // day 2.
                    int pos = column;
                    while (pos > 0 && pos + aCycleStarts.countLessOrEqual(pos) > column) pos--;

                    aCalendar.setTimeInMillis(time);
                    aCalendar.add(Calendar.DAY_OF_YEAR, pos);

                    // The listener receives the parent cast to ViewGroup, so this view has to sit
                    // directly inside a ViewGroup.
                    aOnItemCLickedListener.onItemClicked((ViewGroup) getParent(), CurveView.this, aProfileData.getCalendarDay(aCalendar));
                }
            }
        });
    }

    /**
     * Receives tapped days; null disables tap handling.
     */
    private OnItemClickedListener aOnItemCLickedListener;

    public void setOnItemClickedListener(OnItemClickedListener aOnItemCLickedListener) {
        this.aOnItemCLickedListener = aOnItemCLickedListener;
    }

    /**
     * The ScrollView is looked up on attach, because the parent chain is only complete once the
     * view is in a hierarchy.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        {
            ViewParent parent = getParent();
            // Stops at the first ScrollView or at the root, whose parent is not a View.
            while (parent instanceof View) {
                if (parent instanceof ScrollView) {
                    aScrollContainer = (ScrollView) parent;
                    break;
                }
                parent = parent.getParent();
            }
        }

        // Paired with the unregister in onDetachedFromWindow, so a detached view does not keep
        // receiving change callbacks.
        aProfileData.registerDataSetObserver(aObserver);
    }

    @Override
    protected void onDetachedFromWindow() {
        aProfileData.unregisterDataSetObserver(aObserver);
        super.onDetachedFromWindow();
    }

    /**
     * The width follows the default rules. The height is the minimum height unless the parent
     * forces an exact size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int mode = MeasureSpec.getMode(heightMeasureSpec);
        switch (mode) {
            case MeasureSpec.UNSPECIFIED:
                setMeasuredDimension(
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                        getSuggestedMinimumHeight());
                break;
            // Uses whichever is smaller, the minimum height or the space offered.
            case MeasureSpec.AT_MOST:
                setMeasuredDimension(
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                        Math.min(getSuggestedMinimumHeight(), MeasureSpec.getSize(heightMeasureSpec)));
                break;
            case MeasureSpec.EXACTLY:
                setMeasuredDimension(
                        getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                        getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
                break;
        }
    }

    /**
     * Reused for each cover line segment so that drawing allocates no paths.
     */
    private Path aCoverLinePath = new Path();
    /**
     * Position of the last ACTION_DOWN, then of the last drag step. Drags subtract it to get
     * per-event deltas, and the click listener reads it.
     */
    private PointF aTouchPoint = new PointF();
    /**
     * Time in milliseconds of the day shown in the first column; -1 until the first frame places
     * today at the right edge.
     */
    private long aTime = -1;
    /**
     * Rebuilds aCycleStarts, the cover line and highlight maps, and the curve points from the
     * profile in several passes over the visible days. Each pass repositions the shared calendar
     * first, and the drawing order layers backgrounds, highlights, grid, texts, lines, points and
     * finally separators.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final Rect rect = aRect;
        final int width = getWidth();
        final int height = getHeight();
        final Paint paint = aCurvePaint;
        final TextPaint textPaint = aTextPaint;
        final Calendar calendar = aCalendar;
        final String [] legendStrings = LEGEND_STRINGS;
        final int [] legendColors = LEGEND_COLORS;
        final SparseIntArray curveData = aCurveData;
        final SparseIntArray coverLineData = aCoverLineData;
        final SparseArrayCompat<Boolean> coverLineDrawing = aCoverLineDrawing;
        final SparseArrayCompat<Boolean> ovulationHighlightDrawing = aOvulationHighlightDrawing;
        final Profile.ProfileData profileData = aProfileData;
        final IntSet cycleStarts = aCycleStarts;

        // Points are rebuilt every frame; the legend data pass refills the map.
        curveData.clear();

        final long now = System.currentTimeMillis();
        final int dateSelect = aSelDate;
        long time = aTime;

        // First frame: the leftmost day is chosen so that today ends up in the last visible column
        // even after separator columns are inserted.
        if (time == -1) {
            calendar.setTimeInMillis(now);
            // Number of whole columns right of the legend; at 21 px pitch, 16 px legend and 1 px
            // lines, a 647 px width gives (647 - 17) / 21 = 30.
            final int maxSize = (width - (aLegendWidth + aRasterThickness)) / aRasterWidth1B;
            calendar.add(Calendar.DAY_OF_YEAR, -(maxSize - 1));

            // count the separator columns, so that today stays the last visible day
            int cycleStartCount = 0;
            CalendarDay lastPregnancyDayData = null;
            // Applies the same separator rule as the pass that fills aCycleStarts, starting
            // maxSize - 1 days before now.
            for (int x = aRasterThickness, p = 0; x <= width; x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1), p++) {
                final CalendarDay dayData = profileData.getCalendarDay(calendar);

                // Seeds the pregnancy state from history before the first day, unless a
                // user-created menstruation start lies after that pregnancy.
                if (p == 0) {
                    final CalendarDay day = profileData.getLastPregnancy(dayData);
                    if (day != null) {
                        final CalendarDay menstruationStartUser = profileData.getLastMenstruationStartUserCreated(dayData);
                        if ((menstruationStartUser != null) && (menstruationStartUser.getDate() > day.getDate())) {
                            lastPregnancyDayData = null;
                        } else {
                            lastPregnancyDayData = day;
                        }
                    }
                }

                if (dayData.isMenstruationCycleStart() && dayData.isUserCreatedData()) {
                    // on user created start, we can clear the last pregnant start required marker
                    lastPregnancyDayData = null;
                }
                if (dayData.getPregnant()) lastPregnancyDayData = dayData;

                // A separator goes before every pregnant day and before each cycle start that is
                // user created or not preceded by a still-active pregnancy.
                if (dayData.getPregnant() || (dayData.isMenstruationCycleStart() && (dayData.isUserCreatedData() || (lastPregnancyDayData == null)))) {
                    cycleStartCount++;
                }
            }

            calendar.setTimeInMillis(now);
            // With 30 columns and 2 separators the first day becomes 27 days before today, so 28
            // days plus 2 separators fill exactly 30 columns.
            calendar.add(Calendar.DAY_OF_YEAR, -(maxSize - cycleStartCount - 1));

            aTime = time = calendar.getTimeInMillis();
        } else {
            calendar.setTimeInMillis(time);
        }

        // Index 0 is the day at aTime; indices are day counts, not columns.
        cycleStarts.clear();
        {
            CalendarDay lastPregnancyDayData = null;
            for (int date = 0, x = aRasterThickness; x <= width; date += 1, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {
                final CalendarDay dayData = profileData.getCalendarDay(calendar);

                if (date == 0) {
                    final CalendarDay day = profileData.getLastPregnancy(dayData);
                    if (day != null) {
                        final CalendarDay menstruationStartUser = profileData.getLastMenstruationStartUserCreated(dayData);
                        if ((menstruationStartUser != null) && (menstruationStartUser.getDate() > day.getDate()))
                            lastPregnancyDayData = null;
                        else
                            lastPregnancyDayData = day;
                    }
                }

                if (dayData.isMenstruationCycleStart() && dayData.isUserCreatedData()) {
                    // on user created start, we can clear the last pregnant start required marker
                    lastPregnancyDayData = null;
                }
                if (dayData.getPregnant()) lastPregnancyDayData = dayData;

                if (dayData.getPregnant() || (dayData.isMenstruationCycleStart() && (dayData.isUserCreatedData() || (lastPregnancyDayData == null)))) {
                    // a separator column is drawn before this day
                    cycleStarts.add(date);
                }
            }
        }

        // background
        canvas.save();
        // White behind the temperature area, the date strip and the top legend row, right of the
        // legend column; the ten legend rows below get the legend color.
        canvas.clipRect(aLegendWidth + aRasterThickness, 0, width, height - aRasterHeight1B * (legendStrings.length - 1));
        canvas.drawColor(0xffffffff);
        canvas.restore();
        canvas.save();
        canvas.clipRect(aLegendWidth + aRasterThickness, height - aRasterHeight1B * (legendStrings.length - 1), width, height - aRasterThickness);
        canvas.drawColor(aLegendColor);
        canvas.restore();
        canvas.save();
        // Top of the first legend row, which holds the cycle day numbers; it is tinted separately.
        final int selectTop = height - (aRasterHeight1B * legendStrings.length);
        canvas.clipRect(aLegendWidth + aRasterThickness, selectTop, width, selectTop + aRasterHeight);
        canvas.drawColor(aCycleColor);
        canvas.restore();

        // legend
        for (int i = 0; i < legendStrings.length; i++) {
            // The day-type row has no label, because its cells carry icons.
            final String string = legendStrings[i];
            if (string == null) continue;

            textPaint.getTextBounds(string, 0, string.length(), rect);
            textPaint.setColor(legendColors[i]);
            // Subtracting rect.top places the text baseline so that the glyphs are vertically
            // centered in their row, and -rect.left puts the first pixel at x 0.
            canvas.drawText(string, -rect.left, height - aRasterHeight1B * (legendStrings.length - i) + (aRasterHeight - rect.height()) / 2 - rect.top, textPaint);
        }

        // temperature
        textPaint.setColor(0xffd9b58b);
        // Labels start just above the date strip at 35.0 and rise one row per 0.2 degrees (i in
        // tenths) until the top of the view.
        for (int y = height - aRasterHeight1B * (legendStrings.length + 1) - aDateHeight - aRasterThickness * 2, i = 350; y > 0; y -= aRasterHeight1B, i += 2) {
            // Locale.GERMAN is applied to the format, and each label is split into i / 10 and i %
            // 10.
            final String string = String.format(Locale.GERMAN, "%d.%d", i / 10, i % 10);
            textPaint.getTextBounds(string, 0, string.length(), rect);
            canvas.drawText(string, -rect.left, y - rect.height() / 2 - rect.top, textPaint);
        }

        // curve
        canvas.save();
        // Everything up to the final restore is drawn in grid coordinates: x 0 is the start of the
        // first day column plus aOffset.
        canvas.clipRect(aLegendWidth, 0, width, height);
        canvas.translate(aLegendWidth + aOffset, 0);

        // Right edge of the view in grid coordinates; with a negative aOffset it is larger than
        // the visible width by that amount.
        final int right = width - (aLegendWidth + aOffset);
        {
            // Starts one day before aTime, at x = -aRasterWidth, so that the day at aTime falls on
            // x = aRasterThickness like in the other passes.
            calendar.setTimeInMillis(time);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            final Calendar today = Calendar.getInstance();
            today.setTimeInMillis(time);

            // which cycles get a cover line
            coverLineDrawing.clear();
            {
                // Carries the cover line decision of the current cycle, the pregnancy in effect,
                // and the start of the cycle seen on the previous day.
                boolean coverLineDataSet = false;
                boolean cycleStartFound = false;
                CalendarDay pregnancyDay = null;
                CalendarDay startDay = null;
                // The loop runs one column past the right edge so that a cycle beginning just off
                // screen is still classified.
                for (int date = 0, x = -aRasterWidth; x <= right + aRasterWidth1B; date++, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {

                    if (cycleStarts.has(date) && ((x += aRasterWidth1B) > right + aRasterWidth1B))
                        break;
                    final CalendarDay dayData = profileData.getCalendarDay(calendar);

                    final CalendarDay cycleStartDay;
                    // The first day takes its cycle start and pregnancy from history before the
                    // view; a later user-created menstruation start cancels that pregnancy.
                    if (date == 0) {
                        cycleStartDay = profileData.getLastMenstruationStart(dayData);
                        pregnancyDay = profileData.getLastPregnancy(dayData);
                        if (pregnancyDay != null) {
                            final CalendarDay day = profileData.getLastMenstruationStartUserCreated(dayData);
                            if ((day != null) && (day.getDate() > pregnancyDay.getDate())) {
                                pregnancyDay = null;
                            }
                        }
                        cycleStartFound = true;
                    } else if (dayData.isMenstruationCycleStart()) {
                        cycleStartDay = dayData;
                        if (dayData.isUserCreatedData()) {
                            pregnancyDay = null;
                        }
                        cycleStartFound = true;
                    } else {
                        cycleStartDay = startDay;
                    }

                    // Days before any known cycle start get no cover line data, and the scan ends
                    // there.
                    if (cycleStartDay == null) break;

                    if (cycleStartFound) {
                        coverLineDataSet = profileData.canDrawCoverLineForCycleWithDay(cycleStartDay);
                    }

                    if (dayData.getPregnant()) pregnancyDay = dayData;

                    // The first decision recorded for a cycle start wins; later days of the same
                    // cycle do not overwrite it.
                    if (coverLineDrawing.indexOfKey(cycleStartDay.getDate()) < 0) {
                        coverLineDrawing.put(cycleStartDay.getDate(), coverLineDataSet);
                    }
                    // A pregnancy inside the current cycle ends the cover line at the pregnancy
                    // day and blocks a second entry for it.
                    if (pregnancyDay != null && pregnancyDay.getDate() >= cycleStartDay.getDate() && coverLineDrawing.indexOfKey(pregnancyDay.getDate()) < 0) {
                        coverLineDrawing.put(pregnancyDay.getDate(), false);

                        // Index of the pregnancy day counted from aTime; a pregnancy three days
                        // after aTime gets key 3.
                        int pos = -pregnancyDay.getDaysDiff(today);
                        coverLineData.put(pos, 0); // zero means no cover line
                    }
                    startDay = cycleStartDay;
                }
            }

            // possible ovulations followed by a pregnancy are not highlighted
            calendar.setTimeInMillis(time);
            // Pass that collects suppressed highlights: a run of possible ovulation days is
            // suppressed when a pregnant day follows within four days of its start.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            ovulationHighlightDrawing.clear();
            {
                boolean ovulationMarked = false;
                int startDate = -1, endDate = -1;
                int date = 0;
                int x = -aRasterWidth;
                // Runs without a fixed bound: it stops only outside an open window once x passes
                // the right edge, so a window that crosses the edge is still evaluated.
                for (; ; date++, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {
                    if (cycleStarts.has(date)) {
                        x += aRasterWidth1B;
                    }
                    // An open window keeps the loop running past the edge until its end date is
                    // reached.
                    if (startDate < 0 && x > right + aRasterWidth1B)
                        break;
                    final CalendarDay dayData = profileData.getCalendarDay(calendar);

                    if (startDate < 0) {
                        // Outside a window, only a possible ovulation day can open one.
                        if (!dayData.isPossibleOvulation()) continue;

                        final Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(calendar.getTimeInMillis());
                        c.add(Calendar.DAY_OF_YEAR, -1);
                        CalendarDay startDay = dayData;
                        CalendarDay day;
                        // Walks back day by day to the first day of the consecutive run, which may
                        // lie before the visible range.
                        while ((day = profileData.getCalendarDay(c)) != null) {
                            if (day.isPossibleOvulation()) {
                                c.add(Calendar.DAY_OF_YEAR, -1);
                                startDay = day;
                            } else {
                                break;
                            }
                        }
                        startDate = startDay.getDate();

                        // The window covers the run's first day through four days later; a run
                        // starting on day D is checked up to D + 4.
                        final Calendar end = CalendarDay.toCalendar(startDate, null);
                        end.add(Calendar.DAY_OF_YEAR, 4);
                        endDate = CalendarDay.toDate(end);
                    }

                    // A pregnant day marks the window, including the day that opened it.
                    if (dayData.getPregnant() && startDate >= 0) ovulationMarked = true;
                    // Once the window's end is reached, a marked window suppresses its first three
                    // days (D, D+1, D+2) and the next run may open a new window.
                    if (dayData.getDate() >= endDate) {
                        if ((startDate >= 0) && ovulationMarked) {
                            for (int i = 0; i < 3; i++) {
                                final int pos = CalendarDay.addDays(startDate, +i);
                                ovulationHighlightDrawing.put(pos, false);
                            }
                        }
                        ovulationMarked = false;
                        startDate = -1;
                    }
                }
            }

            // possible ovulation highlight
            calendar.setTimeInMillis(time);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            {
                CalendarDay pregnancyDay = null;
                // Fills the columns of possible ovulation days that are not in an active pregnancy
                // and not suppressed, using the same day-to-x mapping as the cover line pass.
                for (int date = 0, x = -aRasterWidth; x <= right + aRasterWidth1B; date++, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {
                    if (cycleStarts.has(date) && ((x += aRasterWidth1B) > right + aRasterWidth1B))
                        break;

                    final CalendarDay dayData = profileData.getCalendarDay(calendar);
                    if (date == 0) {
                        pregnancyDay = profileData.getLastPregnancy(dayData);
                        if (pregnancyDay != null) {
                            final CalendarDay menstruationStartUser = profileData.getLastMenstruationStartUserCreated(dayData);
                            if ((menstruationStartUser != null) && (menstruationStartUser.getDate() > pregnancyDay.getDate()))
                                pregnancyDay = null;
                        }
                    }

                    if (dayData.isMenstruationCycleStart() && dayData.isUserCreatedData()) {
                        // on user created start, we can clear the last pregnant start required marker
                        pregnancyDay = null;
                    }
                    if (dayData.getPregnant()) pregnancyDay = dayData;

                    if (dayData.isPossibleOvulation() && pregnancyDay == null) {
                        if (ovulationHighlightDrawing.indexOfKey(dayData.getDate()) < 0) {
                            canvas.save();
                            // The fill reaches from the top down to the top of the legend rows, so
                            // it also covers the date strip.
                            canvas.clipRect(x, 0, x + aRasterWidth, height - legendStrings.length * aRasterHeight1B - aRasterThickness);
                            canvas.drawColor(COLOR_FERTILE_NORMAL);
                            canvas.restore();
                        }
                    }
                }
            }

            // today
            calendar.setTimeInMillis(time);
            // Day index of today counted from aTime; negative when today lies before the first
            // column.
            final int todayPos = -CalendarDay.getDaysDiff(CalendarDay.toDate(null), calendar);
            // The index is shifted by the separators at or before it; today at index 5 with one
            // separator at index 3 sits in column 6.
            final int toPos = aRasterThickness + (aRasterWidth1B) * (todayPos + cycleStarts.countLessOrEqual(todayPos));
            if (toPos >= 0 && toPos < right) {
                canvas.save();
                canvas.clipRect(toPos, 0, toPos + aRasterWidth, height);
                canvas.drawColor(0xffcccccc);
                canvas.restore();
            }
            // selection
            if (dateSelect != 0) {
                // The selected day is found the same way and filled over the today marker.
                calendar.setTimeInMillis(time);
                final int pos = -CalendarDay.getDaysDiff(dateSelect, calendar);
                final int selectPos = aRasterThickness + (aRasterWidth1B) * (pos + cycleStarts.countLessOrEqual(pos));
                if (selectPos >= 0 && selectPos < right) {
                    canvas.save();
                    canvas.clipRect(selectPos, 0, selectPos + aRasterWidth, height);
                    canvas.drawColor(COLOR_FERTILE_NORMAL);
                    canvas.restore();
                }
            }

            // date numbers
            canvas.save();
            // After the rotation the canvas x axis points up and y points right, so the dates run
            // vertically in their columns.
            canvas.rotate(270);
            // Moves the rotated origin to the bottom edge of the date strip, just above the legend
            // rows.
            canvas.translate(-height + (aRasterHeight1B) * (legendStrings.length) + aRasterThickness, 0);
            {
                calendar.setTimeInMillis(time);
                {
                    CalendarDay pregnancyDay = null;
                    int horizontalIndex = 0;
                    int x = aRasterThickness;
                    calendar.setTimeInMillis(time);
                    // Day loop with index 0 at aTime; a separator index adds one column, and when
                    // that pushes x to the right edge the loop stops.
                    for (; x < right; horizontalIndex++, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {
                        if (cycleStarts.has(horizontalIndex)) {
                            x += aRasterWidth1B;
                            if (x >= right)
                                break;
                        }
                        final CalendarDay dayData = profileData.getCalendarDay(calendar);

                        if (horizontalIndex == 0) {
                            final CalendarDay day = profileData.getLastPregnancy(dayData);
                            if (day != null) {
                                final CalendarDay menstruationStartUser = profileData.getLastMenstruationStartUserCreated(dayData);
                                if ((menstruationStartUser != null) && (menstruationStartUser.getDate() > day.getDate()))
                                    pregnancyDay = null;
                                else
                                    pregnancyDay = day;
                            }
                        }

                        if (dayData.isMenstruationCycleStart() && dayData.isUserCreatedData()) {
                            // on user created start, we can clear the last pregnant start required marker
                            pregnancyDay = null;
                        }
                        if (dayData.getPregnant()) pregnancyDay = dayData;

                        // Formatted as two-digit day and month followed by the year, using
                        // Locale.GERMAN.
                        final String string = String.format(Locale.GERMAN, "%02d.%02d.%d", calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 0 + 1, calendar.get(Calendar.YEAR));
                        textPaint.getTextBounds(string, 0, string.length(), rect);
                        // White text marks the selected day and exactly the columns that the
                        // highlight pass filled; other dates are gray.
                        textPaint.setColor(dayData.getDate() == dateSelect || (dayData.isPossibleOvulation() && pregnancyDay == null && ovulationHighlightDrawing.indexOfKey(dayData.getDate()) < 0) ? 0xffffffff : 0xff808080);
                        // Centered across the date strip height and across the column width.
                        canvas.drawText(string, (aDateHeight - rect.width()) / 2 - rect.left, (aRasterWidth - rect.height()) / 2 + x - rect.top, textPaint);
                    }
                }
            }
            canvas.restore();
            // columns
            for (int x = 0; x < right; x += aRasterWidth1B) {
                // Vertical grid lines at every pitch; a separator is one whole pitch wide, so the
                // lines stay aligned with the shifted columns.
                canvas.save();
                canvas.clipRect(x, 0, x + aRasterThickness, height);
                canvas.drawColor(aRasterColor);
                canvas.restore();
            }
            // rows
            {
                // Horizontal lines from just above the first legend row down to the bottom of the
                // view.
                int y = height - (aRasterHeight1B) * legendStrings.length - aRasterThickness;
                while (y < height) {
                    canvas.save();
                    canvas.clipRect(0, y, right, y + aRasterThickness);
                    canvas.drawColor(aRasterColor);
                    canvas.restore();
                    y += aRasterHeight1B;
                }
            }
            // date row and temperature rows
            final int dateTop = height - (aRasterHeight1B) * legendStrings.length - aRasterThickness * 2;
            // Lines from the top of the date strip upward at row pitch until the top edge.
            for (int y = dateTop - aDateHeight; y > -aRasterThickness; y -= aRasterHeight1B) {
                canvas.save();
                canvas.clipRect(0, y, right, y + aRasterThickness);
                canvas.drawColor(aRasterColor);
                canvas.restore();
            }

            // legend data
            final Resources res = getResources();
            {
                // Main day pass: draws cycle days, fertility, the day-type icon and markers in the
                // legend rows, and collects curve points and cover line breakpoints for the
                // drawing that follows.
                calendar.setTimeInMillis(time);
                // The last measurement before the view gets a negative key, so that the curve
                // enters from beyond the left edge.
                CalendarDay lastknownDay = profileData.getPreviousDayWithTemperature(calendar);
                final CalendarDay lastCycleStart = profileData.getLastMenstruationStart(calendar);
                if (lastknownDay != null) {
                    final int date = -lastknownDay.getDaysDiff(calendar);
                    curveData.put(date, getTemperatureOfDayRounded(lastknownDay) | (lastknownDay.getIgnoreTemperature() ? CURVE_IGNORE_TEMPERATURE_SET : 0));
                }

                // The cycle running at aTime contributes its cover line start at its own index,
                // which is zero or negative.
                if (lastCycleStart != null) {
                    // add start position
                    if (coverLineDrawing.indexOfKey(lastCycleStart.getDate()) < 0) {
                        Log.e("CoverLine", "menstruation start not found");
                    } else if (coverLineDrawing.get(lastCycleStart.getDate())) {
                        int pos = -lastCycleStart.getDaysDiff(calendar);
                        coverLineData.put(pos, lastCycleStart.getCoverLineTemperature());
                    }
                }

                // Average cycle length in days, used below to hide marks in overlong cycles.
                final int period = Profile.getCurrentAverageCycleLength();

                // Top of the first legend row; legend row r is drawn at yRow + r *
                // aRasterHeight1B.
                final int yRow = height - (aRasterHeight1B) * legendStrings.length;
                // cycleStartEvidence is the start from which cycle days are counted; diff and
                // pregnantDiff use -1 and MIN_VALUE as not-yet-computed markers.
                CalendarDay cycleStartDay = lastCycleStart;
                CalendarDay cycleStartEvidence = null;
                boolean cycleBreak = false;
                int diff = -1;
                int pregnantDiff = Integer.MIN_VALUE;
                int pregnantCount = 0;
                int horizontalIndex = 0;
                // The x position skips a separator column wherever aCycleStarts has the index; the
                // loop ends once x passes right.
                for (int x = aRasterThickness; x <= right; horizontalIndex++, x += aRasterWidth1B, calendar.add(Calendar.DAY_OF_YEAR, +1)) {
                    if (cycleStarts.has(horizontalIndex)) {
                        x += aRasterWidth1B;
                        if (x > right)
                            break;
                    }
                    final CalendarDay dayData = profileData.getCalendarDay(calendar);

                    // Unlike the other passes, the pregnancy is looked up from history for each
                    // day.
                    CalendarDay pregnancyDay = profileData.getLastPregnancy(dayData);
                    if (pregnancyDay != null) {
                        final CalendarDay menstruationStartUser = profileData.getLastMenstruationStartUserCreated(calendar);
                        if ((menstruationStartUser != null) && (menstruationStartUser.getDate() > pregnancyDay.getDate()))
                            pregnancyDay = null;
                    }

                    // The counting start is resolved lazily, preferring the latest user-created
                    // start over a computed one.
                    if ((cycleStartEvidence == null)) {
                        cycleStartEvidence = profileData.getLastMenstruationStartUserCreated(dayData.getDate());
                        if (cycleStartEvidence == null)
                            cycleStartEvidence = profileData.getLastMenstruationStart(dayData.getDate());
                        if (cycleStartEvidence != null) {
                            pregnantDiff = Integer.MIN_VALUE;
                            diff = -1;
                        }
                    }

                    final boolean userCreated;
                    // A cycle start records a cover line entry, starts a new curve segment unless
                    // a pregnancy is in effect, and may become the new counting start.
                    if (dayData.isMenstruationCycleStart()) {
                        cycleBreak = pregnancyDay == null;

                        if (coverLineDrawing.indexOfKey(dayData.getDate()) < 0) {
                            Log.e("CoverLine", "menstruation start not found");
                        } else if (coverLineDrawing.get(dayData.getDate())) {
                            // The key is offset by the number of pregnant days passed in this
                            // pass, and the entry's value is the cycle's cover line temperature.
                            coverLineData.put(horizontalIndex + pregnantCount, dayData.getCoverLineTemperature());
                        } else {
                            coverLineData.put(horizontalIndex + pregnantCount, 0); // zero means no cover line
                        }

                        userCreated = dayData.isUserCreatedData();
                        cycleStartDay = dayData;
                        // A computed start does not replace a user-created counting start; a
                        // user-created start always does.
                        if (userCreated || (cycleStartEvidence == null) || !cycleStartEvidence.isUserCreatedData()) {
                            cycleStartEvidence = dayData;
                            diff = -1;
                            pregnantDiff = Integer.MIN_VALUE;
                            if (dayData.isUserCreatedData()) {
                                pregnancyDay = null;
                            }
                        }
                    } else {
                        userCreated = cycleStartDay.isUserCreatedData();
                    }

                    // A pregnant day ends any cover line at its index with a zero entry.
                    if (dayData.getPregnant()) {
                        coverLineData.put(horizontalIndex + pregnantCount, 0);
                        pregnantCount++;
                        pregnancyDay = dayData;
                    }

                    // Days from a user-created counting start to today, computed once per counting
                    // start.
                    if ((diff == -1) && (cycleStartEvidence != null) && cycleStartEvidence.isUserCreatedData()) {
                        diff = cycleStartEvidence.getDaysDiff(CalendarDay.toDate(now));
                    }

                    // Days from the counting start to this day minus the average length, then
                    // advanced by one per day instead of being recomputed.
                    if (pregnantDiff == Integer.MIN_VALUE) {
                        if ((cycleStartEvidence != null) && cycleStartEvidence.isUserCreatedData()) {
                            pregnantDiff = cycleStartEvidence.getDaysDiff(dayData) - period;
                        }
                    } else {
                        pregnantDiff++;
                    }

                    final int fgAlpha = userCreated ? 0xff : 0x80;
                    final int bg = userCreated ? 0 : 0x80000000;
                    final int [] state = dayData.getDate() == dateSelect ? SELECTED_STATE_SET : EMPTY_STATE_SET;

                    // no cycle day and fertility marks during pregnancy or in overlong cycles
                    final boolean hidden = (pregnancyDay != null) || ((pregnantDiff >= period * 2) && (diff >= period * 2));
                    // With a period of 28, marks disappear once the day is at least 84 days after
                    // a user-created start and today is at least 56 days after it; any pregnancy
                    // hides them too.
                    int cycleDay = -1;
                    if (!hidden) {
                        final int todayDate = CalendarDay.toDate(now);
                        // Past and current days count from the counting start, so the start day
                        // itself is day 1.
                        if (todayDate >= dayData.getDate()) {
                            cycleDay = -dayData.getDaysDiff(cycleStartEvidence) + 1;
                        } else {
                            // A future day in a computed cycle that began on or before today
                            // counts from today; otherwise it counts from its own last start.
                            final CalendarDay lastStart = profileData.getLastMenstruationStart(dayData.getDate());
                            if ((lastStart.getDate() <= todayDate) && !lastStart.isUserCreatedData()) {
                                cycleDay = -dayData.getDaysDiff(todayDate);
                            } else {
                                cycleDay = -dayData.getDaysDiff(lastStart) + 1;
                            }
                        }
                    }

                    // Zero and negative values are not drawn, so the cell stays empty.
                    if (cycleDay > 0) {
                        final String string = String.valueOf(cycleDay);
                        textPaint.getTextBounds(string, 0, string.length(), rect);
                        textPaint.setColor((state == SELECTED_STATE_SET) ? 0xffffffff : 0xff97918b);
                        canvas.drawText(string, x + (aRasterWidth - rect.width()) / 2 - rect.left, yRow + (aRasterHeight - rect.height()) / 2 - rect.top, textPaint);
                    }

                    // The start day of a cycle breaks the curve even without a measurement; the
                    // flag waits for the next measured day.
                    if ((cycleStartDay.getDate() == dayData.getDate()) && ((pregnancyDay == null) || (pregnancyDay.getDate() == dayData.getDate()))) {
                        cycleBreak = true;
                    }

                    // Only measured days become points; a temperature of 0 means nothing was
                    // recorded.
                    if ((dayData.getTemperature() != 0)) {
                        // a new cycle starts a new curve segment
                        final boolean newSegment = cycleBreak || ((cycleStartDay != null) && (lastknownDay != null) && (cycleStartDay.getDate() > lastknownDay.getDate()) && (pregnancyDay == null));
                        // A gap across a cycle start also breaks the line, even when the start day
                        // itself had no measurement.
                        curveData.put(horizontalIndex, (newSegment ? CURVE_LINE_BREAK : 0) | getTemperatureOfDayRounded(dayData) | (dayData.getIgnoreTemperature() ? CURVE_IGNORE_TEMPERATURE_SET : 0));
                        lastknownDay = dayData;
                        cycleBreak = false;
                    }

                    final CalendarDayType dayType = dayData.getDayType();
                    if (!hidden) {
                        // fertility
                        if (dayData.isFertile()) {
                            canvas.save();
                            canvas.clipRect(x, yRow + aRasterHeight1B, x + aRasterWidth, yRow + aRasterHeight1B + aRasterHeight);
                            // Subtracting 0x80000000 halves the alpha byte for computed cycles, so
                            // 0xffe495aa becomes 0x7fe495aa.
                            canvas.drawColor((dayData.getFertileLevel() > 1 ? COLOR_FERTILE_HIGH : COLOR_FERTILE_NORMAL) - bg);
                            canvas.restore();
                        }

                        // day type/icon
                        if (dayType != null && dayType.miniIconResId != 0) {
                            // Each drawable is shared by all days that use it, so its state and
                            // alpha are set again before every draw.
                            Drawable drawable = aDrawableTypes.get(dayType.miniIconResId);
                            if (drawable == null) {
                                aDrawableTypes.put(dayType.miniIconResId, drawable = res.getDrawable(dayType.miniIconResId));
                                final int _left = (aRasterWidth - drawable.getIntrinsicWidth()) / 2;
                                final int _top = (aRasterHeight - drawable.getIntrinsicHeight()) / 2;
                                drawable.setBounds(_left, _top, _left + drawable.getIntrinsicWidth(), _top + drawable.getIntrinsicHeight());
                            }
                            drawable.setState(state);
                            drawable.setAlpha(fgAlpha);
                            canvas.save();
                            canvas.translate(x, yRow + aRasterHeight1B);
                            drawable.draw(canvas);
                            canvas.restore();
                        }

                        // label of a possible ovulation
                        if (dayData.isPossibleOvulationCenter() && ovulationHighlightDrawing.indexOfKey(dayData.getDate()) < 0) {
                            // Draws the label vertically in the ovulation column, skipping
                            // suppressed ovulations.
                            canvas.save();
                            canvas.rotate(270);
                            canvas.translate(-rect.width(), 0);
                            textPaint.setColor(0xffffffff);
                            final String string = "Möglicher ES";
                            textPaint.getTextBounds(string, 0, string.length(), rect);
                            canvas.drawText(string, -rect.width() - rect.left, x + (aRasterWidth - rect.height()) / 2 - textPaint.ascent(), textPaint);
                            canvas.restore();
                        }
                    }

                    // bleeding icon / text
                    {
                        // Bleeding and mucus are shown as short text abbreviations in legend rows
                        // 2 and 3.
                        final BleedingType type = dayData.getBleedingType();
                        if (type != null) {
                            final String string = type.getAbbreviation(res);
                            textPaint.getTextBounds(string, 0, string.length(), rect);
                            textPaint.setColor((state == SELECTED_STATE_SET) ? 0xffffffff : 0xff97918b);
                            canvas.drawText(string, x + (aRasterWidth - rect.width()) / 2 - rect.left, yRow + aRasterHeight1B * 2 + (aRasterHeight - rect.height()) / 2 - rect.top, textPaint);
                        }
                    }

                    // cervical mucus icon / text
                    {
                        final CervicalMucusType type = dayData.getCervicalMucusType();
                        if (type != null) {
                            final String string = type.getAbbreviation(res);
                            textPaint.getTextBounds(string, 0, string.length(), rect);
                            textPaint.setColor((state == SELECTED_STATE_SET) ? 0xffffffff : 0xff97918b);
                            canvas.drawText(string, x + (aRasterWidth - rect.width()) / 2 - rect.left, yRow + aRasterHeight1B * 3 + (aRasterHeight - rect.height()) / 2 - rect.top, textPaint);
                        }
                    }

                    // Markers in rows 4 to 10 follow the LEGEND_STRINGS order. The selected day
                    // passes SELECTED_STATE_SET so that state-aware icons can change.
                    if (dayData.getSexualIntercourse()) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 4);
                        aDrawableSexualIntercourse.setState(state);
                        aDrawableSexualIntercourse.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getMedications()) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 5);
                        aDrawableMedications.setState(state);
                        aDrawableMedications.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getMittelschmerz()) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 6);
                        aDrawableMittelschmerz.setState(state);
                        aDrawableMittelschmerz.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getLHTestPositive()) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 7);
                        aDrawableLHTest.setState(state);
                        aDrawableLHTest.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getPregnant()) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 8);
                        aDrawablePregnant.setState(state);
                        aDrawablePregnant.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getSymptoms() != null) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 9);
                        aDrawableSymptoms.setState(state);
                        aDrawableSymptoms.draw(canvas);
                        canvas.restore();
                    }

                    if (dayData.getComment() != null) {
                        canvas.save();
                        canvas.translate(x, yRow + aRasterHeight1B * 10);
                        aDrawableComment.setState(state);
                        aDrawableComment.draw(canvas);
                        canvas.restore();
                    }
                }

                // Cover lines are drawn before the curve, so the temperature points lie on top of
                // them.
                if ((coverLineData.size() > 0) || (curveData.size() > 0)) {
                    if (coverLineData.size() > 0) {
                        paint.setColor(0xff3589a6);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setPathEffect(aCoverLinePathEffect);

                        int nextTemperature, nextHorizontalIndex;
                        {
                            // Keys are visited in ascending order; each entry defines a segment
                            // that ends at the next key.
                            final int size = coverLineData.size();
                            int startHorizontalIndex = coverLineData.keyAt(0);
                            int startTemperature = coverLineData.valueAt(0);
                            for (int i = 1; i <= size; i++) {
                                if (i == size) {
                                    nextHorizontalIndex = right / aRasterWidth1B + 1;   // last line runs out to the right
                                    nextTemperature = 0;
                                } else {
                                    nextHorizontalIndex = coverLineData.keyAt(i);
                                    nextTemperature = coverLineData.valueAt(i);
                                }

                                // Zero entries draw nothing; they only end the previous segment.
                                if (startTemperature != 0) {
                                    // Shifts both ends of the segment by the number of separators
                                    // at or before its start index.
                                    final int pos = cycleStarts.indexOfLessOrEqual(startHorizontalIndex) + 1;
                                    aCoverLinePath.reset();
                                    // The cover temperature is on the raw scale with the top row
                                    // at 3820 and 20 units per row; a value of 3650 lies 8.5 rows
                                    // below the top.
                                    aCoverLinePath.moveTo(aRasterThickness + (startHorizontalIndex + pos) * (aRasterWidth1B), aRasterThickness / 2f + -(startTemperature - 3820) / 20f * aRasterHeight1B);
                                    aCoverLinePath.lineTo((nextHorizontalIndex + pos) * (aRasterWidth1B) - aRasterThickness, aRasterThickness / 2f + -(startTemperature - 3820) / 20f * aRasterHeight1B);
                                    canvas.drawPath(aCoverLinePath, paint);
                                }

                                startHorizontalIndex = nextHorizontalIndex;
                                startTemperature = nextTemperature;
                            }
                        }
                        paint.setPathEffect(null);
                    }
                    // Emptied here so the next frame starts without breakpoints.
                    coverLineData.clear();

                    if (curveData.size() > 0) {
                        // The day loop ended one day past the last column; stepping back makes the
                        // next lookups start from the last drawn day.
                        calendar.add(Calendar.DAY_OF_YEAR, -1);

                        final CalendarDay nextDay = profileData.getNextDayWithTemperature(calendar);
                        final CalendarDay nextMenstruation = profileData.getNextMenstruation(calendar);
                        // A later measurement before the next menstruation is added off screen, so
                        // the line runs out to the right edge.
                        if ((nextDay != null) && (nextDay.getDate() < nextMenstruation.getDate())) {
                            calendar.setTimeInMillis(time);
                            final int i = -nextDay.getDaysDiff(calendar);
                            curveData.put(i, getTemperatureOfDayRounded(nextDay) | (nextDay.getIgnoreTemperature() ? CURVE_IGNORE_TEMPERATURE_SET : 0));
                        }

                        canvas.save();
                        // The curve is clipped to the temperature area above the date strip.
                        canvas.clipRect(0, 0, right, height - (aRasterHeight1B) * legendStrings.length - aDateHeight - aRasterThickness);

                        {
                            // Also links the last drawn measurement to its successor, unless that
                            // day already has a point.
                            CalendarDay nextDayWithTemperature = profileData.getNextDayWithTemperature(lastknownDay);
                            if ((nextDayWithTemperature != null) && (nextDayWithTemperature.getDate() < nextMenstruation.getDate())) {
                                calendar.setTimeInMillis(time);
                                final int pos = -nextDayWithTemperature.getDaysDiff(calendar);
                                if (curveData.indexOfKey(pos) < 0)
                                    curveData.put(pos, getTemperatureOfDayRounded(nextDayWithTemperature) | (nextDayWithTemperature.getIgnoreTemperature() ? CURVE_IGNORE_TEMPERATURE_SET : 0));
                            }
                        }

                        int nextTemperature, nextHorizontalIndex;
                        {
                            final int size = curveData.size();
                            int startHorizontalIndex = curveData.keyAt(0);
                            int startTemperature = curveData.valueAt(0);
                            paint.setColor(0xffcbaf93);
                            // Joins each pair of neighboring points unless the later point starts
                            // a new segment.
                            for (int i = 1; i < size; i++) {
                                nextHorizontalIndex = curveData.keyAt(i);
                                nextTemperature = curveData.valueAt(i);

                                // If either end is an ignored measurement, the line is drawn in
                                // the lighter color.
                                if ((nextTemperature & CURVE_LINE_BREAK) == 0) {
                                    // ignored temperatures get a lighter line
                                    if (((startTemperature & CURVE_IGNORE_TEMPERATURE_SET) == 0) && ((nextTemperature & CURVE_IGNORE_TEMPERATURE_SET) == 0)) {
                                        paint.setColor(0xffcbaf93);
                                    } else {
                                        paint.setColor(0xffe0e2e3);
                                    }
                                    // Both ends use the separator shift of the start point, so a
                                    // segment never straddles a separator.
                                    int pos = cycleStarts.indexOfLessOrEqual(startHorizontalIndex) + 1;
                                    canvas.drawLine(aRasterThickness + (startHorizontalIndex + pos) * (aRasterWidth1B) + aRasterWidth / 2f, aRasterThickness / 2f + aRasterHeight1B * (-((startTemperature & CURVE_TEMPERATURE_MASK) - 382) / 2f), aRasterThickness + (nextHorizontalIndex + pos) * (aRasterWidth1B) + aRasterWidth / 2f, aRasterThickness / 2f + aRasterHeight1B * (-((nextTemperature & CURVE_TEMPERATURE_MASK) - 382) / 2f), paint);
                                }

                                startHorizontalIndex = nextHorizontalIndex;
                                // The break flag is cleared from the start value, because it only
                                // describes the segment leading into a point.
                                startTemperature = nextTemperature & ~CURVE_LINE_BREAK;
                            }

                            // point for every measured temperature
                            for (int i = 0; i < size; i++) {
                                // Points are drawn after all lines so that they cover the line
                                // ends.
                                nextHorizontalIndex = curveData.keyAt(i);
                                nextTemperature = curveData.valueAt(i) & ~CURVE_LINE_BREAK;
                                int pos = cycleStarts.indexOfLessOrEqual(nextHorizontalIndex) + 1;

                                {
                                    // A white disc first hides the lines behind the point, then a
                                    // ring in the curve color or the lighter color is drawn over
                                    // it.
                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setColor(0xffffffff);
                                    canvas.drawCircle(aRasterThickness + (nextHorizontalIndex + pos) * (aRasterWidth1B) + aRasterWidth / 2f, aRasterThickness / 2f + aRasterHeight1B * (-((nextTemperature & CURVE_TEMPERATURE_MASK) - 382) / 2f), aCurveSize, paint);
                                }

                                paint.setStyle(Paint.Style.STROKE);
                                {
                                    if ((nextTemperature & CURVE_IGNORE_TEMPERATURE_SET) != 0) {
                                        paint.setColor(0xffe0e2e3);
                                    } else {
                                        paint.setColor(0xffcbaf93);
                                    }
                                    canvas.drawCircle(aRasterThickness + (nextHorizontalIndex + pos) * (aRasterWidth1B) + aRasterWidth / 2f, aRasterThickness / 2f + aRasterHeight1B * (-((nextTemperature & CURVE_TEMPERATURE_MASK) - 382) / 2f), aCurveSize, paint);
                                }
                            }
                        }

                        canvas.restore();
                        curveData.clear();
                    }
                }
            }
            // separator columns
            for (int i = 0; i < cycleStarts.size(); i++) {
                int cycleStarti = cycleStarts.get(i);
                canvas.save();
                // The i-th separator moves right by the i earlier separators; separators before
                // days 3 and 7 fill columns 3 and 8.
                int startPos = (cycleStarti + i) * (aRasterWidth1B) + aRasterThickness;

                canvas.clipRect(startPos, 0, startPos + aRasterWidth, height);
                canvas.drawColor(aRasterColor);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /**
     * A gesture is a tap until it moves by the touch slop, and then becomes a horizontal chart
     * drag or a vertical drag of the enclosing ScrollView. The first axis that passes the slop
     * decides for the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean drawn = false;

        // One tracker per gesture, created on the first event and released on up or cancel.
        if (aVelocityTracker == null) {
            aVelocityTracker = VelocityTracker.obtain();
        }
        aVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                aTouchPoint.set(event.getX(), event.getY());
                // Touches right of the legend keep the parent from taking over the gesture right
                // away.
                if (aTouchPoint.x >= aLegendWidth)
                    getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!aTouchDrag) {
                    if (aTouchPoint.x < aLegendWidth) {
                        break;
                    }
                    // Horizontal movement is tested first, so a diagonal move past the slop counts
                    // as horizontal.
                    if (!aTouchDragY && Math.abs(event.getX() - aTouchPoint.x) >= aTouchDragSlop) {
                        // A synthetic cancel to the base class clears the pressed state, so no
                        // click fires when a drag ends.
                        final MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        aTouchDrag = true;
                    } else if (Math.abs(event.getY() - aTouchPoint.y) >= aTouchDragSlop) {
                        final MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.onTouchEvent(cancel);
                        aTouchDrag = true;
                        aTouchDragY = true;
                    } else {
                        break;
                    }
                    aTouchPoint.set(event.getX(), event.getY());
                    getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    if (aTouchDragY) {
                        // Vertical drag distance scrolls the ScrollView the opposite way, just as
                        // a direct drag on it would.
                        int d = (int) (event.getY() - aTouchPoint.y);
                        if (d != 0) {
                            aTouchPoint.y += d;
                            if (aScrollContainer != null) aScrollContainer.scrollBy(0, -d);
                        }
                        break;
                    }
                    // Only whole pixels are applied, and the stored point advances by the same
                    // amount, so fractions carry over to later events.
                    int d = (int) (event.getX() - aTouchPoint.x);
                    if (d != 0) {
                        aOffset += d;
                        aTouchPoint.x += d;
                        ViewCompat.postInvalidateOnAnimation(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (aTouchDrag) {
                    // Velocity in pixels per 600 ms, limited by the system maximum fling velocity;
                    // only horizontal drags fling.
                    aVelocityTracker.computeCurrentVelocity(600, aVelocityMax);
                    if (!aTouchDragY) {
                        int initialVelocityX = (int) aVelocityTracker.getXVelocity();
                        if ((Math.abs(initialVelocityX)) > 0) {
                            // The fling runs from 0 without bounds; computeScroll only consumes
                            // its deltas.
                            aScroller.fling(0, 0,
                                    initialVelocityX, 0,
                                    Integer.MIN_VALUE, Integer.MAX_VALUE,
                                    0, 0,
                                    0, 0);
                            onFlingStart();
                        }
                    }
                    ViewCompat.postInvalidateOnAnimation(CurveView.this);

                    drawn = true;
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                // Reached by up and cancel: both release the tracker and reset the drag state.
                if (aVelocityTracker != null) {
                    aVelocityTracker.recycle();
                    aVelocityTracker = null;
                }
                aTouchDrag = aTouchDragY = false;
                break;
        }

        // Claiming ACTION_DOWN keeps the following events coming; drags consume their events
        // instead of passing them to the base class.
        return drawn || aTouchDrag || super.onTouchEvent(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    /**
     * Called right after a fling starts; it does nothing here and can be overridden.
     */
    protected void onFlingStart() {
    }

    /**
     * Applies pending scroller deltas, then folds whole columns of aOffset into aTime, so the
     * offset stays zero or one to two columns below zero.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        if (aScroller.computeScrollOffset()) {
            // just get the offset
            aOffset += aScroller.getCurrDeltaX();
            if (aScroller.isFinished() == false) {
                ViewCompat.postInvalidateOnAnimation(CurveView.this);
            }
        }

        // With 11 px pitch and no separator, aOffset 25 moves aTime back 3 days and leaves 25 % 11
        // - 11 = -8, the same position since 25 - 33 = -8.
        if (aOffset > 0) {
            aCalendar.setTimeInMillis(aTime);
            final CalendarDay day = aProfileData.getCalendarDay(aCalendar);
            if ((day.isMenstruationCycleStart() && !aProfileData.isPregnantOnDay(day)) || day.getPregnant()) {
                aCalendar.add(Calendar.DAY_OF_YEAR, -(aOffset / aRasterWidth1B) - 1);
                aTime = aCalendar.getTimeInMillis();
                aOffset = aOffset % aRasterWidth1B - aRasterWidth1B;
            } else {
                aCalendar.add(Calendar.DAY_OF_YEAR, -(aOffset / aRasterWidth1B) - 1);
                aTime = aCalendar.getTimeInMillis();
                final CalendarDay day2 = aProfileData.getCalendarDay(aCalendar);
                // If the new first day has a separator before it, that column is part of the shift
                // too, so the remainder is taken over two pitches.
                if ((day2.isMenstruationCycleStart() && !aProfileData.isPregnantOnDay(day2)) || day2.getPregnant()) {
                    aOffset = aOffset % (aRasterWidth1B * 2) - aRasterWidth1B * 2;
                } else {
                    aOffset = aOffset % aRasterWidth1B - aRasterWidth1B;
                }
            }
        }
        // Dragged left by more than one column: aTime moves forward and only the remainder stays
        // in aOffset.
        if (aOffset < -aRasterWidth1B) {
            aCalendar.setTimeInMillis(aTime);
            final CalendarDay day = aProfileData.getCalendarDay(aCalendar);
            if ((day.isMenstruationCycleStart() && !aProfileData.isPregnantOnDay(day)) || day.getPregnant()) {
                // A first day with a separator also takes up the separator column, so it waits
                // until more than two pitches; at -30 with 11 px it moves 1 day and leaves -8.
                if (aOffset < -aRasterWidth1B * 2) {
                    aCalendar.add(Calendar.DAY_OF_YEAR, -(aOffset / (aRasterWidth1B)) - 1);
                    aTime = aCalendar.getTimeInMillis();
                    aOffset = aOffset % (aRasterWidth1B);
                }
            } else {
                // Without a separator, -30 with 11 px moves 2 days forward and leaves -8, since
                // -30 + 22 = -8.
                aCalendar.add(Calendar.DAY_OF_YEAR, -(aOffset / (aRasterWidth1B)));
                aTime = aCalendar.getTimeInMillis();
                aOffset = aOffset % (aRasterWidth1B);
            }
        }
    }

    /**
     * Only a change of selection reacts. Once the view is laid out, attached and has a first day,
     * a selection outside the visible columns starts a scroll that brings it about five columns in
     * from the nearer edge; a redraw is always posted.
     */
    public void setSelection(int date) {
        if (aSelDate != date) {
            aSelDate = date;
            final int width = getWidth() - aLegendWidth;
            if (aTime != -1 && width > 0 && ViewCompat.isAttachedToWindow(this)) {
                final Calendar calendar = aCalendar;
                calendar.setTimeInMillis(aTime);
                final int pos = -CalendarDay.getDaysDiff(date, calendar);
                // Column x of the selected day, shifted by separators in the same way as the
                // selection drawing in onDraw.
                final int posX = (pos + aCycleStarts.countLessOrEqual(pos)) * aRasterWidth1B + aRasterThickness;
                aScroller.forceFinished(true);
                // Left of the view: scrolls right so that the day lands about five columns from
                // the left edge.
                if (posX + aOffset < 0) {
                    aScroller.startScroll(0, 0, -(posX - aRasterWidth1B * 5 + aOffset), 0);
                } else if (posX >= width - aRasterWidth1B) {
                    aScroller.startScroll(0, 0, -(posX - width + aRasterWidth1B * 5), 0);
                }
            }
            // Redrawn even when no scroll was started, so the new selection color appears.
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * A redraw on every pressed-state change lets state-aware drawables update.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
        super.dispatchSetPressed(pressed);

        ViewCompat.postInvalidateOnAnimation(CurveView.this);
    }

    // curve point starts a new segment, no line from the previous point
    private static final int CURVE_LINE_BREAK = 0x80000000;
    /**
     * Second-highest bit: the measurement is marked to be ignored, and its line and ring are drawn
     * lighter.
     */
    private static final int CURVE_IGNORE_TEMPERATURE_SET = 0x40000000;
    /**
     * The lower 30 bits hold the rounded temperature, in tenths on the axis scale.
     */
    private static final int CURVE_TEMPERATURE_MASK = 0x3fffffff;

    /**
     * Rounds half up to a tenth: 3675 becomes 368 and 3674 becomes 367. A 0 (no measurement) stays
     * 0.
     */
    private int getTemperatureOfDayRounded(final CalendarDay day) {
        int temperature = day.getTemperature();
        if (temperature != 0) {
            int rest = temperature % 10;
            if (rest >= 5)
                temperature += 10;
            temperature = (temperature - rest) / 10;        // rounded temp
        }
        return temperature;
    }
}
