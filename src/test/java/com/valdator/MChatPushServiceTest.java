/*
 * Checks that the app starts the push service, that the service reads its period, and that it
 * follows period broadcasts. The app's first started-service intent is resolved to
 * MChatPushService and built, and the private period is read through the period helper. A period
 * broadcast must change the live instance, be stored, and be picked up by a newly created
 * instance. A destroyed instance must keep its old value.
 */
package com.valdator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.valdator.app.data.MChatStore;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MChatPushServiceTest {

	/**
	 * Reads the private period field by reflection; the cast to Long fails if the field's type
	 * changes.
	 */
	private static long period(MChatPushService service) throws Exception {
		Field f = MChatPushService.class.getDeclaredField("period");
		f.setAccessible(true);
		return (Long) f.get(service);
	}

	@Test
	public void appStartsItAndAnIntervalChangeReschedulesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("com.valdator.service.MChatService", start.getAction());
		assertEquals(MChatPushService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
		MChatPushService service = Robolectric.buildService(MChatPushService.class, start).create().get();
		// A fresh service holds 60000 ms before any period broadcast.
		assertEquals(60000L, period(service));

		// what settings_old's push_interval sends when "5 minutes" is chosen
		String chosen = app.getResources().getStringArray(R.array.push_interval_values)[1];
		app.sendBroadcast(new Intent("com.valdator.action.ACTION_PERIOD").putExtra("push_period", Long.parseLong(chosen)));
		// The receiver runs on the main looper, so the looper is idled before the period is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300000L, period(service));
		assertEquals(300000L, (long) MChatStore.getLong(app, "push_period"));
		// A new instance built after the change also starts at 300000, so the stored value
		// outlives the instance that received it.
		assertEquals(300000L, period(Robolectric.buildService(MChatPushService.class, start).create().get()));

		// a destroyed service hears no more changes
		ServiceController<MChatPushService> second = Robolectric.buildService(MChatPushService.class, start).create();
		// Once destroyed, the second instance must not react to the 600000 broadcast, so its
		// period stays at 300000.
		second.destroy();
		app.sendBroadcast(new Intent("com.valdator.action.ACTION_PERIOD").putExtra("push_period", 600000L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300000L, period(second.get()));
	}
}
