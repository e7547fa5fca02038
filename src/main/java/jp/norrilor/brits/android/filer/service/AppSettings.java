/*
 * Loads the app's preference values into a snapshot once, at creation; later preference changes
 * are not seen until create is called again. create runs readPreferences, which reads each key
 * from the default shared preferences with its own default. When AppInfo.isFreeVersion is true, it
 * then overrides the hidden-file and theme values. The getters return the stored snapshot, and
 * getHomeDirectory turns the stored home path into a File.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.application.AppInfo;

public class AppSettings {

    private boolean showThumbnail;

    private boolean showExtension;

    private boolean showHidden;

    private boolean useCache;

    /**
     * Character encoding used for zip archives
     */
    private String zipEncoding;

    private boolean showUpButton;

    private boolean showAppChooser;

    private boolean longPressBackKey;

    private boolean confirmExit;

    private boolean readOnly;

    private String homePath;

    private int theme;

    private AppSettings() {}

    /**
     * The only way to get an instance; the private constructor leaves every field unset until
     * readPreferences fills it.
     */
    public static AppSettings create(Context context) {
        AppSettings settings = new AppSettings();
        settings.readPreferences(context);
        return settings;
    }

    /**
     * Reads the stored theme directly, without the free-version override that readPreferences
     * applies, so it can differ from getTheme. The value is stored as a string and parsed; a
     * non-numeric string makes Integer.valueOf throw NumberFormatException.
     */
    public static int readTheme(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.valueOf(
                pref.getString("theme", String.valueOf(0)));
    }

    private void readPreferences(Context context) {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(context);

        showThumbnail = pref.getBoolean("show_thumbnail", true);
        showExtension = pref.getBoolean("show_extension", false);
        useCache = pref.getBoolean("use_cache", true);
        zipEncoding = pref.getString("zip_encoding", "UTF8");
        showUpButton = pref.getBoolean("show_up_button", true);
        // The default is computed on every call, even when home_path is stored, because the
        // argument is evaluated before getString runs.
        homePath = pref.getString("home_path", getDefaultHomePath());
        showAppChooser = pref.getBoolean("show_app_chooser", false);
        longPressBackKey = pref.getBoolean("long_press_back_key", true);
        confirmExit = pref.getBoolean("confirm_exit", true);
        readOnly = pref.getBoolean("read_only", false);

        // In the free version the stored show_hidden and theme values are ignored: hidden files
        // are off and theme is 0.
        if (AppInfo.isFreeVersion()) {
            // Free limitations
            showHidden = false;

            theme = 0;

        } else {
            showHidden = pref.getBoolean("show_hidden", false);

            theme = Integer.valueOf(
                    pref.getString("theme", String.valueOf(0)));
        }
    }

    /**
     * Prefers the path of the external storage directory; when that directory is null or its path
     * is empty, falls back to the path of the system root directory.
     */
    public String getDefaultHomePath() {
        String path = null;

        File dir = Environment.getExternalStorageDirectory();
        if (dir != null) {
            path = dir.getPath();
            if (!TextUtils.isEmpty(path)) {
                return path;
            }
        }
        return Environment.getRootDirectory().getPath();
    }

    public boolean isShowThumbnail() {
        return showThumbnail;
    }

    public boolean isShowExtension() {
        return showExtension;
    }

    public boolean isShowHidden() {
        return showHidden;
    }

    public boolean isShowUpButton() {
        return showUpButton;
    }

    public int getTheme() {
        return theme;
    }

    public boolean isLongPressBackKey() {
        return longPressBackKey;
    }

    public String getHomePath() {
        return homePath;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public String getZipEncoding() {
        return zipEncoding;
    }

    public boolean isConfirmExit() {
        return confirmExit;
    }

    public boolean isShowAppChooser() {
        return showAppChooser;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Returns null when homePath is null or empty, for example when an empty home_path is stored,
     * so callers must handle a missing home.
     */
    public File getHomeDirectory() {
        return TextUtils.isEmpty(homePath) ? null: new File(homePath);
    }
}
