/*
 * Chooses between two Android location fixes: first by how far apart their timestamps are, then by
 * accuracy radius and provider.
 */
package com.valdator.location;

import android.location.Location;

/**
 * Location helpers.
 */
public class Utils {
	/**
	 * Two minutes in milliseconds, the same unit as Location.getTime().
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Decides whether a new fix is better than the current one: any fix beats none, a much newer
	 * fix wins, a much older one loses; otherwise the more accurate wins, or an equally or less
	 * accurate newer one from the same provider (not much less accurate).
	 *
	 * @param location the new fix
	 * @param currentBestLocation the fix in use (may be null)
	 * @return true if the new fix should be used
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) {
			return true;
		}

		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		boolean isNewer = timeDelta > 0;

		if (isSignificantlyNewer) {
			return true;
		} else if (isSignificantlyOlder) {
			return false;
		}

		// Accuracy is a radius in meters, so a smaller value is better and a positive delta means
		// the new fix is worse. For example, a new fix of 50 m against a current one of 30 m gives
		// 20: less accurate but not by more than 200, so it wins only if it is newer and comes
		// from the same provider.
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		boolean isLessAccurate = accuracyDelta > 0;
		boolean isMoreAccurate = accuracyDelta < 0;
		boolean isSignificantlyLessAccurate = accuracyDelta > 200;

		boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

		if (isMoreAccurate) {
			return true;
		} else if (isNewer && !isLessAccurate) {
			return true;
		} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			return true;
		}
		return false;
	}

	/**
	 * Compares providers without failing on null; two null providers count as the same.
	 */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}
}
