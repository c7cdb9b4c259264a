/*
 * An ImageView handle that is dragged by whole pixels in screen coordinates. Each move lays the
 * handle out at its new bounds and also stores those bounds. The layout override then uses the
 * stored bounds in place of the parent's, so the handle stays where it was dragged. The listener
 * is told after every step.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The handle that scales and turns the text box. Dragging it moves it and calls
 * onShapeTransform.
 */
public class ScaleButton extends ImageView {

	public interface ScaleListener {
		void onShapeTransform();
	}

	private ScaleListener listener = null;
	// Once moved, the handle stays there through later layout passes.
	private Rect position = null;
	private float lastX, lastY;

	public ScaleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScaleListener(ScaleListener listener) {
		this.listener = listener;
	}

	/**
	 * The arguments come as top, bottom, left, right rather than in Rect's order; the call in
	 * onTouchEvent follows this order.
	 */
	public void updatePosition(int top, int bottom, int left, int right) {
		position = new Rect(left, top, right, bottom);
	}

	@Override
	public void layout(int left, int top, int right, int bottom) {
		// Once a position is stored, every later layout uses it, since nothing clears it back to
		// null.
		if (position != null) {
			super.layout(position.left, position.top, position.right, position.bottom);
		} else {
			super.layout(left, top, right, bottom);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getRawX();
			lastY = event.getRawY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// As in EditView, only whole pixels are applied and the fractional remainder carries
			// over to the next move.
			int dx = (int) (event.getRawX() - lastX);
			int dy = (int) (event.getRawY() - lastY);
			if (dx != 0 || dy != 0) {
				lastX += dx;
				lastY += dy;
				int left = getLeft() + dx, top = getTop() + dy, right = getRight() + dx, bottom = getBottom() + dy;
				updatePosition(top, bottom, left, right);
				layout(left, top, right, bottom);
				if (listener != null) {
					listener.onShapeTransform();
				}
			}
		}
		// Unlike EditView, every event is consumed here and none is passed to ImageView.
		return true;
	}
}
