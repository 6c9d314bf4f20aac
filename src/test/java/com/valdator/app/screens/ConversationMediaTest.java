/*
 * Drives Conversation's photo, audio, location and chat-deletion flows end to end against the stub
 * server, with a second signed-in peer on the other side. setUp clears the app's media folders,
 * mounts external storage, signs in, connects the peer and opens the chat with it. Helpers build
 * JPEGs in memory, read the media id the peer received, and send touch events. Each test acts
 * through menus, clicks or simulated devices and then polls with Stubs.waitFor, because uploads,
 * downloads and message state changes finish on other threads.
 */
package com.valdator.app.screens;

import static com.valdator.app.screens.ConversationTest.BORIS;
import static com.valdator.app.screens.ConversationTest.last;
import static com.valdator.app.screens.ConversationTest.messages;
import static com.valdator.app.screens.ConversationTest.openChat;
import static com.valdator.app.screens.ConversationTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valdator.AppFlow;
import com.valdator.Stubs;
import com.valdator.app.MChatApp;
import com.valdator.app.R;
import com.valdator.app.data.holder.AudioMessageHolder;
import com.valdator.entitys.MessageState;
import com.valdator.entitys.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stub.MediaService;
import stub.StubServer;

/** Conversation's photo, audio, location and housekeeping jobs against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationMediaTest {
	Main main;
	ConversationTest.Peer boris;
	Conversation chat;

	/** The device's media store: one gallery picture (its DATA column) and the file scan. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; the test sets it before
		 * registering the provider.
		 */
		static String path;

		/**
		 * Answers every method with the same content uri under EXTRA_STREAM, whatever is asked.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/2"));
			return out;
		}

		@Override public boolean onCreate() {
			return true;
		}

		/**
		 * Every query returns one row whose DATA column is path, so any picked uri resolves to the
		 * same file.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// Removes files a previous test left, so the existence checks below start from an empty
		// state.
		deleteTree(new File("/sdcard/mChat"));
		deleteTree(new File("/sdcard/DCIM/mChat"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = AppFlow.start("token-anna");
		boris = new ConversationTest.Peer(AppFlow.server, "token-boris");
		chat = openChat(main, BORIS);
	}

	@After
	public void tearDown() throws Exception {
		AppFlow.stop();
		if (boris != null) {
			boris.socket.close();
		}
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty folder. A missing file
	 * lists as null children, and a failed delete is ignored.
	 */
	static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteTree(c);
			}
		}
		f.delete();
	}

	static byte[] jpeg(int w, int h) throws IOException {
		// An all-black image of the given size, encoded with the JVM's ImageIO.
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	MediaService media() {
		return MediaService.of(AppFlow.server);
	}

	/** The id of the body the peer got last, once it names the media server. */
	String sentMediaId(int n) throws Exception {
		java.util.regex.Pattern p = java.util.regex.Pattern.compile("<body>http://media.example/(\\w+)</body>");
		// A one-element array lets the lambda hand the id back out.
		String[] id = new String[1];
		Stubs.waitFor(() -> {
			java.util.regex.Matcher m = p.matcher(boris.in.toString());
			// Steps to the n-th match in everything the peer has received, so n counts the media
			// messages sent so far. While there are fewer than n, the wait goes on.
			for (int i = 0; i < n; i++) {
				if (!m.find()) {
					return false;
				}
			}
			id[0] = m.group(1);
			return true;
		});
		return id[0];
	}

	static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// Down and up both use the same time and the point 10,10 inside the view, with no meta
		// state.
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
	}

	@Test
	public void sendsPhotoFromGalleryAndCamera() throws Exception {
		File picture = File.createTempFile("picture", ".jpg");
		Files.write(picture.toPath(), jpeg(1600, 1200));
		Gallery.path = picture.getPath();
		// Registers Gallery under the media authority, so that the picked content uri is resolved
		// through it.
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(chat).clickMenuItem(R.id.menu_photo_gallary_button);
		Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The returned uri differs from the one call gives, but query ignores the uri and always
		// yields path.
		shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		String id = sentMediaId(1);
		// The upload from the gallery is stored on the server under its id with the .orig.jpg
		// suffix.
		assertNotNull(media().files.get(id + ".orig.jpg"));
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.DOWNLOADED);
		assertEquals("http://media.example/" + id, last(BORIS).getBody());
		// A photo the app sent also gets a preview file named after the message id.
		assertTrue(new File("/sdcard/mChat/mChat_PHOTO_" + last(BORIS).getId() + "_preview").exists());

		shadowOf(chat).clickMenuItem(R.id.menu_photo_camera_button);
		Intent capture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
		// The test writes a 640x480 JPEG to the file the camera intent was given, before it
		// returns the result.
		File shot = Conversation.currentFile;
		Files.write(shot.toPath(), jpeg(640, 480));
		shadowOf(chat).receiveResult(capture, Activity.RESULT_OK, null);
		String second = sentMediaId(2);
		// For the second upload the server holds a 120x120 entry.
		assertNotNull(media().files.get(second + ".120x120.jpg"));
		// The camera file is deleted once it has been sent.
		Stubs.waitFor(() -> !shot.exists());
		assertEquals(2, messages(BORIS).size());
	}

	@Test
	public void receivedPhotoPreviewDownloadViewAndDelete() throws Exception {
		String id = media().store("photo", jpeg(800, 600));
		// The peer sends only a short link, yet the message becomes a PHOTO.
		boris.say("http://short.example/" + id);
		Stubs.waitFor(() -> last(BORIS) != null);
		assertEquals(MessageType.PHOTO, last(BORIS).getMessageType());
		String file = "/sdcard/mChat/mChat_PHOTO_" + last(BORIS).getId();
		View row = row(chat, 0);
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.PREVIEW && new File(file + "_preview").exists());
		// In the PREVIEW state the message size already equals the byte length of the full
		// original.
		assertEquals(media().files.get(id + ".orig.jpg").length, last(BORIS).getMessageSize());

		row.findViewById(R.id.button_download).performClick();
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.DOWNLOADED);
		// The download matches the original byte for byte, and a .jpg copy is placed in the DCIM
		// folder.
		assertTrue(Arrays.equals(media().files.get(id + ".orig.jpg"), Files.readAllBytes(new File(file).toPath())));
		assertTrue(new File("/sdcard/DCIM/mChat/mChat_PHOTO_" + last(BORIS).getId() + ".jpg").exists());

		row.findViewById(R.id.VIEW).performClick();
		Intent view = shadowOf(chat).getNextStartedActivity();
		assertEquals(FullImageView.class.getName(), view.getComponent().getClassName());
		// FullImageView is given the file name, not a path.
		assertEquals("mChat_PHOTO_" + last(BORIS).getId(), view.getStringExtra("photo"));

		row.findViewById(R.id.button_file_delete).performClick();
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.DELETED);
		// Deleting removes the original both on the server and on the device.
		assertNull(media().files.get(id + ".orig.jpg"));
		assertFalse(new File(file).exists());
	}

	@Test
	public void recordsAndSendsAudio() throws Exception {
		// Each read blocks 20 ms and fills at most 1764 bytes with 7. That is 882 samples of two
		// bytes, so audio builds up at about real-time speed.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				SystemClock.sleep(20);
				int n = Math.min(size, 1764); // 20 ms of 44.1 kHz 16-bit mono
				Arrays.fill(data, offset, offset + n, (byte) 7);
				return n;
			}
		});
		// the AMR encoder: 20 ms of 8 kHz PCM in, a 32-byte frame out; as a device codec, its first
		// output call reports the format and gives no frame
		MediaFormat amr = MediaFormat.createAudioFormat("audio/3gpp", 8000, 1);
		amr.setInteger(MediaFormat.KEY_BIT_RATE, 12200);
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("amr.encoder").setIsEncoder(true)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(amr).setIsEncoder(true).build()).build());
		// 320 input bytes are 160 16-bit samples; each such block gives one 32-byte frame.
		ShadowMediaCodec.addEncoder("audio/3gpp", new ShadowMediaCodec.CodecConfig(320, 32, (in, out) -> out.put(new byte[32])));
		shadowOf(chat).clickMenuItem(R.id.menu_audio_button);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.audio_layout).getVisibility());
		View record = chat.findViewById(R.id.record_audio);
		File wav = new File("/sdcard/mChat/voice.wav");
		// a tap released before the recorder has started records nothing
		synchronized (ReflectionHelpers.getField(chat, "syncObj")) {
			touch(record, MotionEvent.ACTION_DOWN);
			touch(record, MotionEvent.ACTION_UP);
		}
		Thread.sleep(500);
		// Half a second later no recorder exists, so the quick tap recorded nothing.
		assertNull(ReflectionHelpers.getField(chat, "mRecorder"));
		touch(record, MotionEvent.ACTION_DOWN);
		// 44 header bytes plus five reads of 1764 bytes, about 100 ms of sound, before the button
		// is released.
		Stubs.waitFor(() -> wav.length() > 44 + 1764 * 5);
		touch(record, MotionEvent.ACTION_UP);
		String id = sentMediaId(1);
		// The audio upload's id starts with a.
		assertTrue(id, id.startsWith("a"));
		byte[] clip = media().files.get(id + ".3gp");
		// The clip begins with the six-byte AMR file header.
		assertEquals("#!AMR\n", new String(clip, 0, 6, "US-ASCII"));
		// Each 320 WAV bytes yields one 32-byte frame. A 9000-byte WAV, for example, gives 28
		// frames, so the clip must be at least 6 + 896 = 902 bytes.
		assertTrue(clip.length + " bytes", clip.length >= 6 + 32 * (wav.length() / 320));
		RandomAccessFile header = new RandomAccessFile(wav, "r");
		header.seek(4);
		// WAV sizes are little-endian and readInt is big-endian, hence reverseBytes. The RIFF size
		// at offset 4 must be the length minus 8, and the data size at offset 40 the length minus
		// 44.
		assertEquals(wav.length() - 8, Integer.reverseBytes(header.readInt()));
		header.seek(40);
		assertEquals(wav.length() - 44, Integer.reverseBytes(header.readInt()));
		header.close();
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.DOWNLOADED);
		assertEquals(MessageType.AUDIO, last(BORIS).getMessageType());
	}

	@Test
	public void receivedAudioDownloadsAndPlays() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is set before the audio arrives; the test then expects the
		// download to finish without a click.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		String id = media().store("audio", "#!AMR\nclip".getBytes("US-ASCII"));
		boris.say("http://short.example/" + id);
		Stubs.waitFor(() -> last(BORIS) != null);
		assertEquals(MessageType.AUDIO, last(BORIS).getMessageType());
		String file = "/sdcard/mChat/mChat_AUDIO_" + last(BORIS).getId();
		Stubs.waitFor(() -> last(BORIS).getMessageState() == MessageState.DOWNLOADED);
		assertEquals("#!AMR\nclip", new String(Files.readAllBytes(new File(file).toPath()), "US-ASCII"));
		Stubs.waitFor(() -> row(chat, 0).findViewById(R.id.audio_play).getVisibility() == View.VISIBLE);
		View play = row(chat, 0).findViewById(R.id.audio_play);

		// The shadow player needs media info for this data source before it can play: 1000 ms
		// long, with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play.performClick();
		assertTrue(AudioMessageHolder.currentPlayer.isPlaying());
		// Going back stops playback and clears the shared currentPlayer while the activity
		// finishes.
		chat.onBackPressed();
		assertNull(AudioMessageHolder.currentPlayer);
		assertTrue(chat.isFinishing());
	}

	/** Shares the location from the menu; returns once the share listens for a fix. */
	void shareLocation(LocationManager lm) throws Exception {
		shadowOf(chat).clickMenuItem(R.id.menu_location_button);
		// The share starts asynchronously; it is ready once a location listener has been
		// registered.
		Stubs.waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	static Location fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// The time is set to now, so the fix counts as current.
		fix.setTime(System.currentTimeMillis());
		return fix;
	}

	@Test
	public void sendsAndShowsLocation() throws Exception {
		LocationManager lm = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shareLocation(lm);
		shadowOf(lm).simulateLocation(fix(55.7558, 37.6173));
		String prefix = chat.getString(R.string.currlocation) + " http://goo.gl/";
		boris.waitFor("<body>" + prefix);
		// 14 is the length of the shortener's link start. Cutting at prefix length minus 14 keeps
		// the short link and drops the share text, and substring(14) later leaves only the code
		// the shortener stored.
		String shortUrl = last(BORIS).getBody().substring(prefix.length() - 14);
		// The shortener must have received a static map request for the fix's coordinates.
		assertEquals("http://maps.googleapis.com/maps/api/staticmap?sensor=false&size=512x512&zoom=15&maptype=roadmap&markers=color:green%7Clabel:A%7C55.7558,37.6173",
				media().shortLinks.get(shortUrl.substring(14)));

		// The link sent back by the peer is recognized as a LOCATION message and shown in its row.
		boris.say(shortUrl);
		Stubs.waitFor(() -> messages(BORIS).size() == 2);
		assertEquals(MessageType.LOCATION, last(BORIS).getMessageType());
		assertEquals(shortUrl, ((TextView) row(chat, 1).findViewById(R.id.location_data)).getText().toString());
	}

	/**
	 * A share whose provider is switched off ends with the error text; so does one whose
	 * shortener stays down, after twelve retries.
	 */
	@Test
	public void locationWithoutFixOrShortLink() throws Exception {
		LocationManager lm = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shareLocation(lm);
		// Switching the provider off while a fix is awaited sends the error text and removes the
		// listener.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Stubs.waitFor(() -> chat.getString(R.string.error).equals(last(BORIS).getBody())
				&& shadowOf(lm).getLocationUpdateListeners().isEmpty());

		AtomicInteger asked = new AtomicInteger();
		// From now on the shortener answers every request with 503 and an empty body, and counts
		// the requests.
		AppFlow.server.handleHost("goo.gl", exchange -> {
			asked.incrementAndGet();
			StubServer.send(exchange, 503, "application/json", new byte[0]);
		});
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shareLocation(lm);
		shadowOf(lm).simulateLocation(fix(59.9343, 30.3351));
		// Two messages, with the last one back in the DEFAULT state, mark the failed share as
		// finished.
		Stubs.waitFor(() -> messages(BORIS).size() == 2 && last(BORIS).getMessageState() == MessageState.DEFAULT);
		assertEquals(chat.getString(R.string.error), last(BORIS).getBody());
		// Thirteen requests: the first try plus twelve retries.
		assertEquals(13, asked.get());
	}

	@Test
	public void swipesBetweenChatsAndDeletesOne() throws Exception {
		boris.say("hello Anna");
		String id = media().store("photo", jpeg(300, 200));
		boris.say("http://short.example/" + id);
		Stubs.waitFor(() -> messages(BORIS).size() == 2);
		String preview = "/sdcard/mChat/mChat_PHOTO_" + last(BORIS).getId() + "_preview";
		// The returned row is not used; fetching it binds the photo row before the test waits for
		// the preview.
		row(chat, 1);
		Stubs.waitFor(() -> new File(preview).exists());

		String clara = "-1003@chat.facebook.com";
		Conversation empty = openChat(main, clara);
		// Backing out of a chat with no messages finishes the activity.
		empty.onBackPressed();
		assertTrue(empty.isFinishing());
		Conversation other = openChat(main, clara);
		((android.widget.EditText) other.findViewById(R.id.conversation_message_out)).setText("hi Clara");
		other.findViewById(R.id.conversation_send).performClick();
		// Sending a first message to the other contact makes a second chat.
		Stubs.waitFor(() -> MChatApp.getInstance().getChats().size() == 2);

		ListView list = (ListView) other.findViewById(R.id.conversation_list);
		long t = SystemClock.uptimeMillis();
		// Down at x 400, a move to 300 and up at 100: a leftward drag of 300 pixels within 20 ms,
		// which switches the screen to the other chat.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
		Stubs.waitFor(() -> "Boris Ivanov".contentEquals(((TextView) other.findViewById(R.id.chat_contact)).getText()));
		// The list now shows the two messages of the chat switched to.
		assertEquals(2, list.getAdapter().getCount());

		shadowOf(other).clickMenuItem(R.id.menu_delete_button);
		assertTrue(other.isFinishing());
		// Deleting the chat finishes the activity and removes its messages and the preview file,
		// leaving only the other contact's chat.
		Stubs.waitFor(() -> messages(BORIS).isEmpty() && !new File(preview).exists());
		assertEquals(1, MChatApp.getInstance().getChats().size());
		assertEquals(clara, MChatApp.getInstance().getChats().get(0).getJid());
	}
}
