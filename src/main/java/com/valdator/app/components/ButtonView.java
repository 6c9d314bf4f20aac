package com.valdator.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button whose width and height are set in dp.
 */
public class ButtonView extends Button {

	public ButtonView(Context context) {
		super(context);
	}
	public ButtonView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public ButtonView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}

	public void setButtonWidth(int width) {
		setWidth(toPixels(width));
	}

	public void setButtonHeight(int height) {
		setHeight(toPixels(height));
	}

	private int toPixels(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}
