/*
 * Loads bitmaps by id from memory or from two fixed storage folders, and copies them as JPEG files
 * into the gallery folder. A single shared instance keeps a map of soft references, so the runtime
 * may reclaim cached bitmaps under memory pressure and the next getImage then decodes the file
 * again. storeToGallery goes through getImage, so it only writes images that could be found.
 */
package com.valdator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MChatImageCache {
    private static MChatImageCache instance;
    private Map<String, SoftReference<Bitmap>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
    private final Object lock = new Object();

    private MChatImageCache() {
    }

    public static MChatImageCache getInstance() {

        if (instance == null) {
            instance = new MChatImageCache();
        }

        return instance;

    }


    public Bitmap getImage(String imageCacheId) {
        Log.d("com.valdator.MChatImageCache", "Get image: " + imageCacheId);
        Bitmap result = null;
        if (imageCache.containsKey(imageCacheId)) {
            // The soft reference may already be cleared, giving null here, which sends the lookup
            // on to the files below.
            result = imageCache.get(imageCacheId).get();
        }
        if (result == null) {
            // Files are tried in order: first the raw id under mChat, then the id with .jpg under
            // DCIM/mChat, which is where storeToGallery writes.
            result = BitmapFactory.decodeFile("/sdcard/mChat/" + imageCacheId);
            if (result == null) {
                result = BitmapFactory.decodeFile("/sdcard/DCIM/mChat/" + imageCacheId + ".jpg");
            }
            synchronized (lock) {
                if (result != null) {
                    imageCache.put(imageCacheId, new SoftReference<Bitmap>(result));
                }
            }
        }
        return result;
    }

    public void storeToGallery(String imageCacheId) {
        Bitmap result = getImage(imageCacheId);
        if (result != null) {
            boolean storeToGallery = false;
            File galleryDir = new File("/sdcard/DCIM/mChat");
            if (!galleryDir.exists()) {
                if (galleryDir.mkdirs()) {
                    storeToGallery = true;
                }

            } else {
                storeToGallery = true;
            }
            if (storeToGallery) {
                try {
                    // Append is false, so a repeated store overwrites the earlier file; quality
                    // 100 is the highest JPEG setting.
                    FileOutputStream out = new FileOutputStream("/sdcard/DCIM/mChat/" + imageCacheId + ".jpg", false);
                    result.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    Log.e("com.valdator.MChatImageCache", "FNFE", e);
                }
            }
        }
    }
}
