/*
 * One picked item: its file path, its MediaStore media type (1 image, 3 video) and, for a video,
 * its duration in milliseconds.
 */
package com.evsavel.mediapicker.entity;

public class Media {
    public final String path;
    public final int type;
    public final int duration;

    public Media(String path, int type, int duration) {
        this.path = path;
        this.type = type;
        this.duration = duration;
    }
}
