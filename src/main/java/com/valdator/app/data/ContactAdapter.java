/*
 * Backs an expandable list with three fixed groups (active chats, online and offline contacts),
 * whose rows come from the matching lists held by the MChatApp singleton. notifyDataChanged
 * rewrites the group headers with current list sizes before refreshing the list, and sortContacts
 * orders each list in place. Group 0 rows use a chat layout and the other groups use a plain
 * contact layout. Each row's holder is read back from the view tag. A click opens the Conversation
 * screen for a result, and a long press builds a context menu with direct chat and user info
 * entries.
 */
package com.valdator.app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.data.holder.ContactChatHolder;
import com.valdator.app.data.holder.ContactHolder;
import com.valdator.app.data.holder.IContactHolder;
import com.valdator.app.screens.Conversation;
import com.valdator.app.screens.Main;
import com.valdator.app.screens.UserInfo;
import com.valdator.entitys.Contact;

import java.util.Collections;

public class ContactAdapter extends BaseExpandableListAdapter {
	/**
	 * The ordinals serve as child view types: DEFAULT is 0 and CHAT is 1.
	 */
	private static enum ContactType {
		DEFAULT,
		CHAT
	}

	/**
	 * The three labels are loaded from resources once and kept unchanged, so each header can be
	 * rebuilt from them.
	 */
	public final String ACTIVE_CHATS;
	/** Online contacts */
	public final String ONLINE;
	/** Offline contacts */
	public final String OFFLINE;
	
	/**
	 * Indexes 0, 1 and 2 follow the same group order that getChildrenCount and getChild use. The
	 * headers hold the bare labels until notifyDataChanged first adds the counts.
	 */
	private final String[] groupNames;
	private LayoutInflater inflater;
	
	public ContactAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		ACTIVE_CHATS = context.getResources().getString(R.string.contact_active_chat);
		ONLINE = context.getResources().getString(R.string.contact_online);
		OFFLINE = context.getResources().getString(R.string.contact_offline);
		groupNames = new String[] { (ACTIVE_CHATS), (ONLINE), (OFFLINE) };
	};
	
	public void notifyDataChanged() {
		synchronized(this) {
			// With 3 active chats, for example, the header becomes the chat label followed by "
			// (3)".
			groupNames[0] = ACTIVE_CHATS + " (" + MChatApp.getInstance().getChats().size() + ")";
			groupNames[1] = ONLINE + " (" + MChatApp.getInstance().getOnline().size() + ")";
			groupNames[2] = OFFLINE + " (" + MChatApp.getInstance().getOffline().size() + ")";
			// notifyDataSetChanged is followed by notifyDataSetInvalidated, so the list also
			// treats its current data as no longer valid.
			notifyDataSetChanged();	
			notifyDataSetInvalidated();
		}
	}
	
	@Override
	public int getGroupCount() {
		return groupNames.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Any group position outside 0 to 2 reports no children.
		int retVal = 0;
		if (groupPosition == 0)
			retVal = MChatApp.getInstance().getChats().size();
		else
		if (groupPosition == 1)
			retVal = MChatApp.getInstance().getOnline().size();
		else
		if (groupPosition == 2)
			retVal = MChatApp.getInstance().getOffline().size();
			
		return retVal;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Positions at or past the array end give an empty header instead of throwing.
		return (groupPosition < groupNames.length) ? groupNames[groupPosition] : "";
	}
	
	public void sortContacts() {
		synchronized(this) {
			synchronized(this) {
				// Each list is sorted while its own monitor is held, using the contacts' natural
				// ordering.
				synchronized(MChatApp.getInstance().getChats()) {
					Collections.sort(MChatApp.getInstance().getChats());
				}
				synchronized(MChatApp.getInstance().getOnline()) {
					Collections.sort(MChatApp.getInstance().getOnline());
				}
				synchronized(MChatApp.getInstance().getOffline()) {
					Collections.sort(MChatApp.getInstance().getOffline());
				}
			}
		}
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// The result is null when the child position is past the end of its list or the group is
		// not 0 to 2.
		Contact retVal = null;
		if (groupPosition == 0 && childPosition < MChatApp.getInstance().getChats().size())
			retVal = MChatApp.getInstance().getChats().get(childPosition);
		if (groupPosition == 1 && childPosition < MChatApp.getInstance().getOnline().size())
			retVal = MChatApp.getInstance().getOnline().get(childPosition);
		if (groupPosition == 2 && childPosition < MChatApp.getInstance().getOffline().size())
			retVal = MChatApp.getInstance().getOffline().get(childPosition);			
		return retVal;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A row with no contact gets id 0. hasStableIds returns false, so the list does not rely
		// on these ids.
		return getChild(groupPosition, childPosition) != null ? ((Contact)getChild(groupPosition, childPosition)).getId() : 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.group_item, null);		
			holder = (TextView) convertView.findViewById(R.id.rowTextView);
			convertView.setTag(holder);			
		} else
			holder = (TextView) convertView.getTag();
		// The leading spaces indent the header text.
		holder.setText("          " + getGroup(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,	ViewGroup parent) {
	
		final Contact contact = (Contact) getChild(groupPosition, childPosition);
		IContactHolder holder; 
		
		if (convertView == null) {

			// The group decides the holder and layout, which matches getChildType.
			if (groupPosition == 0) {
				holder = new ContactChatHolder();
				convertView = inflater.inflate(R.layout.chat_contact, null);
			} else {
				holder = new ContactHolder();
				convertView = inflater.inflate(R.layout.contact, null);
			}
								
			holder.initHolder(convertView);

			// This listener captures the contact the row was created for. Whenever the holder's
			// contact differs, the block below replaces it with one that reads the contact from
			// the tag at click time.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intentConversation = new Intent(inflater.getContext(), Conversation.class);
					intentConversation.setAction(Intent.ACTION_MAIN);
					intentConversation.addCategory(Intent.CATEGORY_LAUNCHER);
					intentConversation.putExtra("jid", contact.getJid());
					// A contact that is not already an active chat has its jid added to the
					// conversations list before the screen opens.
					if (!MChatApp.getInstance().getChats().contains(contact)) {
						MChatApp.getInstance().getConversations().add(((IContactHolder) v.getTag()).getContact().getJid());
					}
					((Activity) inflater.getContext()).startActivityForResult(intentConversation, Main.REQUEST_CONVERSATION);
				}
			});
			
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					IContactHolder holder = (IContactHolder) v.getTag();
					menu.setHeaderIcon( holder.getContactAvatar().getDrawable());
					menu.setHeaderTitle(holder.getContactName().getText().toString());
					
					MenuItem miDirectChat = menu.add(0, 0, 0, R.string.contact_cm_direct_chat);
					Intent intent = new Intent(inflater.getContext(), Conversation.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("jid", holder.getContact().getId());
					miDirectChat.setIntent(intent);	
					
					MenuItem miUserInfo = menu.add(0, 0, 0, R.string.contact_cm_info);
					intent = new Intent(inflater.getContext(), UserInfo.class);
					intent.putExtra("jid", holder.getContact().getJid());
					miUserInfo.setIntent(intent);
				}
			});
			
		} else
			holder = (IContactHolder) convertView.getTag();

		// Listeners are rebound only when a recycled view shows a different contact. The
		// replacements look up the holder through the view tag, so they always act on the contact
		// the view currently shows.
		if (!contact.equals(holder.getContact())) {
			holder.setContact(contact);
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					IContactHolder holder = ((IContactHolder) v.getTag());
					
					Intent intent = new Intent(inflater.getContext(), Conversation.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("jid", holder.getContact().getJid());
					if (!MChatApp.getInstance().getChats().contains(holder.getContact()))
						MChatApp.getInstance().getConversations().add(((IContactHolder) v.getTag()).getContact().getJid());
					((Activity) inflater.getContext()).startActivityForResult(intent, Main.REQUEST_CONVERSATION);
				}
			});

			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					IContactHolder holder = (IContactHolder) v.getTag();
					menu.setHeaderIcon( holder.getContactAvatar().getDrawable());
					menu.setHeaderTitle(holder.getContactName().getText().toString());
					
					MenuItem miDirectChat = menu.add(0, 0, 0, R.string.contact_cm_direct_chat);
					Intent intent = new Intent(inflater.getContext(), Conversation.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("jid", holder.getContact().getJid());
					miDirectChat.setIntent(intent);	
					
					MenuItem miUserInfo = menu.add(0, 0, 0, R.string.contact_cm_info);
					intent = new Intent(inflater.getContext(), UserInfo.class);
					intent.putExtra("jid", holder.getContact().getJid());
					miUserInfo.setIntent(intent);	
				}
			});
		}
		// Runs on every call, so the row is refreshed even when it still shows the same contact.
		holder.updateHolder();
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows handle clicks through their own listeners, not through list selection.
		return false;
	}
	
	@Override
	public int getChildTypeCount() {
		// Gives two view types, so the list recycles chat rows and contact rows separately.
		return ContactType.values().length;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// Group 0 rows use the chat layout, as getChildView inflates them.
		return groupPosition == 0 ? ContactType.CHAT.ordinal() : ContactType.DEFAULT.ordinal();
	}
}
