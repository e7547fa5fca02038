/*
 * Host-side helpers shared by the screen tests and Start. prepareHost sets up permissions and the
 * service binding, start builds an activity from a folder VIEW intent, and settle or until pump
 * the main looper while background threads finish. Work done off the main thread only appears once
 * its posted results are run. That is why every start ends in settle, and assertions on loaded
 * content go through until.
 */
package jp.norrilor.brits.android.filer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.norrilor.brits.android.filer.service.FileOperationService;

/**
 * The host's part of starting the app's screens under Robolectric, as Android would: the storage
 * permission granted as a user would, the app's own services bound when the screens ask, the main
 * looper run until the background work has come back.
 */
public final class Screens {
    private Screens() {
    }

    /** Grants the storage permission and lets bindService reach the app's services. */
    public static void prepareHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both permissions on the shadow application, so the screens' permission checks
        // pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the real service through its lifecycle and registers the binder its onBind
        // returns. Any bindService for that component then connects to this instance; each call
        // replaces the registration with a new service.
        FileOperationService service = Robolectric.setupService(FileOperationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileOperationService.class), service.onBind(null));
    }

    /** Starts the activity with a VIEW intent for the folder, as the launcher or a file manager would. */
    public static <T extends Activity> ActivityController<T> start(Class<T> type, File folder) {
        prepareHost();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(folder));
        intent.setClass(RuntimeEnvironment.getApplication(), type);
        // setup() runs the activity up to resumed and visible. The controller is returned rather
        // than the activity so callers can later fetch a recreated instance from it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until background tasks have posted their results. */
    public static void settle() {
        // Ten rounds of running queued messages, each followed by a 30 ms sleep, give background
        // threads about 300 ms of real time to post back. The final idle runs what arrived during
        // the last sleep. This waits a fixed time, not for any condition.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(30);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void until(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the awaited work runs on real threads. Each
        // miss runs queued messages and sleeps 20 ms before checking again.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
        // One more idle after success runs messages still queued when the condition first held.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews below root, in screen order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE or is fully transparent hides its whole subtree, so the
        // method returns before visiting children.
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        // getGlobalVisibleRect is false for views with no visible area, so those are skipped, as
        // are empty texts. Children are then visited depth first in index order, after their
        // parent.
        if (view instanceof TextView && view.getGlobalVisibleRect(new Rect())) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
