/*
 * Draws a screenshot fitted inside a 30-pixel margin. The first onDraw after setBitmap calls
 * layoutBitmap, which sizes imageRect, swaps the bitmap for a scaled mutable copy, and rebuilds
 * the brush, mosaic and crop state on it. Later draws layer the tools over imageRect and paint any
 * TextItems into the bitmap. offsetX and offsetY hold the image's top-left in view coordinates and
 * are passed to the touch handlers.
 */
package com.calderel.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a screenshot fitted into the view and routes touches by edit mode: 1 crop, 2 brush, 3
 * mosaic. Mode 0 is plain viewing.
 */
public class ShotView extends View {
	private Context context;
	
	private int editMode = 0;
	private Bitmap bitmap = null;
	private Rect imageRect = new Rect();
	private Bitmap frameBitmap = null;
	
	private Rect initialRect = new Rect();
	
	private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private boolean laidOut = false;
	
	private CropOverlay cropOverlay = null;
	private BrushTool brushTool = null;
	private MosaicTool mosaicTool = null;
	
	private Canvas bitmapCanvas = null;
	
	/**
	 * initTextList replaces the list, so calling it again discards every TextItem added so far.
	 */
	private List<TextItem> textItems;//存放所有TextItem对象
	public void addText(TextItem text) {
		textItems.add(text);
	}
	public void initTextList() {
		textItems = new ArrayList<TextItem>();
	}
	
	public void commitMosaic() {
		if (mosaicTool != null) {
		    mosaicTool.commit();
		}		
	}
	
	public float offsetX = 0;
	public float offsetY = 0;
	
	// 位图四周的留白
	private final int margin = 30;
	
	/**
	 * Example: a 1080x1920 view leaves 1020x1860 inside the margin. A 1080x2340 bitmap has a ratio
	 * of 2.17 against 1.82, so the else branch fills the height with 1860 and sets width to
	 * 1080*1860/2340 = 858. Centring gives left = (1020-858)/2 = 81, so imageRect is (111, 30,
	 * 969, 1890).
	 */
	public void layoutBitmap() {
		if (bitmap != null) {
			laidOut = true;
			//确定初始大小并居中
			int renderWidth = getWidth() - margin * 2;
			int renderHeight = getHeight() - margin * 2;
			int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
			
			int left = 0, top = 0, width = 0, height = 0;
			// Compares height-to-width ratios: a relatively wider bitmap fills the width and is
			// centred vertically, otherwise it fills the height and is centred horizontally.
			if ((float) renderHeight / renderWidth > (float) bitmapHeight / bitmapWidth) {
				width = renderWidth;
				height = bitmapHeight * width / bitmapWidth;
				top = (renderHeight - height) / 2;
				// The clamps keep the image inside the render area if the computed size exceeds
				// it.
				if (top < 0) {
					top = 0; height = renderHeight;
				}
				offsetX = margin; left = margin;
				offsetY = margin + top; top = margin + top;
            } else {
            	height = renderHeight;
            	width = bitmapWidth * height / bitmapHeight;
            	left = (renderWidth - width) / 2;
            	if (left < 0) {
            		left = 0; width = renderWidth;
            	}
				offsetX = margin + left; left = margin + left;
				offsetY = margin; top = margin + top;
            }
			imageRect.set(left, top, left + width, top + height);
			
			// 按显示区域缩放位图
			Bitmap original = this.bitmap;
            // The copy is mutable ARGB_8888, so the tools and bitmapCanvas can draw into it. The
            // copy is made before recycle, and the bitmap given to setBitmap is recycled, so its
            // owner must not use it again.
            this.bitmap = Bitmap.createScaledBitmap(bitmap, imageRect.width(), imageRect.height(), true).copy(Bitmap.Config.ARGB_8888, true);
            original.recycle();
			
			bitmapCanvas = new Canvas(bitmap);
			// The tools are rebuilt on every layout, bound to the new bitmap.
			brushTool = new BrushTool(this.context, bitmap);
			mosaicTool = new MosaicTool(this.context, bitmap);
			 
			// 设置裁剪的初始区域
			initialRect.set(imageRect);
			
			// The crop selection starts as the whole image and is limited to it.
			cropOverlay.setCropRect(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
            cropOverlay.setLimitRect(imageRect);
		}	
	}
	
	public void recycleBitmaps() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (frameBitmap != null) {
			frameBitmap.recycle();
			frameBitmap = null;
		}
	}
	
	public void setBitmap(Bitmap b, Context ctx) {
		// Clearing laidOut defers fitting to the next onDraw, when the view has a size.
		bitmap = b;
		laidOut = false;
	}

	public ShotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		cropOverlay = new CropOverlay(context);
		initTextList();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public RectF getClipRect() {
		if (cropOverlay != null) {
	        return cropOverlay.getCropRect();
		} else {
			return new RectF(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
		}
	}
	
	public int getEditMode() {
		return editMode;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null) {
			if (!laidOut) {
				layoutBitmap();
			}
			// In viewing mode, an image larger than the current render area, for example after the
			// view shrinks, is fitted again, which rescales the already scaled bitmap.
			if (editMode == 0) {
			int renderWidth = getWidth() - margin * 2;
			int renderHeight = getHeight() - margin * 2;
            // 超出显示区域时重新布局
            if (imageRect.right - imageRect.left > renderWidth || imageRect.bottom - imageRect.top > renderHeight) {
			    layoutBitmap();
            }
			}
			canvas.setDrawFilter(drawFilter);
			// Draw order: brush layer, then mosaic layer, then the crop overlay on top, which gets
			// the edit mode.
			if (brushTool != null) {
				brushTool.draw(canvas, imageRect);
			}
			if (mosaicTool != null) {
			    mosaicTool.draw(canvas, imageRect);
			}
			
			if (cropOverlay != null) {
			   cropOverlay.draw(canvas, editMode);
			}
			
			// Text is painted through bitmapCanvas into the bitmap's own pixels, not onto the view
			// canvas.
			for(int i = 0; i < textItems.size(); i++) {
				TextItem textItem = textItems.get(i);
	    			bitmapCanvas.drawTextOnPath(textItem.text, textItem.path, 0, 0, textItem.paint);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While ShotShowActivity.saving is set, touches are consumed without reaching any tool.
		if (ShotShowActivity.saving) {
			super.onTouchEvent(event);
			return true;
		}
		if (editMode == 1 && cropOverlay != null) {
			cropOverlay.handleTouch(event);
			invalidate();
		} else if (editMode == 2 && brushTool != null) {
			// Brush and mosaic ignore touches outside imageRect, while crop receives every touch.
			if (imageRect.contains((int)event.getX(), (int)event.getY())) {
			  brushTool.handleTouch(event, offsetX, offsetY);
			  invalidate();
			}
		} else if (editMode == 3 && mosaicTool != null) {
			if (imageRect.contains((int)event.getX(), (int)event.getY())) {
			    mosaicTool.handleTouch(event, offsetX, offsetY);
			    invalidate();
			}	
		}
		super.onTouchEvent(event);
		// Returning true claims the gesture, so the view keeps receiving its move and up events.
		return true;
	}
	
	public void setEditMode(int mode) {
		editMode = mode;
	}

	// 边框
	public void setFrame(Bitmap frameBitmap) {
		this.frameBitmap = frameBitmap;
	}
}
