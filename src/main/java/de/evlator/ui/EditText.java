/*
 * Extends the AppCompat text field with custom XML attributes that the three-argument constructor
 * reads, and the other two constructors delegate there. The attributes pick a typeface, either by
 * a font family number or by an asset path plus weight, and name methods of the context class that
 * are called by reflection on text changes (onChanged) and on editor actions (onSubmit). Below API
 * 11, where the framework has no view alpha, alpha is kept in a field: setAlpha records it and
 * redraws, and onDraw paints the text through a translucent layer.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import de.evlator.neunmonate.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Diese Klasse stellt bei Geräten vor 3.0 eine Anpassung an Honeycomb dar.
 * 
 */
public class EditText extends AppCompatEditText implements IViewAlphaBackport {
    /**
     * Used only below API 11, where getAlpha and setAlpha read and write this field instead of the
     * framework; starts fully opaque.
     */
    private float aBackportAlpha = 1.0f;

    public EditText(final Context context) {
        this(context, null);
    }

    public EditText(final Context context, final AttributeSet attrs) {
        // Passes the platform editTextStyle theme attribute as the default style, so theme
        // defaults for edit texts apply unless attrs override them.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    @SuppressWarnings("deprecation")
    public EditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Only attributes that actually have a value are visited by the index loop below, so unset
        // ones keep the defaults held in the locals.
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditText, defStyle, 0);
        String assetPath = null;
        final int size = array.getIndexCount();
        int fontFamily = -1;
        int weight = 0;
        Typeface typeface = null;
        for (int i = 0; i < size; i++) {
            final int index = array.getIndex(i);
            // Indizes der Attribute in R.styleable.EditText
            if (index == 0) {
                weight = array.getInt(index, 0);
            } else if (index == 1) {
                assetPath = array.getString(index);
            } else if (index == 2) {
                fontFamily = array.getInt(index, -1);
            } else if (index == 3) {
                // A restricted context makes inflation fail right away instead of at the first
                // text change.
                if (context.isRestricted()) {
                    throw new IllegalStateException("The onChanged attribute cannot be used within a restricted context");
                }
                final String handlerName = array.getString(index);
                if (handlerName != null) {
                    addTextChangedListener(new TextWatcher() {
                        private Method aMethod;
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        }
                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }
                        @Override
                        public void afterTextChanged(final Editable s) {
                            // The handler is looked up on the first edit and cached in aMethod. It
                            // must be a public method of the context class with one CharSequence
                            // parameter, and it receives the Editable itself.
                            if (this.aMethod == null) {
                                try {
                                    this.aMethod = getContext().getClass().getMethod(handlerName, CharSequence.class);
                                } catch (final NoSuchMethodException e) {
                                    final int id = getId();
                                    // The view's resource entry name is added to the message only
                                    // when the view has an id.
                                    final String idText = id == NO_ID ? "" : " with id '" + getContext().getResources().getResourceEntryName(id) + "'";
                                    throw new IllegalStateException("Could not find a method " + handlerName
                                        + "(View) in the activity " + getContext().getClass() + " for onChanged handler"
                                        + " on view " + EditText.this.getClass() + idText, e);
                                }
                            }
                            try {
                                // Access errors and exceptions thrown inside the handler are
                                // rethrown as IllegalStateException, with the cause attached.
                                this.aMethod.invoke(getContext(), s);
                            } catch (final IllegalAccessException e) {
                                throw new IllegalStateException("Could not execute non public method of the activity", e);
                            } catch (final InvocationTargetException e) {
                                throw new IllegalStateException("Could not execute  method of the activity", e);
                            }
                        }
                    });
                }
            } else if (index == 4) {
                if (context.isRestricted()) {
                    throw new IllegalStateException("The onSubmit attribute cannot be used within a restricted context");
                }
                final String handlerName = array.getString(index);
                if (handlerName != null) {
                    // This replaces any editor action listener set earlier. The handler here takes
                    // a View parameter and is passed this text view.
                    setOnEditorActionListener(new OnEditorActionListener() {
                        private Method aMethod;
                        @Override
                        public boolean onEditorAction(final android.widget.TextView v, final int actionId, final KeyEvent event) {
                            if (this.aMethod == null) {
                                try {
                                    this.aMethod = getContext().getClass().getMethod(handlerName, View.class);
                                } catch (final NoSuchMethodException e) {
                                    final int id = getId();
                                    final String idText = id == NO_ID ? "" : " with id '" + getContext().getResources().getResourceEntryName(id) + "'";
                                    throw new IllegalStateException("Could not find a method " + handlerName
                                        + "(View) in the activity " + getContext().getClass() + " for onSubmit handler"
                                        + " on view " + EditText.this.getClass() + idText, e);
                                }
                            }
                            try {
                                this.aMethod.invoke(getContext(), v);
                            } catch (final IllegalAccessException e) {
                                throw new IllegalStateException("Could not execute non public method of the activity", e);
                            } catch (final InvocationTargetException e) {
                                throw new IllegalStateException("Could not execute  method of the activity", e);
                            }
                            // Every editor action is reported as handled, whatever actionId is, so
                            // the default handling of the IME action does not run.
                            return true;
                        }
                    });
                }
            }
        }
        // The array is released before the typeface lookups because every needed value is already
        // in a local.
        array.recycle();
        // A font family takes precedence over an asset path. The asset, with its weight, is loaded
        // only when no family was set or TypefaceCache returned null for it, and an empty path is
        // ignored.
        if (fontFamily != -1) {
            typeface = TypefaceCache.getTypeface(context, fontFamily);
        }
        if (typeface == null && assetPath != null && assetPath.length() > 0) {
            typeface = TypefaceCache.getAssetTypeface(context, assetPath, weight);
        }
        if (typeface != null) {
            // If no typeface was resolved, the one from the base style stays.
            setTypeface(typeface);
        }
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override
    public float getAlpha() {
        // From API 11 the framework owns alpha; below that level the stored field is returned.
        if (Build.VERSION.SDK_INT >= 11) {
            return super.getAlpha();
        } else {
            return this.aBackportAlpha;
        }
    }

    @Override
    public void setAlpha(final float alpha) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.setAlpha(alpha);
        } else if (this.aBackportAlpha != alpha) {
            this.aBackportAlpha = alpha;
            // onSetAlpha takes 0..255. The value is truncated, so 0.5f becomes 127. Redraw in
            // either case; when onSetAlpha does not handle the alpha, onDraw applies it.
            onSetAlpha((int) (alpha * 255));
            invalidate();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDraw(final Canvas canvas) {
        // At full opacity the plain path runs with no offscreen layer. Otherwise the text is drawn
        // into a layer the size of the canvas, composited with the stored alpha; for example,
        // 0.25f gives 63.
        if (Build.VERSION.SDK_INT < 11 && this.aBackportAlpha < 1.0f) {
            final int layer = canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), (int) (this.aBackportAlpha * 255), Canvas.ALL_SAVE_FLAG);
            super.onDraw(canvas);
            // restoreToCount with the returned save count pops the layer and composites it, even
            // if super.onDraw left its own saves unbalanced.
            canvas.restoreToCount(layer);
        } else {
            super.onDraw(canvas);
        }
    }
}
