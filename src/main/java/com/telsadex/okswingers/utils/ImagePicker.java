/*
 * Offers gallery and camera in one chooser and turns whatever comes back into a bitmap. The camera
 * writes to a fixed temporary file that getPickImageIntent and getImageFromResult both find
 * through tempFile. A result without data is read from that file, with its EXIF orientation; a
 * result with data is read from the returned content URI. The decoded bitmap is scaled down if it
 * is wider than MAX_WIDTH and then rotated.
 */
package com.telsadex.okswingers.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image from the gallery or the camera: getPickImageIntent offers both, and
 * getImageFromResult decodes what came back, turned upright and no wider than MAX_WIDTH.
 */
public class ImagePicker {
    /**
     * One file name reused for every capture, so each new photo overwrites the last.
     */
    private static final String TEMP_IMAGE = "imagepicker_camera.jpg";
    /**
     * Widest bitmap returned, in pixels, checked before rotation.
     */
    private static final int MAX_WIDTH = 1280;

    public static Intent getPickImageIntent(Context context) {
        Intent galeria = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent camara = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo to the temporary file instead of returning it in the result.
        camara.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile(context)));
        // The chooser lists the gallery, with the camera added as an extra initial option.
        Intent chooser = Intent.createChooser(galeria, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camara});
        return chooser;
    }

    /**
     * The picked image, or null when nothing was picked or it cannot be decoded. A result without
     * data is the camera's photo, written to the temporary file.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) return null;
        File file = tempFile(context);
        Bitmap bitmap;
        int rotacion = 0;
        // A camera result carries no data URI, so the photo is read back from the temporary file.
        if (data == null || data.getData() == null) {
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            try {
                // Maps the EXIF orientation to degrees; any other value, such as a flip, leaves 0.
                // Gallery images are never rotated.
                switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: rotacion = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: rotacion = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: rotacion = 270; break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try (InputStream in = context.getContentResolver().openInputStream(data.getData())) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        if (bitmap == null) return null;
        // The width is tested before rotation: a photo stored 4000x3000 with a 90 degree tag is
        // scaled on its 4000 side.
        if (bitmap.getWidth() > MAX_WIDTH) bitmap = BitmapResizer.resize(bitmap, MAX_WIDTH, 0);
        if (rotacion != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotacion);
            // The filter flag smooths the rotated pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    private static File tempFile(Context context) {
        // Uses the external cache when it is available and the internal cache otherwise. If that
        // changes between building the intent and reading the result, the file is looked for in
        // the other directory.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, TEMP_IMAGE);
    }
}
