/*
 * An EditText that moves itself by whole pixels as it is dragged, using screen coordinates, and
 * reports each step to its listener. Each step is applied to the current position at once and also
 * added to the margins, so a later layout keeps it. Every event is still passed on to EditText, so
 * taps keep working for editing.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The text box of the text tool. A drag moves it and reports how far it moved.
 */
public class EditView extends EditText {

	public interface EditViewListener {
		void onMove(int dx, int dy);
	}

	private EditViewListener listener = null;
	private float lastX, lastY;

	public EditView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEditViewListener(EditViewListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Raw coordinates, since the box moves under the finger.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lastX = event.getRawX();
			lastY = event.getRawY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Only the whole-pixel part is applied, and lastX advances by that same amount, so the
			// fractional remainder carries over. Two moves of 0.6 px give dx 0 and then dx 1,
			// leaving 0.2 pending.
			int dx = (int) (event.getRawX() - lastX);
			int dy = (int) (event.getRawY() - lastY);
			if (dx != 0 || dy != 0) {
				lastX += dx;
				lastY += dy;
				offsetLeftAndRight(dx);
				offsetTopAndBottom(dy);
				// The margins keep the move through later layout passes.
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
				params.leftMargin += dx;
				params.topMargin += dy;
				if (listener != null) {
					listener.onMove(dx, dy);
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
