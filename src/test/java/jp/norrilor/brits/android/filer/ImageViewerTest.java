/*
 * Robolectric tests of ImageViewerActivity opened with a VIEW intent: once on a plain file in a
 * folder of images, and once on a content URI served by a test provider. Each test writes real
 * image files with image(), starts the screen through open(), and reads the views the activity
 * fills in. open() prepares the host through Screens and waits for background loading. tap()
 * drives the info panel by touch. sharedIntent() fires the toolbar's share item and unwraps the
 * chooser, so both tests end by checking what would be sent.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.ViewOptionStore;
import jp.norrilor.brits.android.filer.ui.pager.PhotoPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Serves one file under content://images.test/..., as a gallery app would. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered. It is static because Robolectric
         * creates the provider instance itself, so the test cannot hand the file to that instance
         * directly.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Builds one row whose columns follow the requested projection. Display name, length
            // and modification time come from the file, and any other column is null. The URI,
            // selection and sort are ignored, so every query returns the same row.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                row.add(column.equals("_display_name") ? file.getName()
                        : column.equals("_size") ? file.length()
                        : column.equals("last_modified") ? file.lastModified() : null);
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Creates a real image file of the given pixel size in the temporary folder. It is a blank
     * ARGB bitmap compressed as PNG when the name ends in .png and as JPEG otherwise; PNG ignores
     * the quality of 90. The viewer later reads these dimensions back, so a.png at 12 by 4 shows
     * as "12 x 4".
     */
    private File image(String name, int width, int height) throws IOException {
        File file = temp.newFile(name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private ImageViewerActivity open(Uri uri) {
        Screens.prepareHost();
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/*");
        intent.setClass(RuntimeEnvironment.getApplication(), ImageViewerActivity.class);
        ImageViewerActivity activity = Robolectric.buildActivity(ImageViewerActivity.class, intent).setup().get();
        Screens.settle();
        return activity;
    }

    /**
     * Sends DOWN and UP at (5, 5) 50 ms apart, a short tap. It then advances the main looper clock
     * by a second so the click and any animation it starts run to the end.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Triggers the toolbar's share item and expects a chooser wrapping an ACTION_SEND intent,
     * which it returns for the caller to inspect.
     */
    private static Intent sharedIntent(ImageViewerActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void pagesThroughTheFolderInListOrderAndTogglesInfo() throws Exception {
        // Three images, a hidden PNG and a text file share the folder; only the three visible
        // images should become pages.
        File dir = temp.getRoot();
        image("b.jpg", 8, 6);
        File opened = image("a.png", 12, 4);
        image("c.png", 5, 5);
        image(".hidden.png", 2, 2);
        temp.newFile("notes.txt");
        // A view option saved for this folder decides the page order; the list asserted below is
        // by name, descending.
        ViewOption byNameDown = new ViewOption();
        byNameDown.setSortItem(10);
        byNameDown.setSortDirection(-1);
        Application app = RuntimeEnvironment.getApplication();
        ViewOptionStore.getInstance().saveViewOption(app, dir, byNameDown);

        ImageViewerActivity activity = open(Uri.fromFile(opened));
        ViewPager pager = activity.findViewById(R.id.view_pager);
        PhotoPagerAdapter adapter = (PhotoPagerAdapter) pager.getAdapter();
        List<String> pages = new ArrayList<>();
        // Collects page names in adapter order. With the saved option this is c.png, b.jpg, a.png,
        // so the opened a.png is the last page, index 2.
        for (int i = 0; i < adapter.getCount(); i++) {
            pages.add(adapter.getItem(i).name);
        }
        assertEquals(List.of("c.png", "b.jpg", "a.png"), pages);
        assertEquals(2, pager.getCurrentItem());
        TextView name = activity.findViewById(R.id.name_text);
        TextView pixels = activity.findViewById(R.id.size_text);
        // The pixel size is filled in after decoding, so the test waits for it before reading the
        // other labels. The name label shows "a" without its extension.
        Screens.until(() -> "12 x 4".equals(pixels.getText().toString()));
        assertEquals("a", name.getText().toString());
        assertEquals("1 KB", ((TextView) activity.findViewById(R.id.file_size_text)).getText().toString());
        TextView date = activity.findViewById(R.id.date_text);
        assertFalse(date.getText().toString().isEmpty());

        View panel = activity.findViewById(R.id.file_info);
        // ViewPager children are not kept in page order, so the loop searches for the child whose
        // R.id.file tag is the adapter's item for page 2, the page being shown.
        int current = 0;
        while (pager.getChildAt(current).getTag(R.id.file) != adapter.getItem(2)) {
            current++;
        }
        ImageView page = (ImageView) pager.getChildAt(current);
        // Waits for the drawable so the tap lands on a loaded page.
        Screens.until(() -> page.getDrawable() != null);
        // The first tap shifts the info panel down by its full height; the second brings it back
        // to zero offset. The 0.5 tolerance absorbs float rounding.
        tap(page);
        assertTrue(panel.getHeight() > 0);
        assertEquals(panel.getHeight(), panel.getTranslationY(), 0.5f);
        tap(page);
        assertEquals(0f, panel.getTranslationY(), 0.5f);

        // Sharing a file URI passes that same URI with the file's own type, image/png.
        Intent send = sharedIntent(activity);
        assertEquals(Uri.fromFile(opened), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", send.getType());
    }

    @Test
    public void showsAContentUri() throws Exception {
        // The provider's file must be set before registration. ImageProvider never reads the URI
        // path, so any path under the authority serves this file.
        ImageProvider.file = image("shot.png", 7, 3);
        Robolectric.setupContentProvider(ImageProvider.class, "images.test");
        Uri uri = Uri.parse("content://images.test/shot");

        ImageViewerActivity activity = open(uri);
        ImageView photo = activity.findViewById(R.id.image);
        Screens.until(() -> photo.getDrawable() != null);
        // A single content URI has no folder to page through, so the pager is GONE and the plain
        // image view shows the picture. The name appears without its extension, and the size comes
        // from the decoded 7 by 3 bitmap.
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager).getVisibility());
        assertEquals("shot", ((TextView) activity.findViewById(R.id.name_text)).getText().toString());
        assertEquals("7 x 3", ((TextView) activity.findViewById(R.id.size_text)).getText().toString());
        View panel = activity.findViewById(R.id.file_info);
        // One tap shifts the panel down by its height, as on the paged screen.
        tap(photo);
        assertEquals(panel.getHeight(), panel.getTranslationY(), 0.5f);

        Intent send = sharedIntent(activity);
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/*", send.getType());
    }
}
