/*
 * Extends the AppCompat check box with an asset typeface, a checked-change handler named in layout
 * XML and found by reflection on the context, text sizing scaled by GlobalTextScaleService, a
 * pressed-state listener and an alpha fallback below Honeycomb. Every constructor calls
 * initialize, which reads the styled attributes, installs the typeface and the handler, and caches
 * the unscaled pixel text size with the current scale. Attaching registers with the scale service
 * and re-applies the scale; detaching unregisters. Both setTextSize and scale changes apply the
 * cached pixel size times the current scale.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

import de.evlator.neunmonate.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewPressedSupport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CheckBox extends AppCompatCheckBox implements IViewAlphaBackport, GlobalTextScaleService.IGlobalTextScaleObserver, IViewPressedSupport
{
    private float aBackportAlpha = 1f;
    private boolean aGlobalTextScaleAware;
    private float aTextSizeCached;
    private float aGlobalTextScale;
    /**
     * Told by dispatchSetPressed after each pressed-state change; when null, no listener is
     * notified.
     */
    private OnPressedListener aOnPressedListener;


    public CheckBox(Context context)
    {
        this(context, null);
    }

    public CheckBox(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    /**
     * defStyleRes is used only for the attribute lookup in initialize; the superclass gets the
     * style attribute alone.
     */
    public CheckBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {

        // The array must be recycled, which happens after the loop.
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckBox, defStyleAttr, defStyleRes);

        String assetFont = null;
        int typefaceStyle = Typeface.NORMAL;

        // Index 0 sets the typeface style, 1 the asset font name, 2 global text scale awareness
        // and 3 the handler method name; other indices are ignored.
        for (int i = 0, l = a.getIndexCount(); i < l; i++)
        {
            int attr = a.getIndex(i);
            if (attr == 0)
            {
                typefaceStyle = a.getInt(attr, Typeface.NORMAL);
            }
            else if (attr == 1)
            {
                assetFont = a.getString(attr);
            }
            else if (attr == 3)
            {
                // With a restricted context, inflation fails here, before any listener is
                // installed.
                if (context.isRestricted())
                {
                    throw new IllegalStateException("The " + "onCheckedChanged" + " attribute cannot "
                            + "be used within a restricted context");
                }

                final String handlerName = a.getString(attr);
                if (handlerName != null)
                {
                    // This replaces any listener set earlier, and a later
                    // setOnCheckedChangeListener call replaces this one.
                    setOnCheckedChangeListener(new OnCheckedChangeListener()
                    {
                        private Method aMethod;

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            try
                            {
                                // The handler takes a CompoundButton and a boolean. It is looked
                                // up on the context's class at the first change and then cached;
                                // getMethod finds public methods only.
                                if (aMethod == null)
                                    aMethod = getContext().getClass().getMethod(handlerName, new Class[]{CompoundButton.class, boolean.class});
                                /* invoke the handler of the context */
                                aMethod.invoke(getContext(), buttonView, isChecked);
                                // Each reflection failure is rethrown as IllegalStateException
                                // with its cause, so a missing or failing handler fails at the
                                // change instead of being ignored.
                                return;
                            }
                            catch (NoSuchMethodException e)
                            {
                                int id = getId();
                                // The view's resource entry name is added to the message only when
                                // an id is set.
                                String idText = id == NO_ID ? "" : " with id '"+ getContext().getResources().getResourceEntryName(id) + "'";
                                throw new IllegalStateException("Could not find a method " + handlerName + "(View) in the activity "
                                        + getContext().getClass() + " for onCheckedChanged handler"
                                        + " on view " + CheckBox.this.getClass() + idText, e);

                            }
                            catch (IllegalAccessException e)
                            {
                                throw new IllegalStateException("Could not execute non "
                                        + "public method of the activity", e);

                            }
                            catch (InvocationTargetException e)
                            {
                                throw new IllegalStateException("Could not execute "
                                        + " method of the activity", e);
                            }
                        }
                    });
                }


            }
            else if (attr == 2)
            {
                this.aGlobalTextScaleAware = a.getBoolean(attr, false);
            }
        }

        a.recycle();

        if (assetFont != null && assetFont.length() > 0)
        {
            Typeface font = TypefaceCache.getAssetTypeface(context, assetFont, typefaceStyle);
            if (font != null)
                setTypeface(font, typefaceStyle);
        }

        /* parse android/layout/style optional attributes */
        ViewUtil.parseAttributes(this, attrs, defStyleAttr);

        /* configure global text scale aware */
        if (aGlobalTextScaleAware)
        {
            // getTextSize still returns the unscaled size, since aGlobalTextScaleAware was false
            // during the super constructor and setTextSize passed sizes through unchanged.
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
                // Truncated to 0..255 as in Button, then a redraw lets onDraw apply the new alpha.
                onSetAlpha((int) (alpha * 0xFF));
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Alpha 0.5 gives a layer alpha of 127; full opacity or a newer framework skips the layer.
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

    /* GLOBAL TEXT SCALE SERVICE SUPPORT */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (aGlobalTextScaleAware)
        {
            GlobalTextScaleService.registerObserver(this);
            // Re-read on attach, because changes made while detached were not observed.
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
        if (aGlobalTextScaleAware)
        {
            Context c = getContext();
            Resources r;
            if (c == null)
                r = Resources.getSystem();
            else
                r = c.getResources();
            // E.g. 14 sp at scaled density 3 with scale 1.5 caches 42 px and sets 63 px; keeping
            // the unscaled value stops later scale changes from compounding.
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

    @Override
    public void dispatchSetPressed(boolean pressed)
    {
        // The framework propagates the pressed state first; the listener is read once into a
        // local, so the null check and the call use the same instance.
        super.dispatchSetPressed(pressed);

        OnPressedListener pressedListener = aOnPressedListener;

        if (pressedListener != null)
            pressedListener.onPressedChanged(this, pressed);
    }

    @Override
    public void setOnPressedChangedListener(OnPressedListener listener)
    {
        this.aOnPressedListener = listener;
    }
}
