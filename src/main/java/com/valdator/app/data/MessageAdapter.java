/*
 * Shows the messages of one contact, found by jid in the MChatApp map. setContactJid must be
 * called first. getCount returns the size cached by notifyDataSetChanged, so the list stays empty
 * until that has run. getItem refreshes the contact and walks its message collection from the
 * start on every call, so each lookup costs time in proportion to its position. getView picks a
 * holder type from the message type and reuses the recycled view only while it shows the same
 * message.
 */
package com.valdator.app.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.valdator.app.MChatApp;
import com.valdator.app.data.holder.MessageHolder;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Message;

import java.sql.SQLException;

public class MessageAdapter extends BaseAdapter {
	
	/**
	 * Stays 0 until notifyDataSetChanged finds the contact. If the refresh fails, the old value is
	 * kept.
	 */
	private int count = 0;
	private Context context;
	private String contactJid;

	public MessageAdapter(Context context) {
		this.context = context;
	}
	
	/**
	 * Set contact string identifier to retrieve messages. Important to use it even calling {@link #getCount()}
	 * @param jid
	 */
	public void setContactJid(String jid) {
		contactJid = jid;
	}
	
	@Override
	public void notifyDataSetChanged() {
		try {
			Contact contact = MChatApp.getInstance().getContactsByJid().get(contactJid);
			if (contact != null) {
				// Reloads the contact from the database so that the message count is current.
				contact.refresh();
				count = contact.getMessages().size();
			}
		} catch (SQLException e) {
			Log.e("com.valdator.app.data.MessageAdapter", "SQL", e);
		}	
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		Message retVal = null;
		Contact contact = MChatApp.getInstance().getContactsByJid().get(contactJid);
		if (contact != null) {
			try {
				contact.refresh();
			} catch (SQLException e) {
				// ignored, the contact is used without refreshing
			}
			int currentIndex = 0;
			ForeignCollection<Message> messages = contact.getMessages();
			CloseableIterator<Message> iterator = messages.closeableIterator();
			try {
				// For position 2, the loop steps past two messages, and next() then returns the
				// third one.
				while (iterator.hasNext() && currentIndex < position) {
					currentIndex++;
					iterator.moveToNext();
				}
				if (iterator.hasNext())
					retVal = iterator.next();
				else
					retVal = null;
				
			} finally {
				try {
					// Closing in finally releases the iterator's resources even if iteration
					// throws.
					iterator.close();
				} catch (SQLException e) {
					Log.e("com.valdator.app.data.MessageAdapter", "Close iterator", e);
				}
			}
		}
		return retVal;
	}

	@Override
	public long getItemId(int position) {
		Message message = (Message) getItem(position);
		return (message != null) ? message.getId() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retVal = null;
		Message message = (Message) getItem(position);
		if (message != null) {
			MessageHolder holder = null;
			if (convertView != null)
				holder = (MessageHolder) convertView.getTag();

			// A new holder and view are built when the recycled view has no holder or shows a
			// different message. Otherwise the recycled view is reused.
			if (holder == null || !message.equals(holder.getMessage())) {
				MessageHolder.HolderType type = message.getMessageType().getHolderType();
				holder = type.createHolder(message, context);
				convertView = holder.makeView();
			}
			// The previous message is passed for comparison (null for the first row), which means
			// a second walk through the collection.
			Message compareMessage = (position > 0) ? (Message) getItem(position - 1) : null;			
			holder.setupData(compareMessage, position);	
			
			retVal = convertView;
		}
		return retVal;
	}

	@Override
	public int getItemViewType(int position) {
		Message msg = (Message) getItem(position);
		// A missing message returns IGNORE_ITEM_VIEW_TYPE, so the list does not recycle its view.
		return msg == null ? Adapter.IGNORE_ITEM_VIEW_TYPE : msg.getMessageType().getHolderType().ordinal();
	}
	
	@Override
	public int getViewTypeCount() {
		return MessageHolder.HolderType.values().length;
	}
}
