/*
 * Builds the display preference screen and, in the full build, shows the current theme's name as
 * the theme item's summary. buildThemeNames pairs theme_values with theme_entries by index in a
 * SparseArray keyed by the integer value, and updateThemeSummary looks up AppSettings.readTheme in
 * that map. While the screen is resumed, a shared preference listener recreates the activity when
 * the theme key changes. In the free build, the appearance section and the show-hidden option are
 * removed and no theme map is built.
 */
package jp.norrilor.brits.android.filer.ui.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.util.SparseArray;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.application.AppInfo;
import jp.norrilor.brits.android.filer.service.AppSettings;

public class DisplayFragment extends PreferenceFragment {
  private SparseArray<String> themeNames = null;
  private Preference themePreference;

  private SparseArray<String> buildThemeNames() {
    final SparseArray<String> map = new SparseArray<String>();
    final String[] entries = getResources().getStringArray(R.array.theme_entries);
    final String[] values = getResources().getStringArray(R.array.theme_values);
    for (int i = 0; i < values.length; i++) {
      // Each value string must parse as an int, or Integer.valueOf throws NumberFormatException.
      // entries must have at least as many items as values.
      map.put(Integer.valueOf(values[i]), entries[i]);
    }
    return map;
  }
  
  private void updateThemeSummary() {
    // themePreference stays null in the free build, so nothing happens there. An unknown theme id
    // gives an empty summary.
    if (themePreference != null) {
      int theme = AppSettings.readTheme(getActivity());
      if (themeNames.get(theme) != null) {
        themePreference.setSummary(themeNames.get(theme));
      } else {
        themePreference.setSummary("");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_display);

    if (AppInfo.isFreeVersion()) {
      getPreferenceScreen().removePreference(findPreference("appearance"));
      PreferenceCategory cat = (PreferenceCategory)findPreference("view_options");
      cat.removePreference(findPreference("show_hidden"));
    } else {
      themeNames = buildThemeNames();
      themePreference = findPreference("theme");
      updateThemeSummary();
    }  
  }

  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if (key.equals("theme")) {
        // Recreates the hosting activity so it is rebuilt after the theme setting changes.
        getActivity().recreate();
      }
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // The listener is registered only between onResume and onPause.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
  }
}
