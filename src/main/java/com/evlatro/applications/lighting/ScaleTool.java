/*
 * Resizes an ImageView's layout to a bitmap's size times a scale factor, either taken from the
 * screen width or supplied by the caller, and returns that factor for reuse.
 */
package com.evlatro.applications.lighting;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;

public class ScaleTool 
{
	public static float scaleFitWidth(Activity activity, BitmapDrawable bmap, ImageView iView)
	{
		float bmapWidth = bmap.getBitmap().getWidth();
		float bmapHeight = bmap.getBitmap().getHeight();
		
		DisplayMetrics metrics = new DisplayMetrics();  
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// A 540 px bitmap on a 1080 px wide screen gives 2.0, so a 540×300 bitmap is laid out at
		// 1080×600.
		float ratioMultiplier = metrics.widthPixels / bmapWidth;
		
		int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
		int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
		iView.getLayoutParams().height = newBmapHeight;
		iView.getLayoutParams().width = newBmapWidth;
		
		return ratioMultiplier;
	}
	
	public static float scaleFit(BitmapDrawable bmap, ImageView iView, float ratioMultiplier)
	{	
		float bmapWidth = bmap.getBitmap().getWidth();
		float bmapHeight = bmap.getBitmap().getHeight();
		
		int newBmapWidth = (int) (bmapWidth * ratioMultiplier);
		int newBmapHeight = (int) (bmapHeight * ratioMultiplier);
		iView.getLayoutParams().height = newBmapHeight;
		iView.getLayoutParams().width = newBmapWidth;
		
		// Returned unchanged, so callers can pass the same ratio on to other views.
		return ratioMultiplier;
	}
}
