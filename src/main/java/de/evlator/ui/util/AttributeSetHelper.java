/*
 * Holds a sorted, duplicate-free set of attribute ids and passes it to
 * Context.obtainStyledAttributes. Because the array stays sorted, indexOf gives each attribute's
 * position in the returned TypedArray by binary search, and add keeps this true by re-sorting.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

public class AttributeSetHelper {

	private int[] attributes;
		
	/**
	 * Sorts the given array in place. When it has no duplicates, that same array becomes the
	 * field, so the caller's varargs array is shared and reordered.
	 */
	public AttributeSetHelper(int... attributes) {
		if (attributes != null) {
			int length = attributes.length;
			Arrays.sort(attributes);
			// Removes duplicates by shifting the tail left and retrying the same index. For
			// example, {3,1,3} sorts to {1,3,3}, then shrinks to length 2, giving {1,3}.
			for (int i = 1; i < length; i++) {
				if (attributes[i] == attributes[i - 1]) {
					System.arraycopy(attributes, i + 1, attributes, i, length - i - 1);
					length--;
					i--;
				}
			}
			if (length != attributes.length) {
				this.attributes = new int[length];
				System.arraycopy(attributes, 0, this.attributes, 0, length);
			} else {
				this.attributes = attributes;
			}
		} else {
			this.attributes = new int[0];
		}
	}
	
	public void add(int attr) {
		// The search needs the sorted array, so a duplicate id is ignored.
		if (Arrays.binarySearch(attributes, attr) < 0) {
			int[] a = new int[attributes.length + 1];
			System.arraycopy(attributes, 0, a, 0, attributes.length);
			a[a.length - 1] = attr;
			Arrays.sort(a);
			attributes = a;
		}
	}
	
	public int indexOf(int attr) {
		// Negative when the attribute is absent.
		return Arrays.binarySearch(attributes, attr);
	}
	
	public TypedArray obtainStyledAttributes(Context context, AttributeSet set) {
		return context.obtainStyledAttributes(set, attributes);
	}
}
