/*
 * Base class for chat message rows. The HolderType enum is the factory that builds the matching
 * subclass for a message type. Subclasses inflate their layout in makeView(), which must call
 * init(). The list then calls setupData(), which refreshes the message and sets the timestamp,
 * avatars and delivery icon. Incoming messages get a read report, and finally subclass setup()
 * runs. Background work goes through holderHandler, whose looper is the one HandlerThread shared
 * by every holder.
 */
package com.valdator.app.data.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.components.AvatarView;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.xmpp.request.ReadReport;
import com.valdator.xmpp.request.XMChatRequest;

import java.sql.SQLException;

public abstract class MessageHolder {
	/**
	 * Maps each message type to its holder subclass; callers pick a constant and call
	 * createHolder().
	 */
	public enum HolderType {
		TEXT() {
			@Override
			public MessageHolder createHolder(Message mess, Context context) {
				return new TextMessageHolder(mess, context);
			}
		},
		PHOTO() {
			@Override
			public MessageHolder createHolder(Message mess, Context context) {
				return new PhotoMessageHolder(mess, context);
			}
		},
		AUDIO() {
			@Override
			public MessageHolder createHolder(Message mess, Context context) {
				return new AudioMessageHolder(mess, context);
			}
		},
		VIDEO() {
			@Override
			public MessageHolder createHolder(Message mess, Context context) {
				return null;
			}
		},
		LOCATION() {
			@Override
			public MessageHolder createHolder(Message mess, Context context) {
				return new LocationMessageHolder(mess, context);
			}
		};

		public abstract MessageHolder createHolder(Message mess, Context context);
	}

	protected MessageHolder(Message mess, Context context) {
		message = mess;
		this.context = context;

		// All holders share one HandlerThread, started by the first (and again if it has ended).
		// Database and network work is posted here instead of running on the UI thread.
		synchronized (MessageHolder.class) {
			if (thread == null || !thread.isAlive()) {
				thread = new HandlerThread("MESSAGE-HOLDERS");
				thread.start();
			}
		}
		holderHandler = new Handler(thread.getLooper());
	}

	private static HandlerThread thread;

	protected abstract HolderType getHolderType();

	public abstract View makeView();

	protected abstract void setup(Message prev, int position);

	protected Message message;
	protected Handler holderHandler;

	/**
	 * This runs during field initialisation, before the subclass constructor body, so overrides of
	 * getHolderType() must return a constant and not read subclass fields.
	 */
	protected HolderType holderType = getHolderType();

	protected TextView timestampView;

	protected ImageView deliveryReportView;
	protected AnimationDrawable deliveryAnimation;

	protected AvatarView inPersonView;
	protected AvatarView outPersonView;

	protected Context context;

	public Message getMessage() {
		return message;
	}

	private void markRead() {
		// setupData() calls this on every bind of an incoming message. The check skips work once
		// the message is READ_BY_CONTACT, so the report is sent until that state is stored.
		if (!message.getDeliveryState().equals(DeliveryState.READ_BY_CONTACT)) {
			holderHandler.post(new Runnable() {
				public void run() {
					try {
						ReadReport readReport = new ReadReport(MChatApp.getInstance().getAccount().getJid());
						readReport.addHash(message.getHash());
						// The report carries the message hash and is addressed from the account
						// JID to the message contact's JID.
						XMChatRequest readReportIq = new XMChatRequest(readReport, MChatApp.getInstance().getAccount().getJid(), message.getContact().getJid());

						((MessageHolderListener) context).getClient().sendPacket(readReportIq);

						message.refresh();
						message.setDeliveryState(DeliveryState.READ_BY_CONTACT);
						message.update();

						((MessageHolderListener) context).updateContact();
					} catch (SQLException e) {
						Log.e(MessageHolder.class.getName(), "SQL", e);
					}
				}
			});
		}
	}

	protected void init(View v) {
		// The tag lets code that has only the view find this holder.
		v.setTag(this);

		timestampView = (TextView) v.findViewById(R.id.message_timestamp);

		inPersonView = (AvatarView) v.findViewById(R.id.incoming_person);
		outPersonView = (AvatarView) v.findViewById(R.id.outgoing_person);

		deliveryReportView = (ImageView) v.findViewById(R.id.message_delivery);
		deliveryReportView.setBackgroundResource(R.drawable.delivery_pending);
		// The pending drawable is an AnimationDrawable, so the delivery switch can start or stop
		// it.
		deliveryAnimation = (AnimationDrawable) deliveryReportView.getBackground();
	}

	public void setupData(Message prev, int position) {
		try {
			// A refresh failure is only logged; binding goes on with the values already in memory.
			message.refresh();
		} catch (SQLException e) {
			Log.e(MessageHolder.class.getName(), "SQL", e);
		}

		if (DateUtils.isToday(message.getDatetime())) {
			// Messages from today show the today label plus a 12-hour "hh:mm" time; older ones get
			// a relative date string.
			timestampView.setText(context.getString(R.string.today) + ", " + DateFormat.format("hh:mm", message.getDatetime()).toString());
		} else {
			timestampView.setText(DateUtils.getRelativeDateTimeString(timestampView.getContext(), message.getDatetime(), DateUtils.WEEK_IN_MILLIS, DateUtils.YEAR_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_TIME));
		}
		timestampView.setVisibility(View.VISIBLE);

		if (message.getDirection().equals(Direction.IN)) {
			if (message.getContact().getHaveAvatar()) {
				Bitmap avatar = MChatApp.getInstance().getAvatar(message.getContact().getPhotoHash());
				inPersonView.setImageBitmap(avatar);
			} else {
				inPersonView.setImageResource(R.drawable.default_avatar);
			}

			deliveryReportView.setVisibility(View.GONE);
			markRead();

			inPersonView.setVisibility(View.VISIBLE);
			outPersonView.setVisibility(View.GONE);
		} else {
			Bitmap avatar = MChatApp.getInstance().getAvatar(MChatApp.getInstance().getAccount().getPhotoHash());
			if (avatar != null) {
				Bitmap defaultAvatar = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
				// Your own avatar is capped at the default avatar bitmap's size so both sides line
				// up.
				outPersonView.setMaxHeight(defaultAvatar.getHeight());
				outPersonView.setMaxWidth(defaultAvatar.getWidth());
				outPersonView.setImageBitmap(avatar);
			} else {
				outPersonView.setImageResource(R.drawable.default_avatar);
			}

			outPersonView.setVisibility(View.VISIBLE);

			switch (message.getDeliveryState()) {
			case NOT_DELIVERED:
				deliveryReportView.setBackgroundResource(R.drawable.delivery_pending);
				deliveryAnimation = (AnimationDrawable) deliveryReportView.getBackground();
				deliveryAnimation.start();
				break;
			case DELIVERED_TO_SERVER:
				// The pending animation is stopped before its background is replaced by the server
				// icon.
				deliveryAnimation.stop();
				deliveryReportView.setBackgroundResource(R.drawable.delivery_server);
				break;
			case DELIVERED_TO_CONTACT:
				deliveryReportView.setBackgroundResource(R.drawable.delivery_contact);
				break;
			case READ_BY_CONTACT:
				deliveryReportView.setBackgroundResource(R.drawable.delivery_read);
				break;
			}
			deliveryReportView.setVisibility(View.VISIBLE);
			inPersonView.setVisibility(View.GONE);
		}

		if (position > 0) {
			// Same rule as the balloon tail: same direction and at most 5 minutes after prev hides
			// the timestamp. The avatar becomes a transparent INVISIBLE image that still keeps its
			// space, so the bubbles stay aligned.
			if (message.getDirection() == prev.getDirection() && message.getDatetime() <= (prev.getDatetime() + 5 * 60 * 1000)) {
				timestampView.setVisibility(View.GONE);
				if (message.getDirection().equals(Direction.IN)) {
					inPersonView.setImageResource(R.drawable.default_avatar_transparent);
					inPersonView.setVisibility(View.INVISIBLE);
				} else {
					outPersonView.setImageResource(R.drawable.default_avatar_transparent);
					outPersonView.setVisibility(View.INVISIBLE);
				}
			} else {
				timestampView.setVisibility(View.VISIBLE);
			}
		}

		// Subclass setup runs last, so it can override anything set above.
		setup(prev, position);
	}

}
