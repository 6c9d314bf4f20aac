/*
 * Signs two accounts in through AppFlow and waits until the second account's contact has its
 * avatar and status. It then opens UserInfo from that contact row's context menu and checks the
 * shown fields. AppFlow.stop after each test shuts the flow down so the next test starts fresh.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.valdator.AppFlow;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.entitys.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
	@After
	public void tearDown() throws Exception {
		AppFlow.stop();
	}

	/** The row's "user info" shows the contact: avatar, name, status on its device, Facebook status. */
	@Test
	public void showsContact() throws Exception {
		Main main = AppFlow.start("token-anna", "token-boris");
		// The contact is looked up by JID in the map MChatApp fills after sign-in.
		final Contact boris = MChatApp.getInstance().getContactsByJid().get("-1002@chat.facebook.com");
		// Avatar and status arrive in the background, so the test polls until both are set before
		// building the row.
		Stubs.waitFor(() -> boris.getHaveAvatar() && "On my way".equals(boris.getFacebookStatus()));
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		// Group 1, child 0 is the row expected to hold this contact. Its context menu is built
		// into a ContextMenuBuilder so the items' intents can be read without a long press.
		main.getContactAdapter().getChildView(1, 0, false, null, null).createContextMenu(menu);
		// Item 1 of the menu is expected to be the user-info entry, whose intent tells UserInfo
		// which contact to show.
		UserInfo info = Robolectric.buildActivity(UserInfo.class, menu.getItem(1).getIntent()).setup().get();

		assertEquals("Boris Ivanov", ((TextView) info.findViewById(R.id.user_info_name)).getText().toString());
		assertEquals("Online on Android", ((TextView) info.findViewById(R.id.user_info_status_name)).getText().toString());
		assertEquals("On my way", ((TextView) info.findViewById(R.id.user_info_fb_status)).getText().toString());
		assertTrue(((ImageView) info.findViewById(R.id.user_info_avatar)).getDrawable() instanceof BitmapDrawable);
	}
}
