/*
 * Serializable value holding a smiley's id, name, text and image.
 */
package com.valdator.entitys;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public final class Smile implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class.
     */
    private static final long serialVersionUID = -4407901733488370338L;

    private Integer id;
    private String name;
    private String text;
    /**
     * Transient because a Drawable is not serializable, so a deserialized Smile returns null from
     * getImg.
     */
    private transient Drawable img;

    public Smile(Integer id, String name, String text, Drawable img) {
        this.id = id;
        this.name = name;
        this.text = text;
        this.img = img;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public Drawable getImg() {
        return img;
    }
}
