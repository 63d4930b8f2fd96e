/*
 * Draws one table cell of the room grid as a fixed 55 by 55 icon above a centered text label.
 * setIcon swaps the table-state image. showRect sets the icon's background, which the padding
 * leaves visible as a frame; passing null removes the frame.
 */
package com.welvotro.cchessonline.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabletView extends LinearLayout 
{
	private TextView label;
	private ImageView icon;
	/**
	 * Constructor
	 * @param context
	 * @param text
	 */
	public TabletView(Context context, String text) {
		super(context);
		
		// init vertical layout	
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		
		// create icon
		this.icon = new ImageView(context);
		
		this.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Fixed pixel size, so every grid cell matches whatever drawable is shown.
		this.icon.setLayoutParams(new LayoutParams(55, 55));	// fixed icon size
		// The padding keeps a thin strip of background visible around the image; that strip is the
		// frame showRect draws.
		this.icon.setPadding(1, 1, 2, 2);
		
		// create textview
		this.label = new TextView(context);
        this.label.setText(text);
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		
		// add widgets
		this.addView(this.icon, 0);
		this.addView(this.label, 1);
	}
	
	
	public void setIcon(Drawable drawable)
	{
		icon.setImageDrawable(drawable);
	}
	
	
	public void showRect(Drawable drawable)
	{
		icon.setBackgroundDrawable(drawable);
	}
}
