package com.valdator.app.data.holder;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valdator.app.R;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;

/**
 * Renders a message whose body carries location text, with a long-press option to copy it.
 */
public class LocationMessageHolder extends MessageHolder {
	TextView locationData;

	ProgressBar locationProgress;
	
	LinearLayout messageDirection;

	public LocationMessageHolder(Message mess, Context context) {
		super(mess, context);
	}

	@Override
	protected HolderType getHolderType() {
		return HolderType.LOCATION;
	}

	@Override
	public View makeView() {
		// The layout is inflated with no parent. init() is called first so that the tag,
		// timestamp, avatars and delivery views are bound before the location views.
		View v = LayoutInflater.from(context).inflate(R.layout.message_location, null);

		init(v);
		
		messageDirection = (LinearLayout) v.findViewById(R.id.location_message_layout);
		locationProgress = (ProgressBar) v.findViewById(R.id.location_progress);
		locationData = (TextView) v.findViewById(R.id.location_data);
		locationData.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("Message");
				MenuItem item = menu.add(0, 0, 0, R.string.copy_message_text);
				item.setOnMenuItemClickListener(new OnMenuItemClickListener() {

					public boolean onMenuItemClick(MenuItem item) {
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						// The copied text is the body quoted with ">> " and followed by a newline.
						clipboard.setText(">> " + message.getBody() + "\n");
						return true;
					}
				});
			}
		});
		
		return v;
	}

	@Override
	protected void setup(Message prev, int position) {
		if (message.getDirection().equals(Direction.IN)) {
			messageDirection.setBackgroundResource(R.drawable.balloon_incoming_normal);
			// The tailed balloon is used when the previous message has the same direction and this
			// one is at most 300000 ms (5 minutes) later. For example, with prev at 10:00:00, a
			// message at 10:04:59 gets the tail and one at 10:05:01 does not.
			if (position >  0 && prev != null && message.getDirection() == prev.getDirection() && message.getDatetime() <= (prev.getDatetime() + 5 * 60 * 1000)){
				messageDirection.setBackgroundResource(R.drawable.balloon_incoming_normal_withtail);
			}
		} else {
			messageDirection.setBackgroundResource(R.drawable.balloon_outgoing_normal);
			if (position >  0 && prev != null && message.getDirection() == prev.getDirection() && message.getDatetime() <= (prev.getDatetime() + 5 * 60 * 1000)){
				messageDirection.setBackgroundResource(R.drawable.balloon_outgoing_normal_withtail);
			}
		}

		// A null or empty body means the location is not there yet. A half-filled bar (max 2,
		// progress 1) then takes the text's place.
		if (message.getBody() == null || "".equals(message.getBody())) {
			locationProgress.setVisibility(View.VISIBLE);
			locationProgress.setMax(2);
			locationProgress.setProgress(1);
			locationData.setVisibility(View.GONE);
		} else {
			locationProgress.setVisibility(View.GONE);
			locationData.setText(message.getBody());
			locationData.setVisibility(View.VISIBLE);
		}
	}

}
