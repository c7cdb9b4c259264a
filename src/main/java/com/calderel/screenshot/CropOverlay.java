/*
 * Keeps a crop rectangle and a limit rectangle, both in view pixels, shades the area outside the
 * crop, and reports the crop as fractions of the limit. On ACTION_DOWN, the touch's distances to
 * the crop edges decide which edges the drag will move. Each ACTION_MOVE then sets those edges to
 * the finger, clamped to the limit and to MIN_SIZE. The limit must be set before getCropRect is
 * called, since that method divides by the limit's size.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * The crop of the image, in view pixels. A drag moves the nearest edge, or both edges of the
 * nearest corner, and the crop stays inside the limit rect.
 */
public class CropOverlay {

	// Within this distance of both nearest edges, a touch takes the corner.
	private static final float CORNER_SLOP = 40;
	// The crop keeps at least this width and height.
	private static final float MIN_SIZE = 20;

	private final RectF cropRect = new RectF();
	private final Rect limitRect = new Rect();
	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint();

	// The edges that the current drag moves.
	private boolean dragLeft, dragTop, dragRight, dragBottom;

	public CropOverlay(Context context) {
		shadePaint.setColor(0x88000000);
		framePaint.setColor(Color.WHITE);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
	}

	public void setCropRect(float left, float top, float right, float bottom) {
		cropRect.set(left, top, right, bottom);
	}

	public void setLimitRect(Rect rect) {
		limitRect.set(rect);
	}

	public void handleTouch(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			float dl = Math.abs(x - cropRect.left), dr = Math.abs(x - cropRect.right);
			float dt = Math.abs(y - cropRect.top), db = Math.abs(y - cropRect.bottom);
			float dx = Math.min(dl, dr), dy = Math.min(dt, db);
			// Take a crop of 0..240 by 0..250. A touch at (10, 125) gives dx 10 and dy 125, so
			// only the left edge moves. A touch at (30, 20) gives dx 30 and dy 20; since 30 <
			// CORNER_SLOP, both sides are taken, so the top-left corner moves.
			boolean horizontal = dx <= dy || dx < CORNER_SLOP;
			boolean vertical = dy <= dx || dy < CORNER_SLOP;
			// When the touch is equally far from both edges, the left or top edge wins.
			dragLeft = horizontal && dl <= dr;
			dragRight = horizontal && dl > dr;
			dragTop = vertical && dt <= db;
			dragBottom = vertical && dt > db;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			if (dragLeft) {
				// Say the right edge is at 200 and the finger is at 190. Left becomes min(190,
				// 180) = 180, then is raised to limit.left if 180 lies outside the limit.
				cropRect.left = Math.max(limitRect.left, Math.min(x, cropRect.right - MIN_SIZE));
			}
			if (dragRight) {
				cropRect.right = Math.min(limitRect.right, Math.max(x, cropRect.left + MIN_SIZE));
			}
			if (dragTop) {
				cropRect.top = Math.max(limitRect.top, Math.min(y, cropRect.bottom - MIN_SIZE));
			}
			if (dragBottom) {
				cropRect.bottom = Math.min(limitRect.bottom, Math.max(y, cropRect.top + MIN_SIZE));
			}
		}
	}

	/** Shades the image outside the crop; in crop mode (1) also draws the crop's frame. */
	public void draw(Canvas canvas, int editMode) {
		// The top and bottom bands span the full limit width, and the side bands only fill between
		// the crop's top and bottom, so no area is shaded twice.
		canvas.drawRect(limitRect.left, limitRect.top, limitRect.right, cropRect.top, shadePaint);
		canvas.drawRect(limitRect.left, cropRect.bottom, limitRect.right, limitRect.bottom, shadePaint);
		canvas.drawRect(limitRect.left, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
		canvas.drawRect(cropRect.right, cropRect.top, limitRect.right, cropRect.bottom, shadePaint);
		if (editMode == 1) {
			canvas.drawRect(cropRect, framePaint);
		}
	}

	/** The crop as fractions (0..1) of the limit rect. */
	public RectF getCropRect() {
		// With a limit from x 100 to 340 (width 240) and a crop left of 160, left is (160 - 100) /
		// 240 = 0.25.
		float width = limitRect.width();
		float height = limitRect.height();
		return new RectF((cropRect.left - limitRect.left) / width, (cropRect.top - limitRect.top) / height,
				(cropRect.right - limitRect.left) / width, (cropRect.bottom - limitRect.top) / height);
	}
}
