/*
 * Finds views in a hierarchy by type, checking a view before its children and descending only
 * through ViewGroup. findViewByClass returns the first match in that depth-first order or null.
 * findViewsByClass collects all matches into a LinkedList.
 */
package de.evlator.ui.util;

import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collection;
import java.util.LinkedList;

public class ViewUtil {

	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(View v, Class<T> clazz) {
		// The root itself counts, so a matching root is returned without a search.
		if (clazz.isInstance(v)) {
			return (T)v;
		}

		if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup)v;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				T view = findViewByClass(vg.getChildAt(i), clazz);
				if (view != null) {
					return view;
				}
			}
		}

		return null;
	}
	
	public static <T> Collection<T> findViewsByClass(View v, Class<T> clazz) {
		final Collection<T> list = new LinkedList<T>();
		findViewsByClass(v, clazz, list);
		return list;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> void findViewsByClass(View v, Class<T> clazz, Collection<T> collection) {
		// Children of a matching ViewGroup are not visited, so matches nested inside a match are
		// not collected.
		if (clazz.isInstance(v)) {
			collection.add((T)v);
			
		} else if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup)v;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				findViewsByClass(vg.getChildAt(i), clazz, collection);
			}
		}
	}
	
	public static void parseAttributes(View v, AttributeSet set, int styledAttrs) {
		parseAttributes(v, set, styledAttrs, 0);
	}
	
	public static void parseAttributes(View v, AttributeSet set, int styledAttrs, int defStyle) {
		// does nothing
	}
}
