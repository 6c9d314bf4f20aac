package com.valdator.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.valdator.tools.Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleTest {
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void shortLinkResolvesBackAndFailureGivesNull() throws Exception {
		server = new StubServer(new File("stubs/users.properties")).start();
		server.useAsHttpProxy();
		String url = "http://maps.googleapis.com/maps/api/staticmap?sensor=false&markers=color:green%7Clabel:A%7C12.345679,5";
		String shortUrl = Google.shorten(url);
		assertTrue(shortUrl, Util.isLocationLink(shortUrl));
		HttpURLConnection c = (HttpURLConnection) new URL(shortUrl).openConnection();
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		assertEquals(url, c.getHeaderField("Location"));

		server.stop();
		assertNull(Google.shorten(url));
	}
}
