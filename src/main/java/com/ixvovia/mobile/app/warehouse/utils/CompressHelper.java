/*
 * Re-encodes a picture file as JPEG. It decodes the source into a bitmap, optionally turns it
 * upright from the EXIF orientation tag, and writes it to the destination path. Every bitmap it
 * made is recycled so its memory is freed.
 */
package com.ixvovia.mobile.app.warehouse.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressHelper {

    /**
     * Writes sourcePath as a JPEG of the given quality to destinationPath and returns that file.
     * With fixOrientation the picture is first rotated upright from its EXIF orientation.
     */
    public static File compressImage(int quality, String sourcePath, String destinationPath, boolean fixOrientation, Context context) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        // decodeFile returns null for a missing or unreadable file, and that becomes an
        // IOException naming the path.
        if (bitmap == null) {
            throw new IOException("No se pudo leer la imagen " + sourcePath);
        }
        if (fixOrientation) {
            int degrees = getRotationDegrees(sourcePath);
            if (degrees != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                // createBitmap may hand back the same bitmap, so the source is recycled only when
                // a new one was made. For ROTATE_90, a 4000x3000 photo becomes 3000x4000.
                if (rotated != bitmap) {
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
        }
        File destination = new File(destinationPath);
        // An existing destination file is overwritten. quality goes straight to compress, which
        // takes 0 to 100, and finally recycles the bitmap whether writing succeeds or fails.
        try (FileOutputStream out = new FileOutputStream(destination)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("No se pudo comprimir la imagen " + sourcePath);
            }
        } finally {
            bitmap.recycle();
        }
        return destination;
    }

    private static int getRotationDegrees(String path) throws IOException {
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            // Missing tags, flips and transposed orientations all give 0, so those pictures are
            // written unrotated.
            default:
                return 0;
        }
    }
}
