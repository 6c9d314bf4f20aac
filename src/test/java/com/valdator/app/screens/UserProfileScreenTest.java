/*
 * Tests posting a status from UserProfileScreen against the server AppFlow starts. openProfile
 * signs one account in, waits for its status, and builds the profile from the intent Main's header
 * click started. Both tests use the fields it sets. One test checks which inputs are sent and
 * where a posted status ends up; the other checks that a refused post changes nothing.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valdator.AppFlow;
import com.valdator.R;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.data.MChatStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileScreenTest {
	/**
	 * These fields are set by openProfile, which each test must call first.
	 */
	private TextView fbStatus;
	private TextView newStatus;
	private UserProfileScreen profile;

	@After
	public void tearDown() throws Exception {
		AppFlow.stop();
	}

	/** Signs in as Anna, waits for her Facebook status and opens her profile from the header. */
	private void openProfile() throws Exception {
		Main main = AppFlow.start("token-anna");
		Stubs.waitFor(() -> "Drinking tea".equals(MChatApp.getInstance().getAccount().getFacebookStatus()));
		main.findViewById(R.id.main_header).performClick();
		// Under Robolectric the header click only records a start intent, so the profile activity
		// is built from that intent here.
		profile = Robolectric.buildActivity(UserProfileScreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
		fbStatus = (TextView) profile.findViewById(R.id.fb_status);
		newStatus = (TextView) profile.findViewById(R.id.new_fb_status);
		assertEquals("Drinking tea", fbStatus.getText().toString());
	}

	/** An empty or unchanged status sends nothing; a new one is posted, shown and stored. */
	@Test
	public void postsOnlyANewStatus() throws Exception {
		openProfile();
		// A whitespace-only text and the unchanged current status are both expected to be dropped
		// without a request.
		for (String text : new String[] { "  ", "Drinking tea" }) {
			newStatus.setText(text);
			profile.findViewById(R.id.send_status).performClick();
		}
		// No toast at all shows that neither click reported a result.
		assertEquals(0, ShadowToast.shownToastCount());

		newStatus.setText("Reading a book");
		profile.findViewById(R.id.send_status).performClick();
		// posted off the UI thread: the screen changes only once the answer is back
		assertEquals("Drinking tea", fbStatus.getText().toString());
		Stubs.waitFor(() -> "Reading a book".equals(fbStatus.getText().toString()));
		// The server's record for uid 1001 shows that the post arrived.
		assertEquals("Reading a book", AppFlow.server.users.byUid("1001").status);
		assertEquals("Reading a book", MChatApp.getInstance().getAccount().getFacebookStatus());
		// The status is also stored in MChatStore under the account JID with an _fb suffix.
		assertEquals("Reading a book", MChatStore.getString("-1001@chat.facebook.com_fb"));
	}

	/** A post Facebook refuses keeps the old status. */
	@Test
	public void refusedPostKeepsOldStatus() throws Exception {
		openProfile();
		// Changing the user's token on the server makes it refuse the post.
		AppFlow.server.users.byUid("1001").token = "revoked";
		newStatus.setText("Reading a book");
		profile.findViewById(R.id.send_status).performClick();
		// Polls for the failure toast, the sign that the background post has finished.
		Stubs.waitFor(() -> profile.getText(R.string.FacebookStatusFailed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Drinking tea", fbStatus.getText().toString());
		assertEquals("Drinking tea", MChatApp.getInstance().getAccount().getFacebookStatus());
	}
}
