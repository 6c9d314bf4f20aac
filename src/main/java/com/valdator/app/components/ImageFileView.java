/*
 * An ImageView that, after every draw, posts its current width and height to an optional Handler
 * in a message data bundle under the keys "w" and "h". Without a handler it draws like a plain
 * ImageView.
 */
package com.valdator.app.components;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageFileView extends ImageView {
	
	private Handler handler;
	
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public ImageFileView(Context context) {
		super(context);
	}
	public ImageFileView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public ImageFileView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (handler != null) {
			// A new message is obtained on every draw, so the handler receives one message per
			// frame.
			Message msg = handler.obtainMessage();
			msg.getData().putInt("w", getWidth());
			msg.getData().putInt("h", getHeight());
			msg.sendToTarget();
		}
	}
}
