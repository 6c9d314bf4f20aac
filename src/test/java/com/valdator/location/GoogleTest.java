/*
 * Makes the link shortener unreachable by routing HTTP through a StubServer proxy that is then
 * stopped. Checks that Google.shorten returns null instead of throwing.
 */
package com.valdator.location;

import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleTest {

	/** The shortener out of reach: null, which processLocation retries on. */
	@Test
	public void unreachableShortenerGivesNull() throws Exception {
		StubServer server = new StubServer(new File("stubs/users.properties")).start();
		server.useAsHttpProxy();
		// Stopping the server after it became the proxy leaves requests with nowhere to go.
		server.stop();
		assertNull(Google.shorten("http://maps.googleapis.com/maps/api/staticmap?markers=1,2"));
	}
}
