/*
 * Passes a File model through as its data unchanged. The fetcher hands back a File with the same
 * path and uses that path as its id, so a decoder that reads files receives the APK path directly.
 */
package jp.norrilor.brits.android.filer.service.image;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.Priority;

import java.io.File;

public class ApkFileLoader implements ModelLoader<File, File> {
    @Override
    public com.bumptech.glide.load.data.DataFetcher<File> getResourceFetcher(File model, int width, int height) {
        return new ApkFileFetcher(new File(model.getPath()));
    }

    static class ApkFileFetcher implements com.bumptech.glide.load.data.DataFetcher<File> {
        private final File file;

        public ApkFileFetcher(File file) {
            this.file = file;
        }

        @Override
        public File loadData(Priority priority) throws Exception {
            return loadFile(priority);
        }

        @Override
        public void cleanup() {
        }

        public File loadFile(Priority priority) throws Exception {
            // The file is returned when any one of the three checks holds; otherwise loading fails
            // with an exception.
            if (file != null && (file.exists() || file.isFile() || file.canRead())) {
                return file;
            }
            throw new Exception("Invalid apk file");
        }

        @Override
        public String getId() {
            return file.getPath();
        }

        @Override
        public void cancel() {
        }
    }
}
