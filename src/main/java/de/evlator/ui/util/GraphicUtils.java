/*
 * Static geometry helpers for touch handling and image sizing. They compute Euclidean and per-axis
 * distances between points and MotionEvent pointers, and midpoints of two-finger gestures. They
 * also compute fit or fill scale factors, a power-of-two bitmap sample size, and a crop of fully
 * transparent bitmap borders. The MotionEvent overloads read the pointer at getActionIndex(), so
 * multi-touch down and up events measure the pointer that changed. The raw variants use
 * getRawX/getRawY screen coordinates instead of view-local ones.
 */
package de.evlator.ui.util;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.MotionEvent;

public class GraphicUtils {
	
	private GraphicUtils() {
		
	}
	
	// Euclidean distance
	
	public static float distance(PointF a, PointF b) {
		return distance(a.x, a.y, b.x, b.y);
	}
	
	public static float distance(PointF a, float bx, float by) {
		return distance(a.x, a.y, bx, by);
	}
	
	/**
	 * Uses the pointer that triggered the action, not necessarily pointer 0.
	 */
	public static float distance(MotionEvent ev, float bx, float by) {
		int index = ev.getActionIndex();
		return distance(ev.getX(index), ev.getY(index), bx, by);
	}

	public static float distanceRaw(MotionEvent ev, float bx, float by) {
		return distance(ev.getRawX(), ev.getRawY(), bx, by);
	}
	
	public static float distance(PointF a, MotionEvent b) {
		int index = b.getActionIndex();
		return distance(a.x, a.y, b.getX(index), b.getY(index));
	}
	
	public static float distanceRaw(PointF a, MotionEvent b) {
		return distance(a.x, a.y, b.getRawX(), b.getRawY());
	}
	
	public static float distance(float ax, float ay, float bx, float by) {
		float dx = ax - bx;
		float dy = ay - by;
		return (float)Math.abs(Math.sqrt(dx * dx + dy * dy));
	}
	
	/**
	 * One-dimensional distance, the absolute difference that all axis variants reduce to.
	 */
	public static float distance(float a, float b) {
		return Math.abs(a - b);
	}
	
	// distances along a single axis

	public static float distanceX(PointF a, PointF b) {
		return distance(a.x, b.x);
	}

	public static float distanceX(PointF a, MotionEvent b) {
		return distance(a.x, b.getX(b.getActionIndex()));
	}
	
	public static float distanceRawX(PointF a, MotionEvent b) {
		return distance(a.x, b.getRawX());
	}
	
	public static float distanceX(MotionEvent a, float bx) {
		return distance(a.getX(a.getActionIndex()), bx);
	} 

	/**
	 * Lets the caller pick the pointer index instead of the action index.
	 */
	public static float distanceX(MotionEvent a, int pointer, float bx) {
		return distance(a.getX(pointer), bx);
	} 

	public static float distanceRawX(MotionEvent a, float bx) {
		return distance(a.getRawX(), bx);
	} 

	public static float distanceX(PointF a, float bx) {
		return distance(a.x, bx);
	}
	
	public static float distanceY(PointF a, PointF b) {
		return distance(a.y, b.y);
	}

	public static float distanceY(PointF a, MotionEvent b) {
		return distance(a.y, b.getY(b.getActionIndex()));
	}

	public static float distanceRawY(PointF a, MotionEvent b) {
		return distance(a.y, b.getRawY());
	}

	public static float distanceY(MotionEvent a, float by) {
		return distance(a.getY(a.getActionIndex()), by);
	} 

	public static float distanceRawY(MotionEvent a, float by) {
		return distance(a.getRawY(), by);
	} 

	public static float distanceY(PointF a, float by) {
		return distance(a.y, by);
	}
	
	public static float distanceMax(PointF a, MotionEvent b) {
		// Combines both axis distances and the straight-line distance, all measured from the
		// action pointer.
		return Math.max(Math.max(distanceX(a, b), distanceY(a, b)), distance(a, b));
	}
	
	public static float distanceMaxRaw(PointF a, MotionEvent b) {
		return Math.max(Math.max(distanceRawX(a, b), distanceRawY(a, b)), distanceRaw(a, b));
	}

	// multitouch
	
	public static float distance(MotionEvent ev) {
		// Distance between the first two pointers, for example for pinch gestures. It returns 0
		// when only one pointer is down.
		if (ev.getPointerCount() > 1) {
			return GraphicUtils.distance(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1));
		} else {
			return 0;
		}
	}
	
	// center
	
	public static PointF center(float x1, float y1, float x2, float y2, PointF result) {
		result.x = (x1 + x2) / 2;
		result.y = (y1 + y2) / 2;
		return result;
	}
	
	public static PointF center(float x1, float y1, float x2, float y2) {
		return center(x1, y1, x2, y2, new PointF());
	}
	
	public static PointF center(MotionEvent ev, PointF result) {
		// With a single pointer, the center is simply that pointer's position.
		if (ev.getPointerCount() > 1) {
			return center(ev.getX(0), ev.getY(0), ev.getX(1), ev.getY(1), result);
		} else {
			result.x = ev.getX();
			result.y = ev.getY();
			return result;
		}
	}
	
	public static PointF center(MotionEvent ev) {
		return center(ev, new PointF());
	}
	
	// measure scale
	
	public static float measureScale(int destinationWidth, int destinationHeight, int imageWidth, int imageHeight) {
		return measureScale((float)destinationWidth, (float)destinationHeight, (float)imageWidth, (float)imageHeight);
	}
	
	public static float measureScaleUp(int destinationWidth, int destinationHeight, int imageWidth, int imageHeight) {
		// Never returns less than 1, so the image is only enlarged or kept as is.
		return Math.max(1f, measureScale((float)destinationWidth, (float)destinationHeight, (float)imageWidth, (float)imageHeight));
	}
	
	public static float measureScaleDown(int destinationWidth, int destinationHeight, int imageWidth, int imageHeight) {
		// Never returns more than 1, so the image is only shrunk or kept as is.
		return Math.min(1f, measureScale((float)destinationWidth, (float)destinationHeight, (float)imageWidth, (float)imageHeight));
	}
	
	public static float measureScaleOverscan(int destinationWidth, int destinationHeight, int imageWidth, int imageHeight) {
		return measureScaleOverscan((float)destinationWidth, (float)destinationHeight, (float)imageWidth, (float)imageHeight);
	}
	
	public static float spacing(float ax, float ay, float bx, float by) {
		float x = ax - bx;
		float y = ay - by;
		return (float)Math.sqrt(x * x + y * y);
	}
	
	/** Crops the transparent borders around the bitmap; recycles the original if a new bitmap is returned */
	public static Bitmap cropBitmapByAlpha(Bitmap original) {
		// A bitmap without an alpha channel has no transparent border, so it is returned unchanged
		// and not recycled.
		if (!original.hasAlpha()) {
			return original;
		}
		
		final int bottomA;
		final int topA;
		final int rightA;
		final int leftA;
		int w = original.getWidth();
		int h = original.getHeight();

		{ // top
			boolean b = true;
			int y = 0;
			while (b && y < h) {
				for (int x = 0; x < w; x++) {
					if ((original.getPixel(x, y) & 0xFF000000) == 0) {
						b = true;
					} else {
						b = false;
					}

					if (!b) {
						break;
					}
				}

				y += b ? 1 : 0;
			}		         
			topA = y;
		}

		{ // bottom
			boolean b = true;
			int y = h;
			// Stops at topA, so a fully transparent bitmap ends with bottomA == topA == h.
			while (b && y > topA) {
				for (int x = 0; x < w; x++) {
					if ((original.getPixel(x, y-1) & 0xFF000000) == 0) {
						b = true;
					} else {
						b = false;
					}

					if (!b) {
						break;
					}
				}

				y -= b ? 1 : 0;
			}		         
			bottomA = y;
		}

		{ // left
			boolean b = true;
			int x = 0;
			while (b && x < w) {
				for (int y = topA; y < bottomA; y++) {
					if ((original.getPixel(x, y) & 0xFF000000) == 0) {
						b = true;
					} else {
						b = false;
					}

					if (!b) {
						break;
					}
				}

				x += b ? 1 : 0;
			}		         
			leftA = x;
		}

		{ // right
			boolean b = true;
			int x = w;
			while (b && x > leftA) {
				for (int y = topA; y < bottomA; y++) {
					if ((original.getPixel(x-1, y) & 0xFF000000) == 0) {
						b = true;
					} else {
						b = false;
					}

					if (!b) {
						break;
					}
				}

				x -= b ? 1 : 0;
			}		         
			rightA = x;
		}

		// If every row is transparent, the left scan sees an empty row range and runs to w, so
		// leftA == rightA too.
		boolean fullyTransparent = (bottomA == topA) || (leftA == rightA);
		if (leftA == 0 && topA == 0 && rightA == original.getWidth() && bottomA == original.getHeight()) {
			return original;
		} else if (fullyTransparent) {
			// The caller gets null and must not use the original afterwards.
			original.recycle();
			return null;
		} else {
			try {
				return Bitmap.createBitmap(original, leftA, topA, rightA - leftA, bottomA - topA);
			} finally {
				original.recycle();
			}
		}
	}
	
	public static int calculateBitmapSampleSize(int width, int height, int reqWidth, int reqHeight) {
		// Any non-positive size yields 1, meaning no subsampling.
		if (width > 0 && height > 0 && reqWidth > 0 && reqHeight > 0) {
			// Ratios of actual to requested width and height
			int sampleWidth = width / reqWidth;
			int sampleHeight = height / reqHeight;

			// Larger of the two ratios
			final int sampleRateFull = Math.max(sampleWidth, sampleHeight);

			if (sampleRateFull > 1) {
				// Highest power of two not greater than the ratio
				int curSampleRate = Integer.MIN_VALUE;
				// Integer.MIN_VALUE is only the sign bit, and the arithmetic shift keeps filling
				// ones downward. The loop stops at the ratio's highest set bit, and the final AND
				// keeps just that bit. For example, 1000/100=10 and 500/100=5 give 10 (binary
				// 1010), and the result is 8.
				while ((curSampleRate & sampleRateFull) == 0) {
					curSampleRate >>= 1;
				}
				return curSampleRate & sampleRateFull;
			}
		}
		return 1;
	}
	
	public static float measureScale(float a, float b) {
		return a / b;
	}
	
	/**
	 * Fit-inside scale: it starts from the width ratio and switches to the height ratio if the
	 * scaled height would exceed the destination. For example, destination 200x100 and source
	 * 100x100 give 2, but 100/2=50 < 100, so the scale becomes 1.
	 */
	public static float measureScale(float destinationWidth, float destinationHeight, float srcWidth, float srcHeight) {
		float scale = destinationWidth / srcWidth;
		scale = (destinationHeight / scale < srcHeight) ? (destinationHeight / srcHeight) : scale;
		return scale;
	}
	
	/**
	 * Fill scale, the reverse test, so the scaled source covers both destination sides. For
	 * example, destination 200x100 and source 100x100 keep 2, giving 200x200.
	 */
	public static float measureScaleOverscan(float destinationWidth, float destinationHeight, float srcWidth, float srcHeight) {
		float scale = destinationWidth / srcWidth;
		scale = (destinationHeight / scale > srcHeight) ? (destinationHeight / srcHeight) : scale;
		return scale;
	}
}
