package com.android.UniPlugin_scan_hw;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's MediaStore.Images.Media.getBitmap hands back a blank bitmap; this one decodes the
 * picked photo, as a device does. Registered for tests and the example in robolectric.properties.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowPickedPhoto {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
