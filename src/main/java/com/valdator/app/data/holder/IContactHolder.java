/*
 * Defines the contract for list holders that show a contact: they keep a contact, bind to a view,
 * refresh it, and expose name, avatar and status views.
 */
package com.valdator.app.data.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdator.app.components.AvatarView;
import com.valdator.entitys.Contact;

public interface IContactHolder {
	public void setContact(Contact contact);
	
	public Contact getContact();
	
	public void initHolder(View v);
	
	public void updateHolder();
	
	public TextView getContactName();
	
	public AvatarView getContactAvatar();
	
	public ImageView getContactStatus();
	
	public TextView getContactFacebookStatus();
}
