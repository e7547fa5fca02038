/*
 * Builds the general preference screen: the home folder, the ZIP encoding summary and, when a
 * removable volume exists, items to grant or release persistent access to a document tree.
 * Changing home runs from a click to a confirm dialog to onDialogButton, which stores the path
 * supplied by the host's HomePathProvider. Taking permission shows a dialog, then launches
 * ACTION_OPEN_DOCUMENT_TREE with request code 100, and onActivityResult persists read and write
 * access to the chosen tree. While resumed, a listener reloads settings and refreshes the encoding
 * summary when zip_encoding changes.
 */
package jp.norrilor.brits.android.filer.ui.preference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.service.AppSettings;
import jp.norrilor.brits.android.filer.service.StorageHolder;
import jp.norrilor.brits.android.filer.ui.dialog.AlertDialogs;

public class GeneralFragment extends PreferenceFragment implements AlertDialogs.Callback {
  /**
   * Implemented by the host activity to supply the path that becomes the new home folder.
   */
  public interface HomePathProvider {
    String getHomePath();
  }

  private Preference homePathPreference;
  private Preference zipEncodingPreference;
  private boolean hasRemovableVolume;
  private HomePathProvider homePathProvider;
  /**
   * Maps encoding values to display labels. It must be built before updateEncodingSummary reads
   * it.
   */
  private Map<String, String> encodingNames = null;
  private AppSettings settings;

  private Preference.OnPreferenceClickListener homePathClickListener = new Preference.OnPreferenceClickListener() {
    @Override
    public boolean onPreferenceClick(Preference preference) {
      boolean result = false;
      if (preference.getKey().equals("home_path")) {
        confirmHomeChange();
        result = true;
      }
      return result;
    }
  };

  private Map<String, String> buildEncodingNames() {
    final Map<String, String> map = new HashMap<String, String>();
    final String[] entries = getResources().getStringArray(R.array.encoding_entries);
    final String[] values = getResources().getStringArray(R.array.encoding_values);
    for (int i = 0; i < values.length; i++) {
      map.put(values[i], entries[i]);
    }
    return map;
  }

  private void updateEncodingSummary() {
    final String value = settings.getZipEncoding();
    // An empty or unknown stored value gives a blank summary.
    if (!TextUtils.isEmpty(value) && encodingNames.containsKey(value)) {
      zipEncodingPreference.setSummary(encodingNames.get(value));
    } else {
      zipEncodingPreference.setSummary("");
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof HomePathProvider) {
      homePathProvider = (HomePathProvider)activity;
    } else {
      // The fallback returns an empty string, so confirmHomeChange shows no dialog and home cannot
      // be changed without a providing host.
      homePathProvider = new HomePathProvider() {
        @Override
        public String getHomePath() {
          return "";
        }
      };
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    encodingNames = buildEncodingNames();
    settings = AppSettings.create(getActivity());
    // Read once; it decides whether the external_storage section is kept or removed in
    // setupPreferences.
    hasRemovableVolume = StorageHolder.getInstance(getActivity()).hasRemovableVolume();
    // Order matters, because settings and encodingNames must be set before setupPreferences and
    // updateEncodingSummary use them.
    addPreferencesFromResource(R.xml.pref_general);
    setupPreferences();
    updateEncodingSummary();
  }

  private void setupPreferences() {
    // ホームフォルダの変更
    homePathPreference = findPreference("home_path");
    homePathPreference.setSummary(settings.getHomePath());
    homePathPreference.setOnPreferenceClickListener(homePathClickListener);
    zipEncodingPreference = findPreference("zip_encoding");

    if (hasRemovableVolume) {
      findPreference("take_permission").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          showTakePermissionDialog();
          return true;
        }
      });
      findPreference("release_permission").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
          releasePermissions();
          return true;
        }
      });
    } else {
      getPreferenceScreen().removePreference(findPreference("external_storage"));
    }
  }

  private void showTakePermissionDialog() {
    AlertDialogs.Builder builder = new AlertDialogs.Builder();
    builder.setTargetFragment(this, 0);
    builder.setMessage(getString(R.string.msg_permission_explanation));
    builder.setPositiveButton(getString(R.string.ok));
    builder.setNegativeButton(getString(R.string.cancel));
    builder.build().show(getFragmentManager(), "take_permission");
  }

  private void requestPersistentAccess() {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // Request code 100 is matched in onActivityResult.
    startActivityForResult(intent, 100);
  }

  private void releasePermissions() {
    // Releases every persisted grant the app holds, not only ones taken on this screen, passing
    // both read and write flags.
    for (UriPermission up : getActivity().getContentResolver().getPersistedUriPermissions()) {
      getActivity().getContentResolver().releasePersistableUriPermission(up.getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    Toast.makeText(getActivity(), getString(R.string.msg_release_permission), Toast.LENGTH_SHORT).show();
  }

  private void confirmHomeChange() {
    final String currentPath = homePathProvider.getHomePath();
    // The dialog appears only when the host provides a non-empty path.
    if (!TextUtils.isEmpty(currentPath)) {
      AlertDialogs.Builder builder = new AlertDialogs.Builder();
      builder.setTargetFragment(this, 0);
      builder.setMessage(getString(R.string.confirm_home_change));
      builder.setPositiveButton(getString(R.string.ok));
      builder.setNegativeButton(getString(R.string.cancel));
      builder.build().show(getFragmentManager(), "change_home");
    }
  }

  @Override
  public void onDialogCancel(String tag, Bundle args) {
  }

  @Override
  public void onDialogButton(String tag, Bundle args, int which, boolean checked) {
    // Only the positive button acts, and the tag tells which dialog it came from.
    if (which == DialogInterface.BUTTON_POSITIVE) {
      switch (tag) {
      case "change_home":
        String homePath = homePathProvider.getHomePath();
        // The path is written under the home_path key through the preference's editor, and the
        // summary is updated by hand to match.
        SharedPreferences.Editor editor = homePathPreference.getEditor();
        editor.putString("home_path", homePath);
        editor.commit();
        homePathPreference.setSummary(homePath);
        break;
      case "take_permission":
        requestPersistentAccess();
        break;
      default:
        break;
      }
    }
  }

  public void onActivityResult(int requestCode, int result, Intent data) {
    super.onActivityResult(requestCode, result, data);
    // Requires an OK result, request code 100 and a returned tree URI. The taken permission
    // persists beyond this session until it is released.
    if (result == Activity.RESULT_OK && requestCode == 100 && data != null && data.getData() != null) {
      Uri treeUri = data.getData();
      getActivity().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      Toast.makeText(getActivity(), getString(R.string.msg_take_permission), Toast.LENGTH_SHORT).show();
    }
  }

  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      // Settings are recreated on every change so that later reads see the new values.
      settings = AppSettings.create(getActivity());
      if (key.equals("zip_encoding")) {
        updateEncodingSummary();
      }
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener);
  }
}
