package jp.norrilor.brits.android.filer.service.image;

import a.a.a.d.c.l;
import a.a.a.i_2;

import java.io.File;

public class ApkFileLoader implements l<File, File> {
    @Override
    public a.a.a.d.a.c<File> a(File model, int width, int height) {
        // Each request gets its own fetcher over a File rebuilt from the model's path.
        return new ApkFileFetcher(new File(model.getPath()));
    }

    static class ApkFileFetcher implements a.a.a.d.a.c<File> {
        private final File file;

        public ApkFileFetcher(File file) {
            this.file = file;
        }

        @Override
        public File a(i_2 priority) throws Exception {
            return loadFile(priority);
        }

        /**
         * Empty: the fetcher holds nothing open.
         */
        @Override
        public void a() {
        }

        public File loadFile(i_2 priority) throws Exception {
            // Passes when the file exists, is a regular file or is readable; any one is enough. A
            // null file throws.
            if (file != null && (file.exists() || file.isFile() || file.canRead())) {
                return file;
            }
            throw new Exception("Invalid apk file");
        }

        @Override
        public String b() {
            return file.getPath();
        }

        @Override
        public void c() {
        }
    }
}
