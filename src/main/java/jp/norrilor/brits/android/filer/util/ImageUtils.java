/*
 * Reads image dimensions without decoding pixels; the path variant reports the size as displayed,
 * after EXIF rotation.
 */
package jp.norrilor.brits.android.filer.util;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    public static Point getImageSizeFromStream(InputStream is) {
        Point p = new Point();

        BitmapFactory.Options o = new BitmapFactory.Options();
        // Only the bounds are decoded, so no bitmap is allocated and the stream is read forward;
        // if decoding fails, the width and height come back as -1.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, o);

        p.x = o.outWidth;
        p.y = o.outHeight;

        return p;
    }

    public static Point getImageSizeFromPath(String path) {
        Point p = new Point();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path , o);

        // A 90 or 270 degree orientation tag swaps width and height, e.g. a 4000x3000 photo tagged
        // ROTATE_90 reports 3000x4000.
        if (isRotated(getExifOrientation(path))) {
            p.x = o.outHeight;
            p.y = o.outWidth;
        } else {
            p.x = o.outWidth;
            p.y = o.outHeight;
        }

        return p;
    }

    private static boolean isRotated(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_ROTATE_90;
    }

    public static int getExifOrientation(String path) {
        // Stays ORIENTATION_UNDEFINED when the tag is missing or the file cannot be read; a read
        // error is logged, not thrown.
        int orientation = ExifInterface.ORIENTATION_UNDEFINED;

        try {
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Log.e("tetra", "Failed to load exif", e);
        }
        return orientation;
    }
}
