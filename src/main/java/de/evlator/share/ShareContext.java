package de.evlator.share;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Data for one share. It is created within this package by ShareAdapter.createShareContext and
 * passed back to share().
 */
public class ShareContext {

    ShareAdapter adapter;

    ShareType shareType;
    String link;
    String pictureUrl;
    boolean forgetLogin;

    /** Title to share by {@link ShareType#EMAIL} and {@link ShareType#DEVICE}. */
    String title;

    /** Text to share by all ShareTypes. */
    String text;

    Bitmap picture;

    File pictureFile;

    File tmpPicture;

    ShareContext() {
    }

}
