/*
 * Builds the About preference screen from pref_about and sends clicks on its items through one
 * listener. Licenses opens LicenseDialog, and the full-version and rating items both open the
 * app's store page through a market URI. Taps on the version item are counted by handleVersionTap,
 * which opens EasterActivity after five taps within one second of the first tap. The full-version
 * item is wired only in the free build and is removed otherwise.
 */
package jp.norrilor.brits.android.filer.ui.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import jp.norrilor.brits.android.filer.EasterActivity;
import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.application.AppInfo;
import jp.norrilor.brits.android.filer.ui.dialog.LicenseDialog;

public class AboutFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
  /**
   * lastTapTime marks the first tap of the current run, not the most recent tap.
   */
  private int tapCount = 0;
  private long lastTapTime = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_about);

    findPreference("licenses").setOnPreferenceClickListener(this);
    findPreference("version").setOnPreferenceClickListener(this);
    findPreference("rate_application").setOnPreferenceClickListener(this);
    findPreference("version").setSummary("3.2.2");
    if (AppInfo.isFreeVersion()) {
      findPreference("get_full_version").setOnPreferenceClickListener(this);
    } else {
      getPreferenceScreen().removePreference(findPreference("get_full_version"));
    }
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    boolean result = true;
    if (preference.getKey().equals("licenses")) {
      final LicenseDialog fragment = new LicenseDialog();
      fragment.show(getFragmentManager(), "OpenSourceLicensesDialogFragment");
    } else if (preference.getKey().equals("version")) {
      result = handleVersionTap();
    } else if (preference.getKey().equals("get_full_version")) {
      Uri marketUri = Uri.parse("market://details?id=jp.norrilor.brits.android.filer.app");
      Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
      startActivity(marketIntent);
    } else if (preference.getKey().equals("rate_application") && getActivity() != null) {
      Uri marketUri = Uri.parse("market://details?id=jp.norrilor.brits.android.filer.app");
      Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
      startActivity(marketIntent);
    } else {
      result = false;
    }
    return result;
  }

  private boolean handleVersionTap() {
    boolean result = false;
    // タップ間隔が1秒以内かどうか
    if (Math.abs(lastTapTime - System.currentTimeMillis()) > 1000) {
      tapCount = 0;
      lastTapTime = System.currentTimeMillis();
    }
    tapCount++;
    // 5タップが有効
    if (tapCount >= 5) {
      startActivity(new Intent(getActivity(), EasterActivity.class));
      // Zeroing lastTapTime makes the next tap start a fresh run.
      lastTapTime = 0;
      tapCount = 0;
      result = true;
    }
    return result;
  }
}
