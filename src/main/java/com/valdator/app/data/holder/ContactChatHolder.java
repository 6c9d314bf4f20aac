package com.valdator.app.data.holder;

import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;

import java.sql.SQLException;

/**
 * Holder of one row of R.layout.chat_contact (the active chats group): a contact row that also
 * shows the unread count on its avatar.
 */
public class ContactChatHolder extends ContactHolder {

	/**
	 * Unread means incoming and not READ_BY_CONTACT, counted as the header counts it.
	 */
	@Override
	public void updateHolder() {
		super.updateHolder();
		int unread = 0;
		ForeignCollection<Message> messages = getContact().getMessages();
		if (messages != null) {
			CloseableIterator<Message> i = messages.closeableIterator();
			try {
				while (i.hasNext()) {
					Message message = i.next();
					if (!message.getDeliveryState().equals(DeliveryState.READ_BY_CONTACT) && message.getDirection().equals(Direction.IN)) {
						unread++;
					}
				}
			} finally {
				try {
					i.close();
				} catch (SQLException e) {
					Log.e(ContactChatHolder.class.getName(), "SQL", e);
				}
			}
		}
		getContactAvatar().setCount(unread);
	}
}
