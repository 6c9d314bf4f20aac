package com.valdator.app.data.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.components.AvatarView;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Device;

/**
 * Holder of one row of R.layout.contact (the online and offline groups). The row view's tag is
 * the holder.
 */
public class ContactHolder implements IContactHolder {
	private Contact contact;
	private TextView contactName;
	private AvatarView contactAvatar;
	private ImageView contactStatus;
	private TextView contactFacebookStatus;

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Contact getContact() {
		return contact;
	}

	public void initHolder(View v) {
		contactName = (TextView) v.findViewById(R.id.contact_name);
		contactAvatar = (AvatarView) v.findViewById(R.id.contact_avatar);
		contactStatus = (ImageView) v.findViewById(R.id.contact_status);
		contactFacebookStatus = (TextView) v.findViewById(R.id.contact_fb_status);
		v.setTag(this);
	}

	/**
	 * Shows the contact as the header shows one: composing first, then the status on a known
	 * device, then the Facebook status.
	 */
	public void updateHolder() {
		contactName.setText(contact.getName());

		Bitmap avatar = MChatApp.getInstance().getAvatar(contact.getPhotoHash());
		if (avatar == null) {
			contactAvatar.setImageResource(R.drawable.no_photo_holder);
		} else {
			contactAvatar.setImageBitmap(avatar);
		}
		contactAvatar.setMchat(!contact.getDevice().equals(Device.OTHER));

		contactStatus.setImageResource(contact.getStatus().getResourceId());

		if (contact.getComposing()) {
			contactFacebookStatus.setText(R.string.composing);
		} else if (!contact.getDevice().equals(Device.OTHER)) {
			contactFacebookStatus.setText("  " + contact.getStatus().getStatusName(contact.getDevice()));
		} else if (!"".equals(contact.getFacebookStatus())) {
			contactFacebookStatus.setText("  " + contact.getFacebookStatus());
		} else {
			contactFacebookStatus.setText("");
		}
	}

	public TextView getContactName() {
		return contactName;
	}

	public AvatarView getContactAvatar() {
		return contactAvatar;
	}

	public ImageView getContactStatus() {
		return contactStatus;
	}

	public TextView getContactFacebookStatus() {
		return contactFacebookStatus;
	}
}
