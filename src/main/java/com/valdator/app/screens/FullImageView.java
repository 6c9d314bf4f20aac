/*
 * Full-screen viewer for a photo. It reads the file name from the "photo" extra, loads the bitmap
 * through Util.loadExternalPhoto and shows it in the layout's image view.
 */
package com.valdator.app.screens;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valdator.R;
import com.valdator.tools.Util;

public class FullImageView extends MChatActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.full_image_view);
        String photoName=getIntent().getStringExtra("photo");
        logger.info("Show photo: " + photoName);
        Bitmap photo=Util.loadExternalPhoto(photoName, false);
        ImageView image=(ImageView) findViewById(R.id.photoImageView);
        image.setVisibility(View.VISIBLE);
        image.setImageBitmap(photo);
    }
}
