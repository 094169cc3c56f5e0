/*
 * Builds a legend screen that slides in and out, colors the bold passages of each legend text, and
 * closes when its close button is tapped. onCreateView inflates the layout and runs colorizeBolds
 * on each legend TextView. The close button routes to closeMe, which pops the back stack only
 * while this fragment is the active overlay.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.ui.util.TypefaceCache;

public class CurveInfoFragment extends AbstractFragment
{
	{
		// The instance initializer runs on every construction, after the superclass constructor,
		// so these inherited tags are set for every instance.
		TAG = "CurveInfoFragment";
		TRACK_TAG = "/CurveView/Keys";
	}

	@Override
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState)
	{
		final View lRoot = aInflater.inflate(R.layout.fragment_curve_info, aContainer, false);

		colorizeBolds(lRoot.findViewById(R.id.curve_legend_cycle), 0xff424240);
		// Only the bleeding-type and cervical-mucus legends get their own colors; the other seven
		// legends share one.
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_bleeding_type), 0xff990000);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_cervical_mucus), 0xff339999);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_sexual_intercourse), 0xff424240);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_medications), 0xff424240);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_mittelschmerz), 0xff424240);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_lh_test), 0xff424240);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_pregnant), 0xff424240);
		colorizeBolds(lRoot.findViewById(R.id.curve_legend_comment), 0xff424240);

		final View lBtnClose = lRoot.findViewById(R.id.btn_info_close);

		// If the layout has no close button, no click handler is set.
		if (lBtnClose != null)
			lBtnClose.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { closeMe(); }});

		return lRoot;
	}

	/**
	 * Turns the text's StyleSpans into TypefaceCacheStyleSpans, then adds a ForegroundColorSpan in
	 * aColor over every bold one, using the same range and flags. Views that are not TextViews, or
	 * whose text is not Spanned, are left as they are.
	 */
	private static void colorizeBolds(final View aView, final int aColor)
	{
		if (aView instanceof TextView)
		{
			final TextView  lView    = (TextView) aView;
			final CharSequence lSource = TypefaceCache.updateStyleSpans(lView.getText());

			if (lSource instanceof Spanned)
			{
				final int lLength = lSource.length();

				// When the text holds no span of this type, the copy and setText are skipped.
				if (((Spanned) lSource).getSpans(0, lLength, TypefaceCache.TypefaceCacheStyleSpan.class).length > 0)
				{
					// valueOf reuses lSource when it is already a SpannableString and copies it
					// otherwise. The spans are then read from lTarget, because their range and
					// flags are what each color span must match.
					final SpannableString lTarget = SpannableString.valueOf(lSource);
					final TypefaceCache.TypefaceCacheStyleSpan[] lSpans = lTarget.getSpans(0, lLength, TypefaceCache.TypefaceCacheStyleSpan.class);

					for (int i=0; i<lSpans.length; i++)
						if (lSpans[i].isBold())
							lTarget.setSpan(new ForegroundColorSpan(aColor), lTarget.getSpanStart(lSpans[i]), lTarget.getSpanEnd(lSpans[i]), lTarget.getSpanFlags(lSpans[i]));

					lView.setText(lTarget);
				}
			}
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		// transit and nextAnim are ignored; every enter uses slide_in and every exit uses
		// slide_out.
		if (enter)
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);

		return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
	}

	private void closeMe()
	{
		final Fragment lFragment = getActiveOverlayFragment();
		final FragmentManager lManager = getActivity().getSupportFragmentManager();

		// A tap that arrives after another overlay has become active leaves the back stack alone,
		// so it cannot pop that other fragment.
		if (lFragment == this)
		{
			lManager.popBackStack();
		}
	}
}
