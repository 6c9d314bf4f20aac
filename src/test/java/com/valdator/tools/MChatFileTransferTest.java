/*
 * Uploads a picture and an audio clip through MChatFileTransfer with HTTP routed via a StubServer
 * proxy, whose MediaService keeps uploaded files by name. Each returned id must form a link Util
 * recognises as photo or audio, and the stored file is checked. Deleting an id then succeeds once
 * and fails the second time. The server is stopped after the test.
 */
package com.valdator.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stub.MediaService;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MChatFileTransferTest {
	private StubServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	/** Ids as received links name them; a second delete of one id fails. */
	@Test
	public void uploadsGiveLinkIdsAndDeleteOnce() throws Exception {
		server = new StubServer(new File("stubs/users.properties")).start();
		server.useAsHttpProxy();
		MediaService media = MediaService.of(server);
		String id = MChatFileTransfer.uploadPicture(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		assertTrue(id, Util.isPhotoLink("http://short.example/" + id));
		// The picture is stored under its id with .orig.jpg appended.
		assertNotNull(media.files.get(id + ".orig.jpg"));

		File clip = File.createTempFile("clip", ".amr");
		// The clip starts with the AMR file header, followed by filler bytes.
		Files.write(clip.toPath(), "#!AMR\n0123456789".getBytes("US-ASCII"));
		String audio = MChatFileTransfer.uploadAudio(clip.getPath());
		assertTrue(audio, Util.isAudioLink("http://short.example/" + audio));
		// Audio is stored under its id plus .3gp and must match the file byte for byte.
		assertArrayEquals(Files.readAllBytes(clip.toPath()), media.files.get(audio + ".3gp"));

		assertTrue(MChatFileTransfer.deleteFile(id));
		// The second delete of the same id returns false.
		assertFalse(MChatFileTransfer.deleteFile(id));
	}
}
