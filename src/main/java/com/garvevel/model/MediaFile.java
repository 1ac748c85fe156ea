/*
 * Mutable value object shared by the media lists. Its fields are public and set directly by
 * whoever builds the row, so text fields stay null and numbers zero until filled, and type decides
 * how a row is treated.
 */
package com.garvevel.model;

import android.graphics.Bitmap;

/**
 * One entry of a media list: a file on the camera's card, a local file, or a row the lists add
 * (a date header, the parking slot, the end-of-list marker).
 */
public class MediaFile {

    /** The file name, e.g. "2024_0115_101530_001.MOV". */
    public String name;
    /** The name the file is saved under on the phone. */
    public String localName;
    /** The name looked up in the local folders: name for photos, localName for videos. */
    public String fileName;
    /** The device path "A:\...\NAME" for a camera file, the file path for a local file. */
    public String path;
    /** The HTTP URL of a camera file. */
    public String url;
    /** -1 end-of-list marker, 0 video, 1 photo, 2 shown as video, 3 parking slot, 5 date header. */
    public int type;
    /** "yyyy/MM/dd". */
    public String date;
    /** "HH:mm:ss" for camera files; local files use "HH:MM". */
    public String time;
    /** The size as display text, e.g. "12.34 MB". */
    public String size;
    /** The size in MB. */
    public float sizeMb;
    public int id;
    public Bitmap thumbnail;
    public boolean selected;
    public boolean locked;
    public boolean downloaded;
    public boolean isToday;
    /** "mm:ss". */
    public String duration;
    /** "WxH". */
    public String resolution;

    /**
     * With nothing set, type is 0, so a fresh object counts as a video until type is assigned.
     */
    public MediaFile() {
    }

    @Override
    public String toString() {
        // Leaves out the thumbnail and every flag but locked, so logging a row never prints bitmap
        // data.
        return "MediaFile{name=" + name + ", path=" + path + ", url=" + url + ", type=" + type
                + ", date=" + date + ", time=" + time + ", size=" + size + ", locked=" + locked + "}";
    }
}
