package jp.norrilor.brits.android.filer.service.image;

import a.a.a.d.c.b.d;
import a.a.a.d.c.l;
import a.a.a.d.c.m;
import a.a.a.i_2;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands an InputStream model through as the loaded data, with no copying or decoding.
 */
public class StreamLoader implements d<InputStream> {
    @Override
    public a.a.a.d.a.c<InputStream> a(InputStream model, int width, int height) {
        return new a.a.a.d.a.c<InputStream>() {
            @Override
            public InputStream a(i_2 priority) {
                return loadStream(priority);
            }

            @Override
            public void a() {
                // Closes the model stream. A failure to close is logged, not rethrown.
                try {
                    if (model != null) {
                        model.close();
                    }
                } catch (IOException e) {
                    Log.w("StreamLoader", "Cannot clean up after stream", e);
                }
            }

            public InputStream loadStream(i_2 priority) {
                // The same stream object as the model. priority is not used.
                return model;
            }

            @Override
            public String b() {
                // The current time in milliseconds, so calls made in different milliseconds return
                // different strings, even for the same stream.
                return String.valueOf(System.currentTimeMillis());
            }

            @Override
            public void c() {
            }
        };
    }

    public static class StreamLoaderFactory implements m<InputStream, InputStream> {

        @Override
        public l<InputStream, InputStream> a(Context context, a.a.a.d.c.c options) {
            // A new StreamLoader per call. It holds no state.
            return new StreamLoader();
        }

        @Override
        public void a() {

        }
    }
}
