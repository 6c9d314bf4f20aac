/*
 * Drives the Problem screen twice under Robolectric, one instance per button, because each click
 * finishes the activity. MChatApp gets the application context first, and the expected attachment
 * path is read back from MChatApp. The FAQ click is checked among the activity's started intents.
 * The send-logs chooser is checked among the application's, which is where it is recorded.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.valdator.R;
import com.valdator.app.MChatApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProblemTest {

	/** FAQ opens the page its tag names; send logs offers the e-mail chooser with the log file. */
	@Test
	public void faqAndSendLogs() {
		Application app = RuntimeEnvironment.getApplication();
		// as Main does at the start
		MChatApp.getInstance().setContext(app);

		Problem faq = Robolectric.buildActivity(Problem.class).setup().get();
		faq.findViewById(R.id.FAQ).performClick();
		// getNextStartedActivity pops the earliest recorded start, so this is the intent from the
		// FAQ click.
		Intent page = shadowOf(faq).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://m.messenger-app.example/faq/en/problems", page.getDataString());
		assertTrue(faq.isFinishing());

		Problem logs = Robolectric.buildActivity(Problem.class).setup().get();
		logs.findViewById(R.id.SENDLOGS).performClick();
		// The chooser is read from the application's shadow, not the activity's, because that is
		// where its start is recorded.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The e-mail intent travels wrapped inside the chooser under EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The attachment must be a file URI built from the path MChatApp reports, which depends on
		// the context set above.
		assertEquals(Uri.parse("file://" + MChatApp.getInstance().getLogFile()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(logs.isFinishing());
	}
}
