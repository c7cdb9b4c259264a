/*
 * Pairs a text with its own anti-aliased Paint and a Path. All three fields are public and
 * mutable, and each item starts with its own fresh Paint and Path.
 */
package com.calderel.screenshot;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * A text painted into the image along its baseline path.
 */
public class TextItem {
	public String text = "";
	public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Path path = new Path();
}
