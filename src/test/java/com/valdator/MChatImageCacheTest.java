/*
 * Checks that the image cache reloads a photo whose cached copy was dropped: the first getImage
 * fills the cache, the test clears the stored SoftReference as the garbage collector would, and a
 * second getImage must still return an image.
 */
package com.valdator;

import static org.junit.Assert.assertNotNull;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MChatImageCacheTest {

	/** A photo whose cached copy the collector has cleared is read from its file again. */
	@Test
	@SuppressWarnings("unchecked")
	public void clearedPhotoIsReadAgain() throws Exception {
		MChatImageCache cache = MChatImageCache.getInstance();
		assertNotNull(cache.getImage("mChat_PHOTO_9_preview"));
		// The map field is private, so it is reached by reflection, and renaming it breaks the
		// test at run time.
		Field f = MChatImageCache.class.getDeclaredField("imageCache");
		f.setAccessible(true);
		((Map<String, SoftReference<?>>) f.get(cache)).get("mChat_PHOTO_9_preview").clear();
		assertNotNull(cache.getImage("mChat_PHOTO_9_preview"));
	}
}
