/*
 * Opens MChatDialogScreen with extras for its text, its two buttons and their labels, then reads
 * back the result code and the intent it finished with. The first test clicks OK and Cancel on
 * separate fresh screens, and checks that both buttons are hidden when their flags are false. The
 * second test connects the app's client to the stub server and expects a LOGOUT dialog to finish
 * on its own once the client binds.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.valdator.R;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.components.ButtonView;
import com.valdator.xmpp.MChatXmppClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MChatDialogScreenTest {

	/** The extras give the text and the buttons; OK and Cancel answer with the dialog's action. */
	@Test
	public void okAndCancelGiveTheirResults() {
		// Each call to open builds a new activity, so every click gets its own screen.
		MChatDialogScreen ok = open("com.valdator.action.ASK", true);
		assertEquals("Delete it?", ((TextView) ok.findViewById(R.id.text)).getText().toString());
		ButtonView okButton = (ButtonView) ok.findViewById(R.id.OK);
		assertEquals(View.VISIBLE, okButton.getVisibility());
		assertEquals("Yes", okButton.getText().toString());
		okButton.performClick();
		assertTrue(ok.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());
		// The result intent carries the action the dialog was started with, whichever button
		// closed it.
		assertEquals("com.valdator.action.ASK", shadowOf(ok).getResultIntent().getAction());

		MChatDialogScreen cancel = open("com.valdator.action.ASK", true);
		assertEquals("No", ((TextView) cancel.findViewById(R.id.CANCEL)).getText().toString());
		cancel.findViewById(R.id.CANCEL).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancel).getResultCode());
		assertEquals("com.valdator.action.ASK", shadowOf(cancel).getResultIntent().getAction());

		MChatDialogScreen plain = open("com.valdator.action.ASK", false);
		assertEquals(View.GONE, plain.findViewById(R.id.OK).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.CANCEL).getVisibility());
	}

	/** A LOGOUT dialog closes with RESULT_OK when the client binds. */
	@Test
	public void logoutDialogClosesOnBind() throws Exception {
		StubServer server = Stubs.start("token-anna");
		try {
			// as Main does before it connects
			MChatApp.setApplicationState(MChatApp.AppState.CONNECTING);
			final MChatDialogScreen dialog = open("com.valdator.action.LOGOUT", false);
			// The token and an empty device are set on the shared client before connect.
			MChatXmppClient client = MChatApp.getClient();
			client.setToken("token-anna");
			client.setDevice("");
			client.connect();
			// Nothing is clicked here; the dialog finishes only because the connection binds.
			Stubs.waitFor(() -> dialog.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		} finally {
			// Disconnects even when the wait fails, so the shared client is not left connected.
			MChatApp.getClient().disconnect();
			Stubs.stop(server);
		}
	}

	/**
	 * TEXT, OK_TEXT and CANCEL_TEXT are fixed. The boolean sets both OK and CANCEL, which decide
	 * whether each button is shown.
	 */
	private static MChatDialogScreen open(String action, boolean buttons) {
		Intent intent = new Intent(action).setClass(RuntimeEnvironment.getApplication(), MChatDialogScreen.class)
				.putExtra("TEXT", "Delete it?")
				.putExtra("OK", buttons).putExtra("OK_TEXT", "Yes")
				.putExtra("CANCEL", buttons).putExtra("CANCEL_TEXT", "No");
		return Robolectric.buildActivity(MChatDialogScreen.class, intent).setup().get();
	}
}
