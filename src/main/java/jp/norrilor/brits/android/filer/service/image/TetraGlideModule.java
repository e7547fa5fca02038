package jp.norrilor.brits.android.filer.service.image;

import a.a.a.d.b.b.f;
import a.a.a.g_2;
import a.a.a.h_2;

import android.content.Context;

import java.io.InputStream;

public class TetraGlideModule implements a.a.a.f.a_2 {
    @Override
    public void a (Context context, g_2 registry) {
        // The factory yields a StreamLoader, whose fetcher returns the given stream unchanged.
        registry.a(InputStream.class, InputStream.class, new StreamLoader.StreamLoaderFactory());
    }

    @Override
    public void a (Context context, h_2 builder) {
        // 31457280 equals 30 × 1024 × 1024.
        builder.a(new f(context, null, 31457280));
    }
}
