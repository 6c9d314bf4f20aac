/*
 * Makes one full launch and dumps what the main screen shows. text reads a TextView's trimmed
 * contents, and status maps an ImageView's drawable back to a Status by its resource id. start
 * applies both to the header and to each laid-out list row, then draws the decor view into a
 * bitmap. AppFlow.stop sits in finally, so the app flow is ended even when a step throws.
 */
package com.valdator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdator.app.screens.Main;
import com.valdator.entitys.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.Users;

/**
 * The start (not a test; surefire leaves it out of the normal run): the stub server with the users
 * of stubs/users.properties, the app launched from its launcher intent and signed in as the first
 * user, with the second one online; prints the contact list as the screen shows it and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().trim();
	}

	private static String status(View row, int id) {
		// Robolectric records the resource id a drawable was created from. It is compared with
		// every Status's resource id, and any id that matches none prints as a question mark.
		int icon = shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
		for (Status s : Status.values()) {
			if (s.getResourceId() == icon) {
				return s.toString();
			}
		}
		return "?";
	}

	@Test
	public void start() throws Exception {
		Users users = new Users(new File("stubs/users.properties"));
		Main main = AppFlow.start(users.all().get(0).token, users.all().get(1).token);
		try {
			// Idling runs the work that sign-in posted to the main thread, so the screen is filled
			// before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			View root = main.getWindow().getDecorView();
			System.out.println("== mChat: " + text(root, R.id.main_name) + " [" + status(root, R.id.main_status) + "] "
					+ text(root, R.id.main_fb_status));
			ExpandableListView list = (ExpandableListView) root.findViewById(R.id.main_contacts);
			// Only rows the list has laid out as child views are visited, so rows off screen are
			// not printed.
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				// A row without a contact_name view is taken to be a group header, which is itself
				// a TextView, and is printed flush left. Contact rows are indented four spaces.
				if (row.findViewById(R.id.contact_name) == null) {
					System.out.println(((TextView) row).getText().toString().trim());
				} else {
					System.out.println("    " + text(row, R.id.contact_name) + " [" + status(row, R.id.contact_status) + "] "
							+ text(row, R.id.contact_fb_status));
				}
			}
			// Native graphics mode makes draw produce real pixels. The bitmap takes the decor
			// view's laid-out size, and createBitmap throws if the width or height is zero.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target/start.png");
			// Creates the target folder if it is missing, so that the stream can open.
			png.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(png);
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== screenshot: " + png.getAbsolutePath());
		} finally {
			AppFlow.stop();
		}
	}
}
