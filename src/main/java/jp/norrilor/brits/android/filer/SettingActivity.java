/*
 * Preference screen whose headers come from R.xml.pref_header. It keeps the directory path from
 * the launch intent's "EXTRA_PATH" extra, returns it through getHomePath and copies it into each
 * intent that starts a settings fragment. The theme is applied before super.onCreate and read
 * again on every resume, and the activity recreates itself when the theme has changed.
 */
package jp.norrilor.brits.android.filer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.ui.preference.AboutFragment;
import jp.norrilor.brits.android.filer.ui.preference.DisplayFragment;
import jp.norrilor.brits.android.filer.ui.preference.GeneralFragment;
import jp.norrilor.brits.android.filer.util.ThemeUtils;

public class SettingActivity extends PreferenceActivity implements GeneralFragment.HomePathProvider {
    private String filePath;
    private int initialTheme;
    private Handler handler = new Handler();

    /**
     * Without a file the intent carries no path extra, and getHomePath then returns null.
     */
    public static Intent createIntent(Context context, File file) {
        Intent intent = new Intent(context, SettingActivity.class);
        if (file != null) {
            intent.putExtra("EXTRA_PATH", file.getPath());
        }
        return intent;
    }

    @Override
    public String getHomePath() {
        return filePath;
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three fragments may be started through the activity's fragment extras; any
        // other name is refused.
        return GeneralFragment.class.getName().equals(fragmentName)
                || DisplayFragment.class.getName().equals(fragmentName)
                || AboutFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        loadHeadersFromResource(R.xml.pref_header, target);
    }

    @Override
    public Intent onBuildStartFragmentIntent(String fragmentName, Bundle args, int titleRes, int shortTitleRes) {
        Intent intent = super.onBuildStartFragmentIntent(fragmentName, args, titleRes, shortTitleRes);
        // Passes the path on, even when it is null, so a fragment shown in its own activity still
        // receives it.
        intent.putExtra("EXTRA_PATH", filePath);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so the first layout uses it; the value is
        // kept so onResume can detect a change.
        initialTheme = AppSettings.readTheme(this);
        ThemeUtils.applyTheme(this, initialTheme);
        super.onCreate(savedInstanceState);

        // パスの設定
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("EXTRA_PATH")) {
            filePath = intent.getStringExtra("EXTRA_PATH");
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // テーマ確認
        int theme = AppSettings.readTheme(this);
        if (theme != initialTheme) {
            // recreate() is posted rather than called, so it runs after onResume has returned.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                }
            });
        }
    }
}
