package com.synezo.androidapp.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitMapUtils {

    /**
     * Decodes the image file scaled down by a power of two so that it is not much larger than
     * width by height. Returns null when the file is missing or not an image.
     */
    public static Bitmap decodeBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
