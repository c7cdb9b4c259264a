/*
 * Pixelates rectangles of a bitmap through a Canvas bound to it. handleTouch turns a drag into a
 * marked rectangle in bitmap pixels, draw frames that rectangle while marking, and commit replaces
 * it with blocks of BLOCK pixels. Each new ACTION_DOWN commits any mark still pending first, so
 * the earlier rectangle is applied before the next one starts.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * The mosaic that hides text. A drag marks a rectangle, framed while dragging; on release or
 * commit() the rectangle is pixelated into the bitmap in square blocks.
 */
public class MosaicTool {

	private static final int BLOCK = 16;

	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint framePaint = new Paint();
	private final Paint blockPaint = new Paint();
	private final Rect markRect = new Rect();
	private boolean marking = false;
	private int startX, startY;

	public MosaicTool(Context context, Bitmap bitmap) {
		this.bitmap = bitmap;
		this.canvas = new Canvas(bitmap);
		framePaint.setColor(0xFFFFFFFF);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2);
	}

	public void draw(Canvas viewCanvas, Rect imageRect) {
		// markRect is in bitmap pixels, so only imageRect's corner is added here; no scaling to
		// imageRect's size is applied.
		if (marking) {
			viewCanvas.drawRect(markRect.left + imageRect.left, markRect.top + imageRect.top,
					markRect.right + imageRect.left, markRect.bottom + imageRect.top, framePaint);
		}
	}

	public void handleTouch(MotionEvent event, float offsetX, float offsetY) {
		int x = (int) (event.getX() - offsetX);
		int y = (int) (event.getY() - offsetY);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				commit();
				startX = x; startY = y;
				markRect.set(x, y, x, y);
				marking = true;
				break;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// min and max order the corners, so drags up or to the left still give left <=
				// right and top <= bottom.
				markRect.set(Math.min(startX, x), Math.min(startY, y), Math.max(startX, x), Math.max(startY, y));
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					commit();
				}
				break;
		}
	}

	/** Pixelates the marked rectangle: each block takes the colour of its centre pixel. */
	public void commit() {
		if (!marking) {
			return;
		}
		// The flag is cleared before the bounds check, so a mark lying wholly outside the bitmap
		// is simply dropped.
		marking = false;
		Rect r = new Rect(markRect);
		// Clipping to the bitmap keeps every getPixel call below inside its bounds.
		if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
			return;
		}
		// Blocks start at the rectangle's own corner, not on a fixed grid. A mark from 10 to 90
		// gives five full blocks: 10-26, 26-42 and so on up to 74-90. A mark from 10 to 95 also
		// gets a 5 px block from 90 to 95.
		for (int top = r.top; top < r.bottom; top += BLOCK) {
			int bottom = Math.min(top + BLOCK, r.bottom);
			for (int left = r.left; left < r.right; left += BLOCK) {
				int right = Math.min(left + BLOCK, r.right);
				// Blocks never overlap and each centre lies inside its own block, so the colour is
				// read from unpainted pixels. For the block 10..26 it is pixel (18, 18).
				blockPaint.setColor(bitmap.getPixel((left + right) / 2, (top + bottom) / 2));
				canvas.drawRect(left, top, right, bottom, blockPaint);
			}
		}
	}
}
