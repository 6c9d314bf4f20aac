package com.valdator.app.screens.holders;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.components.AvatarView;
import com.valdator.entitys.Account;
import com.valdator.entitys.Contact;
import com.valdator.entitys.DeliveryState;
import com.valdator.entitys.Device;
import com.valdator.entitys.Direction;
import com.valdator.entitys.IUser;
import com.valdator.entitys.Message;
import com.valdator.entitys.Status;

import java.sql.SQLException;

/**
 * Binds the header views to either the signed-in account or one contact, chosen by contactJid.
 */
public class HeaderHolder {

	private String contactJid = null;

	private View accountHeader;
	private AvatarView accountAvatar;
	private ImageView accountStatus;
	private TextView accountName;
	private TextView accountFbStatus;

	public HeaderHolder(String contactJid, View accountHeader, AvatarView accountAvatar, ImageView accountStatus, TextView accountName, TextView accountFbStatus, View.OnClickListener clickListener)
	{
		this.accountHeader = accountHeader;
		this.accountAvatar = accountAvatar;
		this.accountStatus = accountStatus;
		this.accountName = accountName;
		this.accountFbStatus = accountFbStatus;
		this.contactJid = contactJid;

		this.accountHeader.setOnClickListener(clickListener);
	}

	/**
	 * True only when every header view was supplied; updateHeader uses all five without null
	 * checks.
	 */
	public boolean isInit()
	{
		return (accountHeader != null && accountAvatar != null && accountStatus != null && accountName != null && accountFbStatus != null);
	}

	/**
	 * Takes effect on the next updateHeader call; null switches the header to the account.
	 */
	public void setContactJid(String jid) {
		this.contactJid = jid;
	}

	public void updateHeader()
	{
		try
		{
			IUser user = null;
			Bitmap accountAvatarBitmap = null;

			// Both branches refresh from the database so the header shows stored state, not stale
			// in-memory values.
			if (contactJid != null) {
				user = MChatApp.getInstance().getContactsByJid().get(contactJid);
				if (user != null) {
					((Contact) user).refresh();
				}
			} else {
				if (MChatApp.getInstance().getAccount() != null) {
					MChatApp.getInstance().getAccount().refresh();
					user = MChatApp.getInstance().getAccount();
				}
			}

			Log.d(HeaderHolder.class.getName(), "updateHeader:\n    user = " + user + "\n    contactJid = " + contactJid);

			if (user != null) {
				accountAvatarBitmap = MChatApp.getInstance().getAvatar(user.getPhotoHash());
			}

			if (accountAvatarBitmap == null) {
				accountAvatar.setMchat(false);
				accountAvatar.setImageResource(R.drawable.no_photo_holder);
			} else {
				// user is non-null here, because a bitmap is only fetched for a non-null user.
				accountAvatar.setMchat(!user.getDevice().equals(Device.OTHER));
				accountAvatar.setImageBitmap(accountAvatarBitmap);
			}

			if (user == null) {
				accountStatus.setImageResource(R.drawable.status_offline);
			} else {
				accountStatus.setImageResource(user.getStatus().getResourceId());
			}

			if (user != null && user instanceof Account) {
				accountName.setText(user.getName());
				// An offline account shows a fixed offline text instead of its status message.
				if (!Status.OFFLINE.equals(MChatApp.getInstance().getAccount().getStatus())) {
					accountFbStatus.setText(user.getFacebookStatus());
				} else {
					accountFbStatus.setText(R.string.account_status_offline);
				}
			} else if (user != null) {
				// Priority is composing, then the device status name, then the status message,
				// else blank.
				if (user.getComposing()) {
					accountFbStatus.setText(R.string.composing);
				} else if (!user.getDevice().equals(Device.OTHER)) {
					accountFbStatus.setText("  " + user.getStatus().getStatusName(user.getDevice()));
				} else if (!"".equals(user.getFacebookStatus())) {
					accountFbStatus.setText("  " + user.getFacebookStatus());
				} else {
					accountFbStatus.setText("");
				}

				int unread = 0;

				// The cast holds because contacts reaching this branch were already cast to
				// Contact for refresh.
				Contact dbContact = (Contact) user;
				ForeignCollection<Message> messages = dbContact.getMessages();

				CloseableIterator<Message> messageIterator = messages.closeableIterator();
				try {
					while (messageIterator.hasNext()) {
						Message message = messageIterator.next();
						// Unread means incoming and not READ_BY_CONTACT, so outgoing messages
						// never count.
						if (!message.getDeliveryState().equals(DeliveryState.READ_BY_CONTACT)&& message.getDirection().equals(Direction.IN)) {
							unread++;
						}
					}
				} finally {
					// Closing in finally releases the database cursor even when iteration throws.
					messageIterator.close();
				}
				accountName.setText(user.getName());
				accountAvatar.setCount(unread);
			} else {
				accountName.setText("");
				accountFbStatus.setText("");
				accountAvatar.setCount(0);
			}
		}
		catch (SQLException e)
		{
			// Errors are only logged, and views set before the failure keep their new values.
			Log.e(HeaderHolder.class.getName(), "SQL", e);
		}
		catch (RuntimeException re) {
			Log.e(HeaderHolder.class.getName(), "Runtime", re);
		}
	}

}
