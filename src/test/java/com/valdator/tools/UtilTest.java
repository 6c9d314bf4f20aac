/*
 * Robolectric tests of Util: checkType must map both short-link forms, which differ only in the
 * case of one letter, to MessageType.AUDIO. checkInternet must report online when the shadowed
 * ConnectivityManager has a connected Wi-Fi network and no mobile one.
 */
package com.valdator.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdator.entitys.MessageType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/** Both letters the media links use for audio give an audio message. */
	@Test
	public void audioLinksInEitherCase() {
		assertEquals(MessageType.AUDIO, Util.checkType("http://short.example/ab1C2d3"));
		assertEquals(MessageType.AUDIO, Util.checkType("http://short.example/Ab1C2d3"));
	}

	/** A device with Wi-Fi and no mobile radio is online. */
	@Test
	public void wifiOnlyDeviceIsOnline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Setting the mobile entry to null means checkInternet must cope with a missing mobile
		// NetworkInfo and still find the Wi-Fi one.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// A connected, available Wi-Fi network with subtype 0, so the plain state and the detailed
		// state both read CONNECTED.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertTrue(Util.checkInternet(RuntimeEnvironment.getApplication()));
	}
}
