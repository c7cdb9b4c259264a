/*
 * Draws six equal-width colour swatches across the view. When the finger lifts, the touch's x is
 * mapped to a swatch index and that colour goes to the listener. With no listener set, taps are
 * still consumed but change nothing.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches for the text tool. A tap on a swatch reports its colour.
 */
public class ColorPickerButtonView extends View {

	public interface ColorPickerListener {
		void onTextColorChanged(int color);
	}

	private static final int[] COLORS = {
		0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF, 0xFF000000
	};

	private final Paint paint = new Paint();
	private ColorPickerListener listener = null;

	public ColorPickerButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColorPickerListener(ColorPickerListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float width = getWidth() / (float) COLORS.length;
		for (int i = 0; i < COLORS.length; i++) {
			paint.setColor(COLORS[i]);
			// The 2 px inset on every side leaves a 4 px gap between neighbouring swatches.
			canvas.drawRect(i * width + 2, 2, (i + 1) * width - 2, getHeight() - 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
			// With a width of 600, x = 250 gives 250 * 6 / 600 = 2.5, truncated to 2, which picks
			// the third colour. The clamp maps x < 0 or x >= width to the end swatches.
			int index = (int) (event.getX() * COLORS.length / getWidth());
			listener.onTextColorChanged(COLORS[Math.max(0, Math.min(COLORS.length - 1, index))]);
		}
		// Returning true for every event, DOWN included, makes this view receive the rest of the
		// gesture, where the UP is handled.
		return true;
	}
}
