/*
 * A table of cases for Utils.isBetterLocation. Each candidate is built by fix from a provider, a
 * time and an accuracy. Each is compared with one gps fix at time 1000000 ms with accuracy 50.
 */
package com.valdator.location;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UtilsTest {

	private static Location fix(String provider, long time, float accuracy) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void betterLocationRules() {
		Location current = fix("gps", 1000000L, 50f);
		assertTrue("no current fix", Utils.isBetterLocation(current, null));
		// 121000 ms, a little over two minutes, is expected to count as much newer here and as
		// much older on the next line.
		assertTrue("much newer, even if worse", Utils.isBetterLocation(fix("network", 1000000L + 121000L, 900f), current));
		assertFalse("much older, even if better", Utils.isBetterLocation(fix("gps", 1000000L - 121000L, 5f), current));
		// A fix 1000 ms older still wins when its accuracy is 10 against 50.
		assertTrue("more accurate", Utils.isBetterLocation(fix("network", 999000L, 10f), current));
		assertTrue("newer, as accurate", Utils.isBetterLocation(fix("network", 1001000L, 50f), current));
		// Accuracy 150 against 50 is 100 worse, a little worse; a newer fix like this wins only
		// from the same provider.
		assertTrue("newer, a little worse, same provider", Utils.isBetterLocation(fix("gps", 1001000L, 150f), current));
		assertFalse("newer, a little worse, other provider", Utils.isBetterLocation(fix("network", 1001000L, 150f), current));
		// 300 against 50 is 250 worse, too much even from the same provider.
		assertFalse("newer, much worse, same provider", Utils.isBetterLocation(fix("gps", 1001000L, 300f), current));
		// A fix 1000 ms older and 10 worse loses.
		assertFalse("older, less accurate", Utils.isBetterLocation(fix("gps", 999000L, 60f), current));
	}
}
