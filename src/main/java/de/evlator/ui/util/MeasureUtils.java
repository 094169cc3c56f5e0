/*
 * Helpers for View.onMeasure that turn a MeasureSpec pair and an intrinsic content size into a
 * measured size. The aspect-ratio variants scale the content through GraphicUtils.measureScale
 * (fit inside) or measureScaleOverscan (fill). Then they clamp each side by its own mode, EXACTLY
 * or AT_MOST. Both return the result Point, reusing the caller's when one is given.
 */
package de.evlator.ui.util;

import android.graphics.Point;
import android.view.View.MeasureSpec;

public final class MeasureUtils {

	private MeasureUtils() { }

	public static int getMeasuredSize(int size, int measureSpec) {
		switch(MeasureSpec.getMode(measureSpec)) {
		// Unknown modes are treated as UNSPECIFIED and return the desired size.
		default:
		case MeasureSpec.UNSPECIFIED:
			return size;
		case MeasureSpec.AT_MOST:
			return Math.min(size, MeasureSpec.getSize(measureSpec));
		case MeasureSpec.EXACTLY:
			return MeasureSpec.getSize(measureSpec);
		}
	}
	
	public static Point measureDimensionWithAspectRatio(int width, int height, int widthMeasureSpec, int heightMeasureSpec, Point result) {
		return measureDimensionWithAspectRatio(width, height, 0, 0, 0, 0, widthMeasureSpec, heightMeasureSpec, result);
	}

	public static Point measureDimensionWithAspectRatio(int width, int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int widthMeasureSpec, int heightMeasureSpec, Point result) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (result == null) {
			result = new Point();
		}
		
		// When both sides are exact, the aspect ratio is ignored.
		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			// Exact size
			//
			result.x = widthSize;
			result.y = heightSize;
		}
		else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			// Not constrained in any directions
			//
			result.x = paddingLeft + width + paddingRight;
			result.y = paddingTop + height + paddingBottom;
		}
		else {
			// Available space without padding
			//
			final int contentWidth = widthSize - paddingLeft - paddingRight;
			final int contentHeight = heightSize - paddingTop - paddingBottom;

			// Calculate scale
			//
			float scale;

			if (widthMode == MeasureSpec.UNSPECIFIED) {
				// Constrained vertical
				//
				scale = GraphicUtils.measureScale(Integer.MAX_VALUE, contentHeight, width, height);
			}
			else if (heightMode == MeasureSpec.UNSPECIFIED) {
				// Constrained horizontal
				//
				scale = GraphicUtils.measureScale(contentWidth, width);
			}
			else {
				// Make view completely visible
				//
				scale = GraphicUtils.measureScale(contentWidth, contentHeight, width, height);
			}

			if (widthMode == MeasureSpec.EXACTLY) {
				// Exact size
				//
				result.x = widthSize;
			}
			else if (widthMode == MeasureSpec.AT_MOST) {
				// Not larger than ...
				//
				result.x = Math.min(widthSize, paddingLeft + Math.round(width * scale) + paddingRight);
			}
			else {
				// Scaled width
				//
				result.x = paddingLeft + Math.round(width * scale) + paddingRight;
			}

			if (heightMode == MeasureSpec.EXACTLY) {
				// Exact size
				//
				result.y = heightSize;
			}
			else if (heightMode == MeasureSpec.AT_MOST) {
				// Not larger than ...
				//
				result.y = Math.min(heightSize, paddingTop + Math.round(height * scale) + paddingBottom);
			}
			else {
				// Scaled height
				//
				result.y = paddingTop + Math.round(height * scale) + paddingBottom;
			}
		}
			
		return result;
	}
	
	public static Point measureDimensionWithAspectRatioOverscan(int width, int height, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom, int widthMeasureSpec, int heightMeasureSpec, Point result) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		if (result == null) {
			result = new Point();
		}
		
		if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
			// Exact size
			//
			result.x = widthSize;
			result.y = heightSize;
		}
		else if (widthMode == MeasureSpec.UNSPECIFIED && heightMode == MeasureSpec.UNSPECIFIED) {
			// Not constrained in any directions
			//
			result.x = paddingLeft + width + paddingRight;
			result.y = paddingTop + height + paddingBottom;
		}
		else {
			// Available space without padding
			//
			final int contentWidth = widthSize - paddingLeft - paddingRight;
			final int contentHeight = heightSize - paddingTop - paddingBottom;

			// Calculate scale
			//
			float scale;

			if (widthMode == MeasureSpec.UNSPECIFIED) {
				// Constrained vertical
				//
				scale = GraphicUtils.measureScaleOverscan(Integer.MAX_VALUE, contentHeight, width, height);
			}
			else if (heightMode == MeasureSpec.UNSPECIFIED) {
				// Constrained horizontal
				//
				scale = GraphicUtils.measureScale(contentWidth, width);
			}
			else {
				// Fill the available space completely
				//
				scale = GraphicUtils.measureScaleOverscan(contentWidth, contentHeight, width, height);
			}
			
			// Both sides are first scaled with padding, then clamped below. Example: 400x200
			// content with both specs AT_MOST 300 gives scale 1.5 and 600x300, and the width is
			// then clamped to 300.
			result.x = paddingLeft + Math.round(width * scale) + paddingRight;
			result.y = paddingTop + Math.round(height * scale) + paddingBottom;

			if (widthMode == MeasureSpec.EXACTLY || (widthMode == MeasureSpec.AT_MOST && result.x > widthSize)) {
				// Limit to the given width
				//
				result.x = widthSize;
			}
			if (heightMode == MeasureSpec.EXACTLY || (heightMode == MeasureSpec.AT_MOST && result.y > heightSize)) {
				// Limit to the given height
				//
				result.y = heightSize;
			}
		}
			
		return result;
	}
}
