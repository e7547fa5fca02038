/*
 * Configures Glide so that InputStream models go through StreamLoader and the disk cache lives in
 * the app's internal cache directory.
 */
package jp.norrilor.brits.android.filer.service.image;

import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import android.content.Context;

import java.io.InputStream;

public class TetraGlideModule implements com.bumptech.glide.module.GlideModule {
    @Override
    public void registerComponents (Context context, Glide glide) {
        glide.register(InputStream.class, InputStream.class, new StreamLoader.StreamLoaderFactory());
    }

    @Override
    public void applyOptions (Context context, GlideBuilder builder) {
        // The last argument is the cache size in bytes: 31457280 = 30 × 1024 × 1024.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, null, 31457280));
    }
}
