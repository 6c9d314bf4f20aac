/*
 * Opens the Tos screen twice, once per button, since either answer finishes the activity. The open
 * helper checks that the terms HTML was handed to the WebView and that both buttons start
 * disabled. It then fires the WebView client's onPageFinished so the buttons are enabled before a
 * test clicks them.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.valdator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TosTest {

	/** Shows raw/toc; the buttons wait for the page, then accept answers OK and decline CANCELED. */
	@Test
	public void pageLoadsThenAcceptAndDeclineAnswer() {
		Tos accepting = open();
		accepting.accept.performClick();
		assertTrue(accepting.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(accepting).getResultCode());

		Tos declining = open();
		declining.decline.performClick();
		assertTrue(declining.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(declining).getResultCode());
	}

	private static Tos open() {
		Tos tos = Robolectric.buildActivity(Tos.class).setup().get();
		WebView page = (WebView) tos.findViewById(R.id.tos_content);
		// The page is checked through the HTML given to loadDataWithBaseURL, since Robolectric
		// draws nothing.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>mChat Terms of Service</h1>"));
		assertFalse(tos.accept.isEnabled());
		assertFalse(tos.decline.isEnabled());
		// the WebView has drawn the page
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
		// Returned with the buttons enabled; performClick on a disabled button would not reach its
		// listener.
		return tos;
	}
}
