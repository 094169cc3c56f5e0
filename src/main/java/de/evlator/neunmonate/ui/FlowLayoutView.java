package de.evlator.neunmonate.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;

/**
 * Shows one child per adapter item, side by side in rows that wrap at the view's width. The child
 * at the selected position is marked selected.
 */
public class FlowLayoutView extends AdapterView<Adapter> {

	private Adapter aAdapter;
	private int aSelection = INVALID_POSITION;

	private final DataSetObserver aObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	public FlowLayoutView(final Context context) {
		this(context, null);
	}

	public FlowLayoutView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FlowLayoutView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public Adapter getAdapter() {
		return aAdapter;
	}

	@Override
	public void setAdapter(final Adapter adapter) {
		if (aAdapter != null) aAdapter.unregisterDataSetObserver(aObserver);
		aAdapter = adapter;
		if (aAdapter != null) aAdapter.registerDataSetObserver(aObserver);
		fillChildren();
	}

	/**
	 * Null when nothing or a position without a child is selected.
	 */
	@Override
	public View getSelectedView() {
		return getChildAt(aSelection);
	}

	/**
	 * May be called before setAdapter; the position is kept and applied to the children built
	 * later. A position without a child leaves every child unselected.
	 */
	@Override
	public void setSelection(final int position) {
		aSelection = position;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			getChildAt(i).setSelected(i == position);
		}
	}

	private void fillChildren() {
		removeAllViewsInLayout();
		if (aAdapter != null) {
			for (int i = 0, n = aAdapter.getCount(); i < n; i++) {
				final View child = aAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) params = generateDefaultLayoutParams();
				addViewInLayout(child, -1, params, true);
				child.setSelected(i == aSelection);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int width = 0;
		int height = 0;
		int rowWidth = 0;
		int rowHeight = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			// A child that doesn't fit behind others starts a new row.
			if (rowWidth > 0 && rowWidth + child.getMeasuredWidth() > maxWidth) {
				width = Math.max(width, rowWidth);
				height += rowHeight;
				rowWidth = 0;
				rowHeight = 0;
			}
			rowWidth += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		width = Math.max(width, rowWidth);
		height += rowHeight;
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		final int maxRight = right - left - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int rowHeight = 0;
		for (int i = 0, n = getChildCount(); i < n; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			final int w = child.getMeasuredWidth();
			final int h = child.getMeasuredHeight();
			// Same wrapping rule as onMeasure.
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w;
			rowHeight = Math.max(rowHeight, h);
		}
	}

}
