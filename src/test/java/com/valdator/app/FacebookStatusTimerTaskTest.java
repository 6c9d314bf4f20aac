/*
 * Signs in through AppFlow against the stub server and checks how FacebookStatusTimerTask fills in
 * statuses and when it asks again. The fql-time key holds the time of the last answer. The test
 * waits for the run that Main schedules, then runs a new task by hand while that time is still
 * fresh. It then pushes the time back past a day, revokes the account token and restores it, and
 * checks which runs change the stored status.
 */
package com.valdator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.valdator.AppFlow;
import com.valdator.R;
import com.valdator.Stubs;
import com.valdator.app.data.MChatStore;
import com.valdator.app.screens.Main;
import com.valdator.entitys.Contact;

import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookStatusTimerTaskTest {
	@After
	public void tearDown() throws Exception {
		AppFlow.stop();
	}

	/**
	 * Reloads the cached contact first, so that a status the task has written is seen.
	 */
	private static String status(String jid) throws Exception {
		Contact c = MChatApp.getInstance().getContactsByJid().get(jid);
		c.refresh();
		return c.getFacebookStatus();
	}

	/**
	 * The task Main schedules on connect fills the friends' statuses and the account's; it asks
	 * again only when a day has passed since the last answer, and a refused request counts not.
	 */
	@Test
	public void fillsStatusesOnceADay() throws Exception {
		Main main = AppFlow.signIn("token-anna");
		// Without a photo, Boris's vCard does not make the UI thread write his row while the task
		// writes his status (each write carries the whole row).
		AppFlow.server.users.byUid("1002").photo = null;
		final TextView header = (TextView) main.findViewById(R.id.main_fb_status);
		final String timeKey = "fql-time_-1001@chat.facebook.com";
		Stubs.waitFor(() -> MChatStore.getLong(timeKey) > 0 && "Drinking tea".equals(header.getText().toString()));
		assertEquals("On my way", status("-1002@chat.facebook.com"));
		// A friend with no status reads back as the empty string.
		assertEquals("", status("-1003@chat.facebook.com"));

		AppFlow.server.users.byUid("1002").status = "At home";
		FacebookStatusTimerTask task = new FacebookStatusTimerTask(main, Logger.getLogger("com.mChat"));
		// The last answer is still fresh, so this run does not pick up the new status.
		task.run();
		assertEquals("On my way", status("-1002@chat.facebook.com"));

		// 86400001 ms is one day plus one millisecond, so the next run counts the day as passed.
		MChatStore.putLong(timeKey, System.currentTimeMillis() - 86400001L);
		AppFlow.server.users.byUid("1001").token = "revoked";
		// The request is refused for the revoked token; the status stays, and the time is not
		// renewed, so the following run asks again.
		task.run();
		assertEquals("On my way", status("-1002@chat.facebook.com"));

		AppFlow.server.users.byUid("1001").token = "token-anna";
		task.run();
		assertEquals("At home", status("-1002@chat.facebook.com"));
		// The successful run stored a new time within the last minute.
		assertTrue(MChatStore.getLong(timeKey) > System.currentTimeMillis() - 60000L);
	}
}
