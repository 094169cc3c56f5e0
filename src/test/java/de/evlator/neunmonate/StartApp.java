/*
 * Renders a fresh MainActivity at phone size into a PNG and prints the texts a user could read.
 * printTexts walks the view tree depth first. It skips hidden or zero-sized views and any children
 * hidden by a later sibling that covers the whole group.
 */
package de.evlator.neunmonate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would (Application, then the launcher MainActivity), lays the window
 * out at phone size, writes target/start.png and prints the visible texts. Run alone:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		final View root = activity.getWindow().getDecorView();
		// At hdpi one dp is 1.5 px, so 360×640 dp becomes 540×960 px, the size used for measuring
		// and layout.
		final int width = 540;
		final int height = 960;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/start.png. Visible texts:");
		printTexts(root);
	}

	private static void printTexts(final View view) {
		if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
			return;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			final CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				System.out.println("  " + text.toString().replace('\n', ' '));
			} else if (hint != null && hint.length() > 0) {
				// A TextView with no text prints its hint in brackets instead. Newlines become
				// spaces so each view stays on one line.
				System.out.println("  [" + hint.toString().replace('\n', ' ') + "]");
			}
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			// Children under a later sibling that covers the whole group are hidden from the eye.
			int first = group.getChildCount() - 1;
			// first stops at the last child that covers the group, or at 0. Example: with three
			// children where only child 1 covers, first is 1, children 1 and 2 print and child 0
			// is skipped. An empty group gives -1, which Math.max raises to 0, and the loop then
			// does not run.
			while (first > 0 && !covers(group.getChildAt(first), group)) {
				first--;
			}
			for (int i = Math.max(first, 0); i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}

	private static boolean covers(final View view, final View area) {
		// A view counts as covering when it is shown, at least as wide and high as area, and has a
		// background or a covering descendant.
		if (!view.isShown() || view.getWidth() < area.getWidth() || view.getHeight() < area.getHeight()) {
			return false;
		}
		if (view.getBackground() != null) {
			return true;
		}
		if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (covers(group.getChildAt(i), area)) {
					return true;
				}
			}
		}
		return false;
	}
}
