package com.valdator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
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
public class MChatFileTransferTest {
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private static HttpURLConnection head(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("HEAD");
		return c;
	}

	@Test
	public void uploadsServeUnderShortLinksAndDelete() throws Exception {
		server = new StubServer(new File("stubs/users.properties")).start();
		server.useAsHttpProxy();
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		String id = MChatFileTransfer.uploadPicture(picture);
		assertTrue(id, Util.isPhotoLink("http://short.example/" + id));

		HttpURLConnection orig = head("http://short.example/" + id + ".orig.jpg");
		assertEquals(200, orig.getResponseCode());
		HttpURLConnection preview = head("http://short.example/" + id + ".120x120.jpg");
		assertEquals("image/jpeg", preview.getHeaderField("Content-Type"));
		assertEquals(orig.getHeaderField("Content-Length"), preview.getHeaderField("X-ORIGINAL-FILESIZE"));
		assertEquals(400, head("http://short.example/zzzzzz.120x120.jpg").getResponseCode());

		File wav = File.createTempFile("clip", ".amr");
		FileOutputStream out = new FileOutputStream(wav);
		out.write("#!AMR\n0123456789".getBytes("US-ASCII"));
		out.close();
		String audio = MChatFileTransfer.uploadAudio(wav.getPath());
		assertTrue(audio, Util.isAudioLink("http://short.example/" + audio));
		assertEquals("16", head("http://media.example/" + audio + ".3gp").getHeaderField("Content-Length"));

		assertTrue(MChatFileTransfer.deleteFile(id));
		assertFalse(MChatFileTransfer.deleteFile(id));
		assertEquals(400, head("http://media.example/" + id + ".orig.jpg").getResponseCode());
	}
}
