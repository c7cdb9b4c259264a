/*
 * Paints red arrows straight into the given bitmap through a Canvas bound to it, and draws that
 * bitmap scaled into a rect of the view. handleTouch needs ACTION_DOWN first. That event sets the
 * start point that fixes the head's direction and the last point that the first stroke segment
 * starts from. Every MOVE and the UP then extend the stroke from the previous point.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * Draws the image, and paints red arrows into it: a stroke along the drag, with a head at its
 * end on release. Touches come in view coordinates; less the offsets they are bitmap pixels.
 */
public class BrushTool {

	/**
	 * Both head lines are this long in bitmap pixels, each turned HEAD_ANGLE away from the shaft.
	 */
	private static final float HEAD_LENGTH = 30;
	private static final double HEAD_ANGLE = Math.toRadians(30);

	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float startX, startY, lastX, lastY;

	public BrushTool(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		paint.setColor(0xFFFF0000);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(6);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void draw(Canvas viewCanvas, Rect imageRect) {
		viewCanvas.drawBitmap(bitmap, null, imageRect, null);
	}

	/**
	 * The offsets are subtracted before any drawing, so callers must pass the position of the
	 * bitmap's top-left corner in the view.
	 */
	public void handleTouch(MotionEvent event, float offsetX, float offsetY) {
		float x = event.getX() - offsetX;
		float y = event.getY() - offsetY;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startX = x; startY = y;
				lastX = x; lastY = y;
				break;
			case MotionEvent.ACTION_MOVE:
				canvas.drawLine(lastX, lastY, x, y, paint);
				lastX = x; lastY = y;
				break;
			case MotionEvent.ACTION_UP:
				canvas.drawLine(lastX, lastY, x, y, paint);
				// The head points along the arrow, from its start to its end.
				double angle = Math.atan2(y - startY, x - startX);
				// For a drag from (20, 20) to (100, 100) the angle is 45 degrees. The two head
				// lines then run back from (100, 100) to about (92.2, 71.0) and (71.0, 92.2). A
				// zero-length drag gives atan2(0, 0) = 0, so the head opens toward the left.
				for (double side : new double[] {HEAD_ANGLE, -HEAD_ANGLE}) {
					canvas.drawLine(x, y, x - (float) (HEAD_LENGTH * Math.cos(angle + side)),
							y - (float) (HEAD_LENGTH * Math.sin(angle + side)), paint);
				}
				break;
		}
	}
}
