/*
 * Checks that the file list draws real previews for a decodable JPEG and a valid APK, and falls
 * back to the type icon when a PNG or APK cannot be read. view finds a row by its displayed name.
 * shows reports whether an image slot in that row is visible and holds a drawable. typeIcon turns
 * the avatar back into the resource it was created from, so the fallback can be compared with a
 * drawable id. Nothing is asserted until polling with Screens.until sees all four rows in their
 * final state.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import jp.norrilor.brits.android.filer.app.R;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Only rows currently laid out as children of the RecyclerView are searched, so a file outside
     * them is reported as not listed. Returns the view with the given id inside the matching row.
     */
    private static ImageView view(Activity activity, String name, int id) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_name_text);
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i).findViewById(id);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static boolean shows(Activity activity, String name, int id) {
        ImageView image = view(activity, name, id);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() != null;
    }

    private static int typeIcon(Activity activity, String name) {
        Drawable avatar = view(activity, name, R.id.avatar).getDrawable();
        // The ternary keeps shadowOf away from a missing drawable: a hidden or empty avatar yields
        // 0, which the polling loop below treats as not ready yet.
        return shows(activity, name, R.id.avatar) ? shadowOf(avatar).getCreatedFromResId() : 0;
    }

    @Test
    public void imagesAndApksGetThumbnailsAndFailuresTheTypeIcon() throws Exception {
        File dir = temp.getRoot();
        // A real 40 by 30 JPEG, so the decoder has valid data to make a thumbnail from.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "photo.jpg"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // the build's resource APK: a real package with an icon, as an app file would be
        Properties config = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
            config.load(in);
        }
        Files.copy(new File(config.getProperty("android_resource_apk")).toPath(), new File(dir, "app.apk").toPath());
        // Three bytes are neither an image nor an archive, which gives one unreadable file of each
        // kind.
        Files.write(new File(dir, "broken.png").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(dir, "bad.apk").toPath(), new byte[]{1, 2, 3});
        // Makes Robolectric's bitmap decoding reject the three bytes instead of returning a bitmap
        // anyway, so broken.png really fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);

        Activity activity = Screens.start(FileListActivity.class, dir).get();
        // Names are matched without extensions, as the list shows them. The loop ends only when
        // both previews are drawn and both unreadable files show an icon.
        Screens.until(() -> shows(activity, "photo", R.id.thumbnail_image) && shows(activity, "app", R.id.icon_image)
                && typeIcon(activity, "broken") != 0 && typeIcon(activity, "bad") != 0);
        assertEquals(R.drawable.ic_avatar_apk, typeIcon(activity, "bad"));
        // A failed APK leaves its icon slot gone and the APK type icon in the avatar. The image
        // case below mirrors this with the thumbnail slot.
        assertEquals(View.GONE, view(activity, "bad", R.id.icon_image).getVisibility());
        assertEquals(R.drawable.ic_avatar_image, typeIcon(activity, "broken"));
        assertEquals(View.GONE, view(activity, "broken", R.id.thumbnail_image).getVisibility());
    }
}
