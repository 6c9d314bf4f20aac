/*
 * Defines the holder for video messages. It reports HolderType.VIDEO and also stores it in
 * holderType from the constructor, while setup and the download hooks have empty bodies and
 * makeView returns null instead of a view.
 */
package com.valdator.app.data.holder;

import android.content.Context;
import android.view.View;

import com.valdator.entitys.Message;

public class VideoMessageHolder extends DownloadableHolder {

    public VideoMessageHolder(Message in, Context context) {
        super(in, context);
        this.holderType=HolderType.VIDEO;
    }

    @Override
    protected HolderType getHolderType() {
        return HolderType.VIDEO;
    }

    @Override
    protected void setup(Message prev, int position) {
        
    }

    @Override
    protected void infoFail() {
        
    }

    @Override
    protected void infoSuccess() {
        
    }

    @Override
    protected void downloadFinish() {
        
    }

    @Override
    protected void doDelete() {
        
    }


    @Override
    public View makeView() {
        return null;
    }
}
