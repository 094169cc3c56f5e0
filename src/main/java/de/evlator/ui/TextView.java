/*
 * Extends the AppCompat text view with attribute-driven typefaces for the normal, pressed and
 * selected states, which drawableStateChanged swaps in as the view state changes. When
 * adjust-view-bounds is set, onMeasure shrinks a wrap-width view to its widest line. When an
 * ellipsis sequence is set, onLayout replaces the text with a trimmed copy that fits the height,
 * and requestLayout puts aOrigText back so the next layout can trim again. Text size can follow a
 * global scale, with the observer registered only while the view is attached to a window. setText
 * also swaps mailto links for a span that first tries a handler on the host context.
 */
package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatTextView;

import de.evlator.neunmonate.R;
import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.ui.util.ViewUtil;

public class TextView extends AppCompatTextView implements IViewAlphaBackport, IViewOrientationVisibility, GlobalTextScaleService.IGlobalTextScaleObserver {

	/**
	 * Guards against re-entry, since onMeasure calls measure(), which calls onMeasure again.
	 */
	private boolean aOnMeasureRunning;

	/**
	 * Trimming to the available height happens only while this is non-null.
	 */
	private CharSequence aTrimEllipsis;

	/**
	 * Last text set from outside; the trimmed copy never overwrites it.
	 */
	private CharSequence aOrigText;

	/**
	 * Cached trim result, valid for aTrimmedTextLines lines at aTrimmedTextWidth pixels; a line
	 * count of zero forces recomputation.
	 */
	private CharSequence aTrimmedText;

	private int aTrimmedTextLines;

	private int aTrimmedTextWidth;

	/**
	 * True while the trimmed copy is the displayed text, so requestLayout knows to restore
	 * aOrigText.
	 */
	private boolean aTrimmedTextSet;

	private boolean aWindowAttached;

	private float aBackportAlpha = 1f;

	/**
	 * 0 means visible in every orientation; otherwise it holds the Configuration orientation in
	 * which the view is shown.
	 */
	private int aOrientationVisibility = 0;

	private boolean aAdjustViewBounds = false;

	private boolean aGlobalTextScaleAware;

	/**
	 * Id of a view whose visibility mirrors this one; -1 matches NO_ID and disables relaying.
	 */
	private int aRelayVibilityTarget = -1;

	/**
	 * Unscaled text size in pixels; the displayed size is this value times aGlobalTextScale.
	 */
	private float aTextSizeCached;

	private float aGlobalTextScale;

	private Typeface aTypefaceSelected;

	private Typeface aTypefacePressed;

	private Typeface aTypefaceNormal;

	public TextView(Context pContext) {

		this(pContext, null);

	}

	public TextView(Context pContext, AttributeSet pAttrs) {

		this(pContext, pAttrs, android.R.attr.textViewStyle);

	}

	public TextView(Context pContext, AttributeSet pAttrs, int pDefStyle) {

		this(pContext, pAttrs, pDefStyle, 0);

	}

	@SuppressLint("NewApi")
	public TextView(Context pContext, AttributeSet pAttrs, int pDefStyle, int pDefStyleResId) {

		super(pContext, pAttrs, pDefStyle);

		/*
		 * setup painter with anti-alias, kerning, dithering and linear text
		 */
		getPaint().setFlags(getPaint().getFlags() | Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG | Paint.DITHER_FLAG | Paint.LINEAR_TEXT_FLAG);

		/*
		 * parse attributes
		 */
		int aNormalStyle = NO_ID;

		int aSelectedStyle = NO_ID;
		int aPressedStyle = NO_ID;

		// Resolved from the theme using both the default style attribute and the default style
		// resource.
		final TypedArray aArray = pContext.getTheme().obtainStyledAttributes(pAttrs, R.styleable.TextView, pDefStyle, pDefStyleResId);
		final int aCount = aArray.getIndexCount();

		String aNormalAssetName = null;
		String aPressedAssetName = null;
		String aSelectedAssetName = null;

		boolean aLinkUnderline = false;

		int aTypefaceResId = NO_ID;

		String aOnClickMethod = null;

		// Attributes are matched by their styleable index; any other index is ignored.
		for (int i = 0; i < aCount; ++i) {

			final int aAttr = aArray.getIndex(i);

			if (aAttr == 2) {

				aAdjustViewBounds = aArray.getBoolean(aAttr, false);

			}

			else if (aAttr == 1) {

				aNormalStyle = aArray.getInt(aAttr, NO_ID);

			}

			else if (aAttr == 35) {

				aLinkUnderline = aArray.getBoolean(aAttr, false);

			}

			else if (aAttr == 7) {

				aNormalAssetName = aArray.getString(aAttr);

			}

			else if (aAttr == 11) {

				aGlobalTextScaleAware = aArray.getBoolean(aAttr, false);

			}

			else if (aAttr == 32) {

				aRelayVibilityTarget = aArray.getResourceId(aAttr, NO_ID);

			}

			else if (aAttr == 8) {

				aPressedAssetName = aArray.getString(aAttr);

			}

			else if (aAttr == 9) {

				aSelectedAssetName = aArray.getString(aAttr);

			}

			else if (aAttr == 33) {

				aPressedStyle = aArray.getInt(aAttr, NO_ID);

			}

			else if (aAttr == 34) {

				aSelectedStyle = aArray.getInt(aAttr, NO_ID);

			}

			else if (aAttr == 10) {

				aTypefaceResId = aArray.getInt(aAttr, 1424);

			}

			else if (aAttr == 5) {

				aOnClickMethod = aArray.getString(aAttr);

			}

		}

		// Every value has been copied into locals or fields, so the array can be recycled before
		// the values are applied.
		aArray.recycle();

		/*
		 * initialize typeface styles
		 */
		if (aNormalStyle == NO_ID) {

			aNormalStyle = Typeface.NORMAL;

		}

		// Pressed and selected styles fall back to the normal style.
		if (aPressedStyle == NO_ID) {

			aPressedStyle = aNormalStyle;

		}

		if (aSelectedStyle == NO_ID) {

			aSelectedStyle = aNormalStyle;

		}

		// A typeface resource sets all three typefaces, so the asset names below are then skipped.
		if (aTypefaceResId != NO_ID) {

			aTypefaceSelected = aTypefacePressed = aTypefaceNormal = TypefaceCache.getTypeface(pContext, aTypefaceResId);

		}

		/*
		 * default typeface
		 */
		if (aTypefaceNormal == null) {

			// If the normal asset cannot be loaded, aTypefaceNormal stays null; without an asset
			// name, the current typeface becomes the normal one.
			if (aNormalAssetName != null && aNormalAssetName.length() > 0) {

				final Typeface aNormalTypeface = TypefaceCache.getAssetTypeface(pContext, aNormalAssetName, aNormalStyle);

				if (aNormalTypeface != null) {

					// Only the normal typeface is applied now; the pressed and selected ones are
					// applied later by drawableStateChanged.
					setTypeface(aTypefaceNormal = aNormalTypeface, aNormalStyle);

				}

			}

			else {

				aTypefaceNormal = getTypeface();

			}

		}

		/*
		 * pressed typeface
		 */
		if (aTypefacePressed == null) {

			if (aPressedAssetName != null && aPressedAssetName.length() > 0) {

				final Typeface aPressedTypeface = TypefaceCache.getAssetTypeface(pContext, aPressedAssetName, aPressedStyle);

				if (aPressedTypeface != null) {

					aTypefacePressed = aPressedTypeface;

				}

				else {

					// Unlike the selected fallback, a failed pressed asset derives from the
					// current typeface rather than from aTypefaceNormal.
					aTypefacePressed = TypefaceCache.getAssetTypeface(getTypeface(), aPressedStyle);

				}

			}

			else {

				aTypefacePressed = TypefaceCache.getAssetTypeface(aTypefaceNormal, aPressedStyle);

			}

		}

		/*
		 * selected typeface
		 */
		if (aTypefaceSelected == null) {

			if (aSelectedAssetName != null && aSelectedAssetName.length() > 0) {

				final Typeface aSelectedTypeface = TypefaceCache.getAssetTypeface(pContext, aSelectedAssetName, aSelectedStyle);

				if (aSelectedTypeface != null) {

					aTypefaceSelected = aSelectedTypeface;

				}

				else {

					aTypefaceSelected = TypefaceCache.getAssetTypeface(aTypefaceNormal, aSelectedStyle);

				}

			}

			else {

				aTypefaceSelected = TypefaceCache.getAssetTypeface(aTypefaceNormal, aSelectedStyle);

			}

		}

		/*
		 * add underline to paint flags
		 */
		if (aLinkUnderline) {

			// The underline flag is set on the paint, so it underlines all text of this view.
			getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);

		}

		ViewUtil.parseAttributes(this, pAttrs, pDefStyle, pDefStyleResId);

		/*
		 * initialize global text scaling
		 */
		if (aGlobalTextScaleAware) {

			// The size resolved from attributes becomes the unscaled base; no observer is
			// registered here, since the view is not yet attached.
			aTextSizeCached = getTextSize();

			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

			updateGlobalScaledTextSize();

		}

	}

	@Override
	protected void onConfigurationChanged(Configuration pNewConfig) {

		super.onConfigurationChanged(pNewConfig);

		// Example: with portrait stored, rotating to landscape hides the view and rotating back
		// shows it again.
		if (aOrientationVisibility != 0) {

			if (aOrientationVisibility == pNewConfig.orientation) {

				setVisibility(View.VISIBLE);

			}

			else {

				setVisibility(View.GONE);

			}

		}

		if (aTrimEllipsis != null) {

			// A new orientation can change the width and height, so the text is laid out and
			// trimmed again.
			requestLayout();

		}

	}

	/**
	 * Get view visibility in orientations.
	 *
	 * @return 0 (always visible), {@link Configuration#ORIENTATION_LANDSCAPE}
	 * or {@link Configuration#ORIENTATION_PORTRAIT}.
	 */
	@Override
	public int getOrientationVisibility() {

		return aOrientationVisibility;

	}

	/**
	 * Set view visibility in orientations.
	 *
	 * @param pVisibility - 0 to show it always,
	 * {@link Configuration#ORIENTATION_LANDSCAPE} to show only in landscape mode
	 * or {@link Configuration#ORIENTATION_PORTRAIT} to show only in portrait mode.
	 */
	@Override
	public void setOrientationVisibility(int pVisibility) {

		if (aOrientationVisibility != pVisibility) {

			if (pVisibility == 0) {

				setVisibility(View.VISIBLE);

			}

			else if (pVisibility == Configuration.ORIENTATION_LANDSCAPE || pVisibility == Configuration.ORIENTATION_PORTRAIT) {

				if (getResources().getConfiguration().orientation == pVisibility) {

					setVisibility(View.VISIBLE);

				}

				else {

					setVisibility(View.GONE);

				}

			}

			else {

				// Values other than 0, landscape or portrait are ignored and not stored.
				return;

			}

			aOrientationVisibility = pVisibility;

		}

	}

	@SuppressLint("NewApi")
	@Override
	public float getAlpha() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			return super.getAlpha();

		}

		else {

			// Before Honeycomb the platform View has no alpha property, so the value is kept here
			// and applied in dispatchDraw.
			return aBackportAlpha;

		}

	}

	@SuppressLint("NewApi")
	@Override
	public void setAlpha(float pAlpha) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			super.setAlpha(pAlpha);

		}

		else if (aBackportAlpha != pAlpha) {

			aBackportAlpha = pAlpha;

			// Converts to the 0 to 255 range; for example, 0.5 becomes 127.
			onSetAlpha((int)(aBackportAlpha * 255));

			invalidate();

		}

	}

	@SuppressLint("NewApi")
	@Override
	protected void dispatchDraw(Canvas pCanvas) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && aBackportAlpha < 1f) {

			// Draws the content into an offscreen layer with the backport alpha, then restores the
			// canvas so later drawing is not faded.
			final int aSaveCount = pCanvas.saveLayerAlpha(0, 0, pCanvas.getWidth(), pCanvas.getHeight(), (int)(aBackportAlpha * 255), Canvas.ALL_SAVE_FLAG);
			
			super.dispatchDraw(pCanvas);
			
			pCanvas.restoreToCount(aSaveCount);

		}

		else {

			super.dispatchDraw(pCanvas);

		}

	}

	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {

		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);

		/*
		 * optimize view size (adjust view bounds)
		 */
		if (!aOnMeasureRunning && aAdjustViewBounds && MeasureSpec.getMode(pWidthMeasureSpec) == MeasureSpec.AT_MOST) {

			// Only an AT_MOST width with adjust-view-bounds enabled is narrowed; the flag set here
			// makes the nested measure() below a plain measure.
			aOnMeasureRunning = true;

			try {

				final Layout aLayout = getLayout();

				if (aLayout != null) {

					int aWidth = 0;

					final int aLines = aLayout.getLineCount();

					for (int i = 0; i < aLines; ++i) {

						// Takes the widest line rounded up; for example, line widths 120.3 and 98
						// give 121.
						aWidth = Math.max(aWidth, (int)Math.ceil(aLayout.getLineWidth(i)));

					}

					/*
					 * add compound drawable sizes
					 */
					final Drawable[] aDrawables = getCompoundDrawables();

					if (aDrawables != null) {

						/* Drawable Left */
						if (aDrawables[0] != null) {

							// Left and right drawables add their share of compound padding, which
							// is compound padding minus plain padding; top and bottom drawables
							// only raise the width to their own intrinsic width.
							aWidth += getCompoundPaddingLeft() - getPaddingLeft();

						}

						/* Drawable Right */
						if (aDrawables[2] != null) {

							aWidth +=  getCompoundPaddingRight() - getPaddingRight();

						}

						/* Drawable Top */
						if (aDrawables[1] != null) {

							aWidth = Math.max(aWidth, aDrawables[1].getIntrinsicWidth());

						}

						/* Drawable Bottom */
						if (aDrawables[3] != null) {

							aWidth = Math.max(aWidth, aDrawables[3].getIntrinsicWidth());

						}

					}

					// Plain padding for both sides is added once, after the drawable terms.
					aWidth += getPaddingLeft() + getPaddingRight();

					// Measures again, with the computed width as an AT_MOST limit, only when it
					// differs from the current result.
					if (aWidth != getMeasuredWidth()) {

						pWidthMeasureSpec = MeasureSpec.makeMeasureSpec(aWidth, MeasureSpec.AT_MOST);

						measure(pWidthMeasureSpec, pHeightMeasureSpec);

					}

				}

			}

			finally {

				aOnMeasureRunning = false;

			}

		}

	}

	@Override
	protected void onLayout(boolean pChanged, int pLeft, int pTop, int pRight, int pBottom) {

		if (aTrimEllipsis != null) {

			final Layout aLayout = getLayout();

			if (aLayout != null) {

				// Content height available inside the vertical padding.
				final int aHeightAvail = (pBottom - pTop) - getPaddingTop() - getPaddingBottom();

				if (aLayout.getHeight() > aHeightAvail) {

					final int aLines = aLayout.getLineCount();

					CharSequence aTrimmedText;

					// Scans upward for the last line whose bottom fits: line bottoms of 20, 40 and
					// 60 with 45 available stop at i = 1, keeping two lines.
					for (int i = aLines - 1; i >= 0; --i) {

						if (aLayout.getLineBottom(i) <= aHeightAvail) {

							aTrimmedText = trimText(aLayout, i + 1);

							// trimText returns the cached object when the line count and width are
							// unchanged, so a different reference means a new trim.
							if (aTrimmedText != this.aTrimmedText) {

								this.aTrimmedText = aTrimmedText;

								this.aTrimmedTextLines = i + 1;

								this.aTrimmedTextWidth = aLayout.getWidth();

								this.aTrimmedTextSet = false;

							}

							if (!aTrimmedTextSet) {

								// The setText override sees the trimmed reference and keeps
								// aOrigText; aTrimmedTextSet becomes true only afterwards, so a
								// requestLayout issued inside setText does not restore the
								// original.
								setText(this.aTrimmedText);

								forceLayout();

								this.aTrimmedTextSet = true;

							}

							break;

						}

					}

				}

			}

		}

		super.onLayout(pChanged, pLeft, pTop, pRight, pBottom);

	}

	private CharSequence trimText(Layout pLayout, int pAllowedLines) {

		// Reuses the last result when the allowed line count and the layout width match the cache.
		if (aTrimmedTextLines == pAllowedLines && aTrimmedTextWidth == pLayout.getWidth()) {

			return aTrimmedText;

		}

		final CharSequence aText = aOrigText;

		final int aTrimCount = aTrimEllipsis.length();

		// Bounds of the first line that does not fit; the loop moves the cut to that line's first
		// space, tab, comma or hyphen, or to its end if it has none.
		int iTrimStart = pLayout.getLineStart(pAllowedLines);
		final int iTrimEnd = pLayout.getLineEnd(pAllowedLines);

		char aChar;

		for (; iTrimStart < iTrimEnd; ++iTrimStart) {

			aChar = aText.charAt(iTrimStart);

			if (aChar == ' ' || aChar == '\t' || aChar == ',' || aChar == '-') {

				break;

			}

		}

		// Keeps the text before the cut, shortened by the ellipsis length, and appends the
		// ellipsis: a cut at 50 with a one-character ellipsis keeps 49 characters.
		final SpannableStringBuilder aTrimmedTextSpannable = new SpannableStringBuilder(aText, 0, iTrimStart - aTrimCount).append(aTrimEllipsis);

		// A DynamicLayout reflows as the builder is edited, so the loop below sees the line count
		// after each deletion; top and bottom padding are included if the source layout had any.
		final Layout aTrimmedLayout = new DynamicLayout(aTrimmedTextSpannable,
															   getPaint(),
															   pLayout.getWidth(),
															   pLayout.getAlignment(),
															   pLayout.getSpacingMultiplier(),
															   pLayout.getSpacingAdd(),
															   (pLayout.getTopPadding() != 0 || pLayout.getBottomPadding() != 0));

		// remove characters in front of the ellipsis until the text fits
		for (int aTrimLength = iTrimStart - aTrimCount; aTrimLength > 0 && aTrimmedLayout.getLineCount() > pAllowedLines; --aTrimLength) {

			// Deletes the character just before the ellipsis; stops once the text fits or nothing
			// precedes the ellipsis.
			aTrimmedTextSpannable.replace(aTrimLength - 1, aTrimLength, "", 0, 0);

		}

		return aTrimmedTextSpannable;

	}

	@Override
	public void requestLayout() {

		super.requestLayout();

		// Puts the full text back so the coming layout measures it and can trim again for the new
		// size.
		if (aTrimmedTextSet) {

			aTrimmedTextSet = false;

			setText(aOrigText);

		}

	}

	@Override
	public void setText(CharSequence pText, BufferType pType) {

		// Only text from outside becomes the original and clears the trimmed state; the trimmed
		// copy passes through untouched.
		if (pText != aTrimmedText) {

			this.aOrigText = pText;

			this.aTrimmedTextSet = false;

			this.aTrimmedTextLines = 0;

		}

		URLSpan[] aURLSpans = null;

		// URL spans of the input are read before super.setText, so they can be compared with the
		// spans on the stored text.
		if (pType == BufferType.SPANNABLE && pText != null && pText instanceof Spanned && getAutoLinkMask() != 0) {

			aURLSpans = ((Spanned)pText).getSpans(0, pText.length(), URLSpan.class);

		}

		final Spannable aSpannable;

		super.setText(pText, pType);

		final CharSequence aText = getText();

		// Each mailto span on the stored text is replaced by a MailToURLSpan with the same range
		// and flags.
		if (getAutoLinkMask() != 0 && aText instanceof Spannable && aURLSpans != null && aURLSpans.length > 0) {

			aSpannable = (Spannable)aText;

			URLSpan[] aFoundedURLSpans = aSpannable.getSpans(0, aText.length(), URLSpan.class);

			for (int i = 0; i < aFoundedURLSpans.length; ++i) {

				if (aFoundedURLSpans[i].getURL().startsWith("mailto:")) {

					final MailToURLSpan aMailToURLSpan = new MailToURLSpan(aFoundedURLSpans[i].getURL());

					final int aSpanStart = aSpannable.getSpanStart(aFoundedURLSpans[i]);
					final int aSpanEnd = aSpannable.getSpanEnd(aFoundedURLSpans[i]);
					final int aSpanFlags = aSpannable.getSpanFlags(aFoundedURLSpans[i]);

					aSpannable.removeSpan(aFoundedURLSpans[i]);
					aSpannable.setSpan(aMailToURLSpan, aSpanStart, aSpanEnd, aSpanFlags);

					aFoundedURLSpans[i] = aMailToURLSpan;

				}

			}

			// If the stored text carries no URL spans, those from the input are copied onto it at
			// their original positions, and LinkMovementMethod makes them clickable.
			if (aFoundedURLSpans.length == 0 && pText instanceof Spanned) {

				aURLSpans = ((Spanned)pText).getSpans(0, pText.length(), URLSpan.class);

				if (aURLSpans.length > 0) {

					for (int iSpan = 0; iSpan < aURLSpans.length; ++iSpan) {

						final int aSpanStart = ((Spanned)pText).getSpanStart(aURLSpans[iSpan]);
						final int aSpanEnd = ((Spanned)pText).getSpanEnd(aURLSpans[iSpan]);
						final int aSpanFlags = ((Spanned)pText).getSpanFlags(aURLSpans[iSpan]);

						aSpannable.setSpan(aURLSpans[iSpan], aSpanStart, aSpanEnd, aSpanFlags);

					}

					setMovementMethod(LinkMovementMethod.getInstance());

				}

			}

		}

	}

	public boolean isGlobalTextScaleAware() {

		return aGlobalTextScaleAware;

	}

	public void setGlobalTextScaleAware(boolean pGlobalTextScaleAware) {

		if (aGlobalTextScaleAware != pGlobalTextScaleAware) {

			aGlobalTextScaleAware = pGlobalTextScaleAware;

			// Enabling takes the current size as the unscaled base; if the view is not attached,
			// registration waits for onAttachedToWindow.
			if (aGlobalTextScaleAware) {

				aTextSizeCached = getTextSize();

				if (aWindowAttached) {

					GlobalTextScaleService.registerObserver(this);

					aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

					updateGlobalScaledTextSize();

				}

			}

			else {

				// Disabling resets the scale to 1, so the update restores the unscaled base size.
				aGlobalTextScale = 1f;

				if (aWindowAttached) {

					GlobalTextScaleService.unregisterObserver(this);

				}

				updateGlobalScaledTextSize();

			}

		}

	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		aWindowAttached = true;

		if (aGlobalTextScaleAware) {

			GlobalTextScaleService.registerObserver(this);

			// Rereads the scale, since changes made while detached were not observed.
			aGlobalTextScale = GlobalTextScaleService.getTextScale(getContext());

			updateGlobalScaledTextSize();

		}

		relayVisiblity();

	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		aWindowAttached = false;

		if (aGlobalTextScaleAware) {

			GlobalTextScaleService.unregisterObserver(this);

		}

	}

	@Override
	public void onGlobalTextScaleChanged(float pTextScale) {

		// The scale is stored even when the view is not aware, but it is applied only when aware.
		aGlobalTextScale = pTextScale;

		if (aGlobalTextScaleAware) {

			updateGlobalScaledTextSize();

		}

	}

	@Override
	public void setTextSize(int pUnit, float pSize) {

		if (aGlobalTextScaleAware) {

			final Context aContext = getContext();
			final Resources aResources = aContext == null ? Resources.getSystem() : aContext.getResources();
			final DisplayMetrics aMetrics = aResources.getDisplayMetrics();
			
			// Converts to pixels, stores that as the base, then applies the scale: 14sp at scaled
			// density 2 with scale 1.5 gives a 28px base and 42px shown.
			aTextSizeCached = TypedValue.applyDimension(pUnit, pSize, aMetrics);
			pSize = aTextSizeCached * aGlobalTextScale;
			pUnit = TypedValue.COMPLEX_UNIT_PX;

		}

		super.setTextSize(pUnit, pSize);

	}

	private void updateGlobalScaledTextSize() {

		// Calls the superclass directly so the override does not overwrite aTextSizeCached with
		// the scaled size.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, aTextSizeCached * aGlobalTextScale);

	}

	@Override
	public void setVisibility(int pVisibility) {

		super.setVisibility(pVisibility);

		relayVisiblity();

	}

	private void relayVisiblity() {

		if (aRelayVibilityTarget == NO_ID) {

			return;

		}

		ViewParent aParent = getParent();
		View aView;

		// Walks up the ancestors and searches each one's subtree for the target id, so the nearest
		// ancestor containing it wins and the rest are skipped.
		while (aParent != null) {

			if (aParent instanceof View) {

				aView = ((View)aParent).findViewById(aRelayVibilityTarget);

				if (aView != null) {

					aView.setVisibility(getVisibility());

					return;

				}

			}

			aParent = aParent.getParent();

		}

	}

	public void setEllipsisSequence(CharSequence pTrimEllipsis) {

		// Compared by reference; null turns trimming off, and zeroing the line count makes the
		// next trim recompute.
		if (pTrimEllipsis != this.aTrimEllipsis) {

			this.aTrimEllipsis = pTrimEllipsis;

			this.aTrimmedTextLines = 0;

			requestLayout();

		}

	}

	@Override
	protected void drawableStateChanged() {

		super.drawableStateChanged();

		// Pressed takes precedence over selected; super.setTypeface is used so the override does
		// not replace aTypefaceNormal.
		if (aTypefacePressed != null && isPressed()) {

			final Typeface aTypeface = getTypeface();

			if (aTypeface != aTypefacePressed) {

				super.setTypeface(aTypefacePressed);

			}

		}

		else if (aTypefaceSelected != null && isSelected()) {

			final Typeface aTypeface = getTypeface();

			if (aTypeface != aTypefaceSelected) {

				super.setTypeface(aTypefaceSelected);

			}

		}

		else {

			final Typeface aTypeface = getTypeface();

			if (aTypeface != aTypefaceNormal) {

				super.setTypeface(aTypefaceNormal);

			}

		}

	}

	@Override
	public void setTypeface(Typeface pTypeface) {

		super.setTypeface(pTypeface);

		// A typeface set from outside becomes the normal one that state changes revert to.
		if (pTypeface != aTypefaceNormal) {

			aTypefaceNormal = pTypeface;

		}

	}

	/**
	 * A URL span whose click first looks for a public onMailToClicked(View, String) method on the
	 * view's context and its base contexts and invokes it through reflection. It falls back to the
	 * default URL handling when none succeeds.
	 */
	private static class MailToURLSpan extends URLSpan {

		public MailToURLSpan(String pUrl) {

			super(pUrl);

		}

		@Override
		public void onClick(View pWidget) {

			/*
			 * search for host context and try first to call mailto handler
			 */
			Context aContext = pWidget.getContext();

			while (aContext != null) {

				try {

					// Restricted contexts are skipped; a missing method or a failing call is
					// swallowed and the next base context is tried.
					if (!aContext.isRestricted()) {

						aContext.getClass().getMethod("onMailToClicked", View.class, String.class).invoke(aContext, pWidget, getURL());

						return;

					}

				}

				catch (Throwable th) {}

				// Stops when the context is not a wrapper or wraps itself, which would otherwise
				// loop forever.
				if (aContext instanceof ContextWrapper && aContext != ((ContextWrapper)aContext).getBaseContext()) {

					aContext = ((ContextWrapper)aContext).getBaseContext();

				}

				else {

					aContext = null;

				}

			}

			// mailto handler not found
			super.onClick(pWidget);

		}

	}

}
