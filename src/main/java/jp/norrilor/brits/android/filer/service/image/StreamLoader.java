/*
 * Lets Glide load from an InputStream that is already open. The model stream is the data itself:
 * the fetcher returns it as is and closes it in cleanup once Glide is done with it.
 * StreamLoaderFactory builds a fresh, stateless loader on each call.
 */
package jp.norrilor.brits.android.filer.service.image;

import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.Priority;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class StreamLoader implements StreamModelLoader<InputStream> {
    @Override
    public com.bumptech.glide.load.data.DataFetcher<InputStream> getResourceFetcher(InputStream model, int width, int height) {
        return new com.bumptech.glide.load.data.DataFetcher<InputStream>() {
            @Override
            public InputStream loadData(Priority priority) {
                return loadStream(priority);
            }

            @Override
            public void cleanup() {
                // A failure to close is only logged, so cleanup never throws.
                try {
                    if (model != null) {
                        model.close();
                    }
                } catch (IOException e) {
                    Log.w("StreamLoader", "Cannot clean up after stream", e);
                }
            }

            public InputStream loadStream(Priority priority) {
                return model;
            }

            @Override
            public String getId() {
                // The id is the current time in milliseconds, so two requests for the same stream
                // get different ids unless they happen in the same millisecond.
                return String.valueOf(System.currentTimeMillis());
            }

            @Override
            public void cancel() {
            }
        };
    }

    public static class StreamLoaderFactory implements ModelLoaderFactory<InputStream, InputStream> {

        @Override
        public ModelLoader<InputStream, InputStream> build(Context context, com.bumptech.glide.load.model.GenericLoaderFactory factories) {
            return new StreamLoader();
        }

        @Override
        public void teardown() {

        }
    }
}
