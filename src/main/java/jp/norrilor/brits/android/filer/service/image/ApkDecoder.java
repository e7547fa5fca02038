/*
 * Turns an APK file into a bitmap of its icon for Glide. decode calls loadApkThumbnail, which
 * reads the archive's package info and loads its icon drawable. drawToBitmap then draws that icon
 * at its natural size into a pooled bitmap, and the result is scaled to the requested size.
 * Bitmaps are taken from, and handed back to, Glide's shared pool.
 */
package jp.norrilor.brits.android.filer.service.image;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.Glide;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;

import java.io.File;
import java.io.IOException;

public class ApkDecoder implements ResourceDecoder<File, Bitmap> {
    private final PackageManager packageManager;
    private final com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool bitmapPool;

    public ApkDecoder(Context context) {
        packageManager = context.getPackageManager();
        bitmapPool = Glide.get(context).getBitmapPool();
    }

    /**
     * Reuses a pooled ARGB_8888 bitmap of exactly this size when the pool has one; otherwise it
     * allocates a new bitmap.
     */
    private Bitmap obtainBitmap(int width, int height) {
        Bitmap result = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return result;
    }

    private Bitmap drawToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = obtainBitmap(width, height);

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns null when the archive can't be parsed or yields no icon, and decode turns that null
     * into an IOException.
     */
    private Bitmap loadApkThumbnail(String path, int width, int height) {
        Bitmap thumbnail = null;
        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, 0);
        if (packageInfo != null && packageInfo.applicationInfo != null) {
            // Pointing both source paths at the archive lets loadIcon resolve the icon from the
            // archive's own resources.
            packageInfo.applicationInfo.sourceDir = path;
            packageInfo.applicationInfo.publicSourceDir = path;
            Drawable drawable = packageInfo.applicationInfo.loadIcon(packageManager);
            if (drawable != null) {
                Bitmap icon = drawToBitmap(drawable);
                // With OPTIONS_RECYCLE_INPUT the full-size icon bitmap is recycled once the
                // scaled, center-cropped copy exists.
                thumbnail = ThumbnailUtils.extractThumbnail(icon, width, height,
                        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }
        return thumbnail;
    }

    @Override
    public Resource<Bitmap> decode(File file, int width, int height) throws IOException {
        Bitmap result = loadApkThumbnail(file.getPath(), width, height);
        if (result == null) {
            throw new IOException("Invalid apk file");
        }
        // Wrapping the bitmap with the pool lets Glide return it to the pool when the resource is
        // released.
        return com.bumptech.glide.load.resource.bitmap.BitmapResource.obtain(result, bitmapPool);
    }

    @Override
    public String getId() {
        // Glide puts this constant id into its cache keys for decoded results.
        return "jp.norrilor.brits.android.filer.service.image.ApkDecoder";
    }
}
