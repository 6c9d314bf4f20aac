package com.valdator.app.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.components.AvatarView;
import com.valdator.entitys.Contact;
import com.valdator.entitys.Device;

/**
 * Shows the contact named by the "jid" extra: avatar, name, status and device, Facebook status.
 * Opened from a contact row's context menu and from the conversation header.
 */
public class UserInfo extends MChatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		Contact contact = MChatApp.getInstance().getContactsByJid().get(getIntent().getStringExtra("jid"));

		AvatarView avatar = (AvatarView) findViewById(R.id.user_info_avatar);
		Bitmap img = MChatApp.getInstance().getAvatar(contact.getPhotoHash());
		if (img == null) {
			avatar.setImageResource(R.drawable.avatar_profile);
		} else {
			avatar.setImageBitmap(img);
		}
		avatar.setMchat(!contact.getDevice().equals(Device.OTHER));

		((TextView) findViewById(R.id.user_info_name)).setText(contact.getName());
		((ImageView) findViewById(R.id.user_info_status)).setImageResource(contact.getStatus().getResourceId());
		((TextView) findViewById(R.id.user_info_status_name)).setText(contact.getStatus().getStatusName(contact.getDevice()));
		((TextView) findViewById(R.id.user_info_fb_status)).setText(contact.getFacebookStatus());
	}
}
