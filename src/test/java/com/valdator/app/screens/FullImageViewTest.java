/*
 * Checks that FullImageView, started with a "photo" extra, shows in a visible ImageView the bitmap
 * loaded from that file name in the mChat folder on external storage.
 */
package com.valdator.app.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valdator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullImageViewTest {

	/** Shows the downloaded photo the "photo" extra names. */
	@Test
	public void showsStoredPhoto() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullImageView.class).putExtra("photo", "mChat_PHOTO_7");
		FullImageView view = Robolectric.buildActivity(FullImageView.class, intent).setup().get();
		ImageView image = (ImageView) view.findViewById(R.id.photoImageView);
		assertEquals(View.VISIBLE, image.getVisibility());
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		// The expected path is /sdcard/mChat/ followed by the extra's value. It is read from
		// Robolectric's record of the path the bitmap was decoded from.
		assertEquals("/sdcard/mChat/mChat_PHOTO_7", shadowOf(shown).getCreatedFromPath());
	}
}
