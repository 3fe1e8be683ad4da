/*
 * Reads the EXIF orientation tag of an image file once, at construction, and keeps its raw string
 * value.
 */
package com.mivanex.funchat.android;

import android.media.ExifInterface;

import java.io.IOException;

public class FMExifMetaData {

    private final static String TAG = "FMExifMetaData";

    private String orientation;

    public FMExifMetaData(String filepath) {

        ExifInterface exif = null;
        try {
            // If the file can't be read, the IOException is printed and orientation stays null.
            exif = new ExifInterface(filepath);
            orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getExifOrientation() {
        return orientation;
    }
}
