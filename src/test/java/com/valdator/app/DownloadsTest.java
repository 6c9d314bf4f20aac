/*
 * Runs the two media async tasks directly against the stub server: the remote check in
 * GetRemoteInfo and the download in DownloadFile. Each test executes a task and blocks on get for
 * its background result. It then idles the main looper, so any completion callback would already
 * have run before the test asserts that it did not.
 */
package com.valdator.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.valdator.Stubs;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubServer;

/** The media rows' remote check and download against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Stubs.start("token-anna");
	}

	@After
	public void tearDown() throws Exception {
		Stubs.stop(server);
	}

	/** A HEAD answer without a length ends the check as a failed one, not in a crash. */
	@Test
	public void checkWithoutContentLengthFailsQuietly() throws Exception {
		// Every request for this host is answered with status 200 and a response length of -1,
		// which the JDK HTTP server takes to mean no body.
		server.handleHost("chunked.example", exchange -> {
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		final AtomicBoolean done = new AtomicBoolean();
		GetRemoteInfo task = new GetRemoteInfo();
		task.execute(new GetRemoteInfo.RemoteInfo("http://chunked.example/a1b2c3d.3gp") {
			@Override public void doDone() {
				done.set(true);
			}
		});
		// A null result from get marks the check as failed; the task has to return rather than
		// throw.
		assertNull(task.get());
		shadowOf(Looper.getMainLooper()).idle();
		// doDone was not called even after the idle, so the failure never reached the callback.
		assertFalse(done.get());
	}

	/** A file the server does not have is not reported as downloaded. */
	@Test
	public void missingFileDoesNotFinish() throws Exception {
		final AtomicBoolean finished = new AtomicBoolean();
		DownloadFile task = new DownloadFile();
		task.execute(new DownloadFile.DownloadInfo("http://media.example/anone00.3gp", "mChat_AUDIO_404") {
			@Override public void doProgress() {
			}

			@Override public void doFinish() {
				finished.set(true);
			}
		});
		// Blocks until the background download has ended, whatever its outcome.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(finished.get());
		// No file is left behind under the download's name.
		assertFalse(new File("/sdcard/mChat/mChat_AUDIO_404").exists());
	}
}
