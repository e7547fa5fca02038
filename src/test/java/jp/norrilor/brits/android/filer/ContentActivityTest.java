/*
 * Launches ContentActivity the way another app would, with an ACTION_GET_CONTENT intent whose home
 * folder preference points at a temporary folder, and checks what it hands back. The test finds a
 * file's row by its shown name, taps or long-presses it, then reads the finished activity's result
 * code, data URI and MIME type through the Robolectric shadow. pick() must run again for the
 * second check, because the first activity has already finished.
 */
package jp.norrilor.brits.android.filer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

import jp.norrilor.brits.android.filer.app.R;

@RunWith(RobolectricTestRunner.class)
public class ContentActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Starts the picker as another app would (GET_CONTENT; it opens at the home folder). */
    private ContentActivity pick() {
        Screens.prepareHost();
        // The preference is committed synchronously before the activity is built, so the picker
        // lists the temporary folder from its first screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("home_path", temp.getRoot().getPath()).commit();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setClass(RuntimeEnvironment.getApplication(), ContentActivity.class);
        // setup() runs the lifecycle through resume, so the list exists by the time Screens.settle
        // returns.
        ContentActivity activity = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        Screens.settle();
        return activity;
    }

    /**
     * Only rows currently attached to the RecyclerView are scanned; a name that was never laid out
     * fails with an AssertionError rather than returning null.
     */
    private static View row(Activity activity, String name) {
        RecyclerView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.file_name_text);
            // contentEquals compares the CharSequence directly, and children without a name view
            // are skipped.
            if (text != null && name.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void tapOrLongPressReturnsTheFile() throws Exception {
        File photo = temp.newFile("photo.jpg");
        File readme = temp.newFile("README");

        ContentActivity activity = pick();
        // Rows show names without the extension, so "photo" selects photo.jpg.
        row(activity, "photo").performClick();
        // The result of a tap is checked only after the main looper is advanced 300 ms, while the
        // long press below is asserted at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Uri.fromFile(photo), shadow.getResultIntent().getData());
        // The type comes from the .jpg extension; README has none, so its result carries no type.
        assertEquals("image/jpeg", shadow.getResultIntent().getType());

        // A fresh activity is built because the first one is already finishing.
        activity = pick();
        row(activity, "README").performLongClick();
        shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Uri.fromFile(readme), shadow.getResultIntent().getData());
        assertNull(shadow.getResultIntent().getType());
    }
}
