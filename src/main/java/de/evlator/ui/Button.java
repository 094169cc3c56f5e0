/*
 * Extends the AppCompat button with three optional behaviours read from styled attributes: an
 * asset typeface, shrinking the measured width to the widest text line when the parent allows an
 * AT_MOST width, and text sizing scaled by GlobalTextScaleService. The constructor resolves the
 * attributes, then caches the unscaled pixel text size and the current scale. Attaching registers
 * with the service and re-applies the scale; detaching unregisters. setTextSize and
 * updateGlobalScaledTextSize both apply the cached size times the current scale, so a new size or
 * scale replaces the earlier scaled value instead of compounding it. Below Honeycomb, alpha is
 * kept in a field and applied in onDraw through an alpha layer.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import de.evlator.neunmonate.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class Button extends AppCompatButton implements IViewAlphaBackport, GlobalTextScaleService.IGlobalTextScaleObserver
{
    /**
     * Used only below Honeycomb; it starts fully opaque, so onDraw skips the layer until alpha is
     * lowered.
     */
    private float aBackportAlpha = 1f;
    private boolean aAdjustViewBounds;
    private boolean aGlobalTextScaleAware;
    /**
     * Requested text size in pixels before scaling; the size actually set is this times
     * aGlobalTextScale.
     */
    private float aTextSizeCached;
    /**
     * Last scale from GlobalTextScaleService, refreshed in the constructor, on attach and on each
     * change notification.
     */
    private float aGlobalTextScale ;
    
    public Button(Context context)
    {
        this(context, null);
    }

    public Button(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // The lookup uses the caller's defStyleAttr so theme styles apply; the array is recycled
        // after the loop.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Button, defStyleAttr, 0);

        String assetFont = null;
        int typefaceStyle = Typeface.NORMAL;

        // Only attributes actually present are visited: index 1 sets shrink-to-text, 0 the
        // typeface style, 2 the asset font name and 3 global text scale awareness. Other indices
        // are ignored.
        for (int i = 0, l = a.getIndexCount(); i < l; i++)
        {
            int attr = a.getIndex(i);
            if (attr == 1)
            {
                aAdjustViewBounds = a.getBoolean(attr, false);
            }
            else if (attr == 0)
            {
                typefaceStyle = a.getInt(attr, Typeface.NORMAL);
            }
            else if (attr == 2)
            {
                assetFont = a.getString(attr);
            }
            else if (attr == 3)
            {
                this.aGlobalTextScaleAware = a.getBoolean(attr, false);
            }
        }

        a.recycle();

        // The typeface is applied after the loop because style and font name can arrive in either
        // order; an empty name, or a font the cache cannot load, keeps the default typeface.
        if (assetFont != null && assetFont.length() > 0)
        {
            Typeface font = TypefaceCache.getAssetTypeface(context, assetFont, typefaceStyle);
            if (font != null)
                setTypeface(font, typefaceStyle);
        }

        ViewUtil.parseAttributes(this, attrs, defStyleAttr);

        /* configure global text scale aware */
        if (aGlobalTextScaleAware)
        {
            // getTextSize still returns the unscaled size here, because aGlobalTextScaleAware was
            // false during the super constructor and setTextSize passed sizes through unchanged.
            aTextSizeCached = getTextSize();
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
            updateGlobalScaledTextSize();
        }
    }

    /* BUTTON ALPHA SUPPORT FOR FRAMEWORK < 3.0 */

    @Override
    public float getAlpha()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return super.getAlpha();
        return aBackportAlpha;
    }

    @Override
    public void setAlpha(float alpha)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            super.setAlpha(alpha);
        }
        else
        {
            if (aBackportAlpha != alpha)
            {
                aBackportAlpha = alpha;
                // onSetAlpha takes 0..255, truncated, so 0.5 becomes 127. Redraw in either case,
                // as onDraw applies the alpha.
                onSetAlpha((int) (alpha * 0xFF));
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The layer is needed only below Honeycomb and when translucent; e.g. alpha 0.5 gives a
        // layer alpha of (int) 127.5 = 127.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f)
        {
            int sc = canvas.saveLayerAlpha(0f, 0f, canvas.getWidth(), canvas.getHeight(), (int) (aBackportAlpha * 0xFF), Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restoreToCount(sc);
        }
        else
        {
            super.onDraw(canvas);
        }
    }

    /* SHRINK TO TEXT SIZE SUPPORT */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Shrinking applies only when the parent allows at most a width; with EXACTLY or
        // UNSPECIFIED the normal measurement stands.
        if (aAdjustViewBounds && View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.AT_MOST)
        {
            // The layout is null before the text has been laid out, and the measurement is then
            // kept.
            Layout layout = getLayout();
            if (layout != null)
            {
                int contentWidth = 0;



                // Width is the widest line rounded up plus horizontal padding; e.g. lines of 80.2
                // and 95.6 px with 12 px padding on each side give 96 + 24 = 120.
                int l = layout.getLineCount();
                for (int i = 0; i<l; ++i)
                {
                    /* widest line */
                    contentWidth = (int) Math.max(contentWidth, Math.ceil(layout.getLineWidth(i)));
                }

                /* add padding */
                contentWidth += getPaddingLeft() + getPaddingRight();

                // When the width differs, the button is measured again with the content width as
                // AT_MOST limit and this pass ends; the nested call re-enters this method with the
                // narrower spec.
                if (contentWidth != getMeasuredWidth())
                {
                    measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.AT_MOST), heightMeasureSpec);
                    return;
                }
                else
                {
                    /* don't force layout if nothing changed, to avoid loops */
                    /* check compoundDrawable */
                    Drawable[] cDrawables = getCompoundDrawables();
                    // Top and bottom compound drawables (indices 1 and 3) can be wider than the
                    // text, so the width is raised to their intrinsic widths.
                    if (cDrawables != null)
                    {
                        if (cDrawables[1] != null)
                        {
                            contentWidth = Math.max(contentWidth, cDrawables[1].getIntrinsicWidth());
                        }
                        if (cDrawables[3] != null)
                        {
                            contentWidth = Math.max(contentWidth, cDrawables[3].getIntrinsicWidth());
                        }
                    }
                }

                /* got a text size and spec's higher then text size */
                if (contentWidth  >= 0 &&  View.MeasureSpec.getSize(widthMeasureSpec) > contentWidth)
                {
                    setMeasuredDimension(contentWidth, getMeasuredHeight());
                }
            }
        }
    }



    /* GLOBAL TEXT SCALE SERVICE SUPPORT */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // The scale is re-read on attach because changes made while unregistered were not
        // observed.
        if (aGlobalTextScaleAware)
        {
            GlobalTextScaleService.registerObserver(this);
            aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());
            updateGlobalScaledTextSize();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (aGlobalTextScaleAware)
            GlobalTextScaleService.unregisterObserver(this);
    }

    @Override
    public void onGlobalTextScaleChanged(float scale)
    {
        this.aGlobalTextScale = scale;
        if (aGlobalTextScaleAware)
            updateGlobalScaledTextSize();
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        // Converts to pixels with the current display metrics, caches that and sets the scaled
        // pixel size; e.g. 16 sp at scaled density 2 with global scale 1.25 caches 32 px and sets
        // 40 px.
        if (aGlobalTextScaleAware)
        {
            Context c = getContext();
            Resources r;
            // Falls back to the system resources when there is no context.
            if (c == null)
                r = Resources.getSystem();
            else
                r = c.getResources();
            this.aTextSizeCached = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
            size = aTextSizeCached * aGlobalTextScale;
            unit = TypedValue.COMPLEX_UNIT_PX;
        }

        super.setTextSize(unit, size);
    }

    private void updateGlobalScaledTextSize()
    {
        /* apply the cached pixel size scaled by the global text scale */
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.aTextSizeCached * this.aGlobalTextScale);
    }
}
