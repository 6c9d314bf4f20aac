/*
 * An ImageView that clips all of its drawing to a rounded rectangle, then paints up to two bitmaps
 * over the image: a badge in the top-right corner chosen from count, and a flag in the bottom-left
 * corner when mchat is true. The two setters only store their values and do not request a redraw,
 * so callers must trigger one for a change to show.
 */
package com.valdator.app.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valdator.app.R;

public class AvatarView extends ImageView {
	
	/**
	 * Values of 0 or below draw no badge; 1 to 9 each have their own drawable, and anything above
	 * 9 shares one.
	 */
	private int count = 0;
	private boolean mchat = false;

	public AvatarView(Context context) {
		super(context);
	}
	public AvatarView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public AvatarView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	public void setMchat(boolean mchat) {
		this.mchat = mchat;
	}
	@Override
	protected void onDraw(Canvas canvas) {

		Path path = new Path();
		int width = getWidth();
		int height = getHeight();
		// The clip is set before super.onDraw, so the image and both overlays are cut to corners
		// with a 6-pixel radius.
		path.addRoundRect(new RectF(0,0, width,height), 6,6, Path.Direction.CW);
		canvas.clipPath(path);		

		if (count>0) {
			int id;
			switch(count) {
			case 1: id=R.drawable.chat_bell_mc;break;
			case 2: id=R.drawable.chat_bell_2;break;
			case 3: id=R.drawable.chat_bell_3;break;
			case 4: id=R.drawable.chat_bell_4;break;
			case 5: id=R.drawable.chat_bell_5;break;
			case 6: id=R.drawable.chat_bell_6;break;
			case 7: id=R.drawable.chat_bell_7;break;
			case 8: id=R.drawable.chat_bell_8;break;
			case 9: id=R.drawable.chat_bell_9;break;
			default: id=R.drawable.chat_bell_9_up;break;
			}
			// The cast requires each badge resource to be a bitmap drawable.
			BitmapDrawable bd = (BitmapDrawable) (this.getContext().getResources().getDrawable(id));
			Bitmap bm = bd.getBitmap();
			// The image is drawn first so that the badge lands on top of it.
			super.onDraw(canvas);
			// The badge's right edge is aligned with the view's: a 48-pixel-wide view with a
			// 16-pixel badge draws it at x = 32.
			canvas.drawBitmap(bm, width - bm.getWidth(),0, null);
		} else
			super.onDraw(canvas);
		
		if (mchat) {
			BitmapDrawable bd = (BitmapDrawable) (this.getContext().getResources().getDrawable(R.drawable.mchat_flag));
			Bitmap bm = bd.getBitmap();
			// y = height minus the bitmap height places the flag flush with the bottom-left
			// corner.
			canvas.drawBitmap(bm, 0, height - bm.getHeight(), null);
		}
	}
}
