/*
 * LinearLayout whose first draw on a hardware-accelerated canvas records that canvas's maximum
 * bitmap width and height in TextureLimits.
 */
package com.dalvito.simonandgarfunkel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// A layout's onDraw is skipped while willNotDraw is true, so drawing is enabled for the
		// measuring pass.
		setWillNotDraw(false);
	}
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		
		// Drawing is turned off after the first pass, even when no limits were recorded.
		setWillNotDraw(true);
	}
	
}
