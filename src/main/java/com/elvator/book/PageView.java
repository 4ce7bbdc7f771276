package com.elvator.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The reading page. At rest it shows the front bitmap. While a turn is under way the page is
 * folded along the line halfway between the turning corner and the touch point: the back page
 * shows on the corner's side and the folded-over corner lies mirrored on the other. A finished
 * turn leaves the back bitmap showing.
 */
public class PageView extends View {
	private int width, height;
	private Bitmap front, back;
	private float touchX, touchY;
	private int cornerX, cornerY;
	private boolean turning, turned;
	private final Paint flapPaint = new Paint();

	public PageView(Context context) {
		super(context);
		flapPaint.setAlpha(50);
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setPageBitmaps(Bitmap front, Bitmap back) {
		this.front = front;
		this.back = back;
	}

	/**
	 * Picks the corner the page turns from, the one on the point's side of the page.
	 */
	public void setTouchPoint(float x, float y) {
		touchX = x;
		touchY = y;
		cornerX = x <= width / 2 ? 0 : width;
		cornerY = y <= height / 2 ? 0 : height;
	}

	/**
	 * true: the page is being turned, held at the point; false: the turn is finished.
	 */
	public void setTouchPoint(float x, float y, boolean down) {
		touchX = x;
		touchY = y;
		turning = down;
		turned = !down;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (front == null) {
			return;
		}
		Bitmap under = back != null ? back : front;
		if (!turning) {
			canvas.drawBitmap(turned ? under : front, 0, 0, null);
			return;
		}
		canvas.drawBitmap(front, 0, 0, null);
		float dx = touchX - cornerX, dy = touchY - cornerY;
		float len = (float) Math.sqrt(dx * dx + dy * dy);
		if (len == 0) {
			return;
		}
		// fold line: through the midpoint m, normal n pointing from the corner to the touch point
		float nx = dx / len, ny = dy / len;
		float mx = (cornerX + touchX) / 2, my = (cornerY + touchY) / 2;
		Path lifted = cornerSide(mx, my, nx, ny);
		canvas.save();
		canvas.clipPath(lifted);
		canvas.drawBitmap(under, 0, 0, null);
		canvas.restore();

		// the flap: the lifted part reflected across the fold line, paper back with the print
		// showing faintly through
		float k = 2 * (mx * nx + my * ny);
		Matrix mirror = new Matrix();
		mirror.setValues(new float[] {1 - 2 * nx * nx, -2 * nx * ny, k * nx,
				-2 * nx * ny, 1 - 2 * ny * ny, k * ny, 0, 0, 1});
		canvas.save();
		canvas.concat(mirror);
		canvas.clipPath(lifted);
		canvas.drawColor(0xFFEEEEEE);
		canvas.drawBitmap(front, 0, 0, flapPaint);
		canvas.restore();
	}

	// The part of the page on the corner's side of the fold line (rectangle clipped by a line).
	private Path cornerSide(float mx, float my, float nx, float ny) {
		float[] xs = {0, width, width, 0};
		float[] ys = {0, 0, height, height};
		Path path = new Path();
		boolean empty = true;
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			float fi = (mx - xs[i]) * nx + (my - ys[i]) * ny;
			float fj = (mx - xs[j]) * nx + (my - ys[j]) * ny;
			if (fi >= 0) {
				empty = addPoint(path, empty, xs[i], ys[i]);
			}
			if ((fi >= 0) != (fj >= 0)) {
				float t = fi / (fi - fj);
				empty = addPoint(path, empty, xs[i] + t * (xs[j] - xs[i]), ys[i] + t * (ys[j] - ys[i]));
			}
		}
		path.close();
		return path;
	}

	private static boolean addPoint(Path path, boolean first, float x, float y) {
		if (first) {
			path.moveTo(x, y);
		} else {
			path.lineTo(x, y);
		}
		return false;
	}
}
