/*
 * Shows a photo chat message as a bubble with a small preview image and a button that opens the
 * full photo. makeView inflates the layout and binds the fields, so it must run before setup,
 * which reads them. For a message still in DEFAULT state, setup asks for the remote size of a
 * preview address. It then downloads the preview, shows it from the image cache and moves the
 * message to PREVIEW. A missing preview moves the message to DELETED instead. Database writes are
 * posted to holderHandler, and the DownloadableHolder hooks switch the image and button as the
 * full file arrives or is removed.
 */
package com.valdator.app.data.holder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valdator.MChatImageCache;
import com.valdator.R;
import com.valdator.app.DownloadFile;
import com.valdator.app.GetRemoteInfo;
import com.valdator.app.screens.FullImageView;
import com.valdator.entitys.Direction;
import com.valdator.entitys.Message;
import com.valdator.entitys.MessageState;
import com.valdator.tools.Util;

import java.sql.SQLException;

public class PhotoMessageHolder extends DownloadableHolder {
    ImageView imageDataView;
    Button viewButton;
    /**
     * Filled from the image cache under fileName plus "_preview", both after a fresh preview
     * download and when setup reuses a stored preview.
     */
    Bitmap previewPhoto;
    /**
     * Bubble container whose background setup switches between the incoming and outgoing shapes
     * and their "next" variants.
     */
    LinearLayout directionData;

    public PhotoMessageHolder(Message in, Context context) {
        super(in, context);
    }

    @Override
    protected HolderType getHolderType() {
        return HolderType.PHOTO;
    }

    @Override
    public View makeView() {
        View retVal = LayoutInflater.from(context).inflate(R.layout.holder_photo, null);
        // The base-class init and initDownloadable bind their own views on this root, and both run
        // before any setup call can use them.
        init(retVal);
        initDownloadable(retVal);
        directionData = (LinearLayout) retVal.findViewById(R.id.data);
        imageDataView = (ImageView) retVal.findViewById(R.id.photoImageView);
        viewButton = (Button) retVal.findViewById(R.id.VIEW);
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent showImage = new Intent(context, FullImageView.class);
                // FullImageView reads the "photo" extra. It carries fileName, the same name that
                // the preview key and the deleted files are built from.
                showImage.putExtra("photo", fileName);
                context.startActivity(showImage);
            }
        });

        return retVal;
    }

    @Override
    public void setup(Message prev, int position) {
        // The preview address is the message body with a fixed thumbnail suffix, so a body of
        // "abc" requests "abc.120x120.jpg".
        final String previewUrl = message.getBody() + ".120x120.jpg";

        // consecutive messages of one side within five minutes use the "next" bubble
        if (message.getDirection() == Direction.IN) {
            directionData.setBackgroundResource(R.drawable.shape_in);
            if (position > 0 && prev != null) {
                // With prev sent at 1,000,000 ms, a message at 1,250,000 ms falls inside the
                // 300,000 ms window and gets the joined bubble. One at 1,400,000 ms keeps the
                // plain shape.
                if (message.getDirection() == prev.getDirection() &&
                        message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5)
                    directionData.setBackgroundResource(R.drawable.shape_in_next);
            }
        } else {
            directionData.setBackgroundResource(R.drawable.shape_out);
            if (position > 0 && prev != null) {
                if (message.getDirection() == prev.getDirection() &&
                        message.getDatetime() <= prev.getDatetime() + 1000 * 60 * 5)
                    directionData.setBackgroundResource(R.drawable.shape_out_next);
            }
        }
        // Only DEFAULT messages go to the network. After the first pass, the stored state alone
        // decides the view without another request.
        if (message.getMessageState().equals(MessageState.DEFAULT)) {
            new GetRemoteInfo().execute(new GetRemoteInfo.RemoteInfo(previewUrl) {
                @Override
                public void doDone() {
                    // A content length of -1 is taken as no preview being available. The message
                    // shows the placeholder, hides the view button and is stored as DELETED, so
                    // later setups skip the request.
                    if (getContentLength() == -1) {
                        PhotoMessageHolder.this.imageDataView.setImageResource(R.drawable.no_img);
                        PhotoMessageHolder.this.viewButton.setVisibility(View.GONE);
                        PhotoMessageHolder.this.setupDownloadFail();
                        holderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // refresh comes before the change, so update writes the new
                                    // state onto the freshly read row.
                                    PhotoMessageHolder.this.message.refresh();
                                    PhotoMessageHolder.this.message.setMessageState(MessageState.DELETED);
                                    PhotoMessageHolder.this.message.update();
                                } catch (SQLException e) {
                                    Log.e("com.valdator.app.data.holder.PhotoMessageHolder", "SQL Error", e);
                                }
                            }
                        });

                    } else {
                        // The size goes on the in-memory message at once. It is set again after
                        // refresh in the posted write, so the stored value is getOriginalSize
                        // whatever refresh reloads.
                        PhotoMessageHolder.this.message.setMessageSize(getOriginalSize());
                        holderHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PhotoMessageHolder.this.message.refresh();
                                    PhotoMessageHolder.this.message.setMessageSize(getOriginalSize());
                                    PhotoMessageHolder.this.message.update();
                                } catch (SQLException e) {
                                    Log.e("com.valdator.app.data.holder.PhotoMessageHolder", "SQL Error", e);
                                }
                            }
                        });
                        final DownloadFile df = new DownloadFile();

                        // The preview is saved under fileName plus "_preview", the same key that
                        // the cache lookups and doDelete use.
                        df.execute(new DownloadFile.DownloadInfo(previewUrl, PhotoMessageHolder.this.fileName + "_preview") {
                            @Override
                            public void doProgress() {
                            }

                            @Override
                            public void doFinish() {
                                // doFinish reads the preview back from the cache by that key
                                // rather than from the download itself.
                                PhotoMessageHolder.this.previewPhoto = MChatImageCache.getInstance()
                                        .getImage(PhotoMessageHolder.this.fileName + "_preview");
                                PhotoMessageHolder.this.imageDataView.setImageBitmap(PhotoMessageHolder.this.previewPhoto);
                                PhotoMessageHolder.this.imageDataView.setVisibility(View.VISIBLE);
                                PhotoMessageHolder.this.viewButton.setVisibility(View.GONE);
                                PhotoMessageHolder.this.setupDownloadPresent();
                                // PREVIEW is set in memory so that a rebind before the posted
                                // write runs already takes the cached-preview path. The posted
                                // task sets it again after refresh for the stored row.
                                PhotoMessageHolder.this.message.setMessageState(MessageState.PREVIEW);
                                PhotoMessageHolder.this.holderHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            PhotoMessageHolder.this.message.refresh();
                                            PhotoMessageHolder.this.message.setMessageState(MessageState.PREVIEW);
                                            PhotoMessageHolder.this.message.update();
                                        } catch (SQLException e) {
                                            Log.e("com.valdator.app.data.holder.PhotoMessageHolder", "SQL Error", e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                }


            });
        } else {
            // For any non-DEFAULT state the preview comes only from the cache. A DELETED message
            // then replaces it with the placeholder, and any state not listed below leaves the
            // button as it was.
            previewPhoto = MChatImageCache.getInstance().getImage(this.fileName + "_preview");
            imageDataView.setImageBitmap(previewPhoto);
            imageDataView.setVisibility(View.VISIBLE);
            if (message.getMessageState().equals(MessageState.PREVIEW)) {
                setupDownloadPresent();
                viewButton.setVisibility(View.GONE);
            } else if (message.getMessageState().equals(MessageState.DOWNLOADED)) {
                // A DOWNLOADED message swaps the download control for delete and shows the
                // full-view button.
                setupDeletePresent();
                viewButton.setVisibility(View.VISIBLE);
            } else if (message.getMessageState().equals(MessageState.DELETED)) {
                imageDataView.setImageResource(R.drawable.no_img);
                viewButton.setVisibility(View.GONE);
                setupDownloadFail();
            }
        }
    }

    /**
     * On an info failure only the image and the button change. Unlike the -1 path in setup,
     * nothing is written to the database.
     */
    @Override
    protected void infoFail() {
        imageDataView.setImageResource(R.drawable.no_img);
        viewButton.setVisibility(View.GONE);
    }

    @Override
    protected void infoSuccess() {

    }

    @Override
    protected void downloadFinish() {
        // The full file is copied to the gallery first and Util.updateMediaDatabase runs after the
        // copy. Only then are the image and the full-view button shown.
        MChatImageCache.getInstance().storeToGallery(this.fileName);
        Util.updateMediaDatabase(context);
        imageDataView.setVisibility(View.VISIBLE);
        viewButton.setVisibility(View.VISIBLE);
    }


    @Override
    protected void doDelete() {
        // The view is reset at once. The three removals (full file, preview file and gallery .jpg
        // copy) run later on holderHandler.
        imageDataView.setImageResource(R.drawable.no_img);
        viewButton.setVisibility(View.GONE);
        holderHandler.post(new Runnable() {
            @Override
            public void run() {
                Util.deleteFile(context, "/sdcard/mChat/" + fileName);
                Util.deleteFile(context, "/sdcard/mChat/" + fileName + "_preview");
                Util.deleteFile(context, "/sdcard/DCIM/mChat/" + fileName + ".jpg");
            }
        });

    }
}
