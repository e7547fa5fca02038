/*
 * Panel where the user picks a view mode and a sort key and direction for one directory, saves the
 * choice through ViewOptionStore and reports it to a listener. setDirectory loads the stored
 * ViewOption and syncs the radios and arrows, so it needs the widgets bound in onViewCreated, and
 * every click handler needs the settings it loads. Each click copies the current settings, changes
 * the copy and saves it. Only when saving succeeds does the copy become current and the widgets
 * and listener get updated. The listener is chosen in onAttach.
 */
package jp.norrilor.brits.android.filer.ui.file;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.Toolbar;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.ViewOptionStore;
import jp.norrilor.brits.android.filer.service.sort.SortFactory;

public class ViewOptionFragment extends Fragment {
    /**
     * Options currently in effect; null until setDirectory, and replaced only by setDirectory or a
     * successful saveSettings.
     */
    private ViewOption settings;
    private File directory;
    private ViewOptionListener listener;

    private ImageView directionNameButton = null;
    private ImageView directionDateButton = null;
    private ImageView directionSizeButton = null;
    private ImageView directionTypeButton = null;

    private RadioButton sortNameRadio = null;
    private RadioButton sortDateRadio = null;
    private RadioButton sortSizeRadio = null;
    private RadioButton sortTypeRadio = null;

    private RadioButton listRadio = null;
    private RadioButton detailsRadio = null;
    private RadioButton gridRadio = null;

    /**
     * One listener serves all three view-mode buttons and tells them apart by view id.
     */
    private View.OnClickListener viewModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewModeClicked(v.getId());
        }
    };
    private View.OnClickListener sortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSortClicked(v.getId());
        }
    };

    // view modes: 0 = list, 1 = details, 2 = grid
    private int viewModeForButton(int buttonId) {
        // Any id other than grid or details, including list_button, falls through to MODE_LIST.
        if (buttonId == R.id.grid_button) {
            return FileAdapter.MODE_GRID;
        } else if (buttonId == R.id.details_button) {
            return FileAdapter.MODE_DETAIL;
        } else {
            return FileAdapter.MODE_LIST;
        }
    }

    private void notifySortChanged() {
        // Reads from settings, so it must run after saveSettings has adopted the new value.
        listener.onSortChanged(settings.getSortItem(), settings.getSortDirection());
    }

    /**
     * Saving is keyed by the current directory; on failure settings keeps its old value and the
     * caller skips its UI refresh and notification.
     */
    private boolean saveSettings(ViewOption v) {
        if (ViewOptionStore.getInstance().saveViewOption(getActivity(), directory, v)) {
            settings = v;
            return true;
        }
        return false;
    }

    // sort items: 10 = name, 20 = date, 30 = size, 40 = type
    private int sortKeyForButton(int buttonId) {
        // Ids from both the sort buttons and the direction arrows map to the same key; an
        // unmatched id falls back to 10.
        int sortItem = 10;
        if (buttonId == R.id.sort_name_button || buttonId == R.id.direction_name_button) {
            sortItem = 10;
        } else if (buttonId == R.id.sort_date_button || buttonId == R.id.direction_date_button) {
            sortItem = 20;
        } else if (buttonId == R.id.sort_size_button || buttonId == R.id.direction_size_button) {
            sortItem = 30;
        } else if (buttonId == R.id.sort_type_button || buttonId == R.id.direction_type_button) {
            sortItem = 40;
        }
        return sortItem;
    }

    private void notifyViewModeChanged() {
        listener.onViewModeChanged(settings.getViewMode());
    }

    private void updateViewModeRadios() {
        int viewMode = settings.getViewMode();
        listRadio.setChecked(viewMode == FileAdapter.MODE_LIST);
        detailsRadio.setChecked(viewMode == FileAdapter.MODE_DETAIL);
        gridRadio.setChecked(viewMode == FileAdapter.MODE_GRID);
    }

    private void onViewModeClicked(int buttonId) {
        int viewMode = viewModeForButton(buttonId);
        // Clicking the mode already in effect returns early, with no save and no callback.
        if (viewMode == settings.getViewMode()) {
            return;
        }

        // Working on a copy means a failed save leaves settings untouched.
        ViewOption v = new ViewOption(settings);
        v.setViewMode(viewMode);
        if (saveSettings(v)) {
            updateViewModeRadios();
            notifyViewModeChanged();
        }
    }

    private void updateSortRadios() {
        int sortItem = settings.getSortItem();
        sortNameRadio.setChecked(sortItem == 10);
        sortDateRadio.setChecked(sortItem == 20);
        sortSizeRadio.setChecked(sortItem == 30);
        sortTypeRadio.setChecked(sortItem == 40);
    }

    private void onSortClicked(int buttonId) {
        int sortItem = sortKeyForButton(buttonId);
        // Example: with date, direction 1 in effect, a second click on date saves date, -1. A
        // click on size instead saves 30 with the direction SortFactory.directionOf(30) gives.
        ViewOption v = new ViewOption(settings);
        if (sortItem == v.getSortItem()) {
            // same item clicked again: toggle the direction between 1 and -1
            int direction = v.getSortDirection();
            v.setSortDirection(direction == 1 ? -1 : 1);
        } else {
            v.setSortItem(sortItem);
            int direction = SortFactory.directionOf(sortItem);
            v.setSortDirection(direction);
        }

        // Radios, arrows and listener all read the newly adopted settings, so this order follows
        // the save.
        if (saveSettings(v)) {
            updateSortRadios();
            updateDirectionArrows();
            notifySortChanged();
        }
    }

    private void updateDirectionArrows() {
        int activeSortItem = settings.getSortItem();
        // Direction 1 leaves the arrow at 0 degrees; any other value turns it 180 degrees.
        float angle = settings.getSortDirection() == 1 ? 0.f : 180.f;
        for (int sortItem: new int[] {
            10, 20,
            30, 40
        }) {
            ImageView view = null;
            switch (sortItem) {
                case 10:
                    view = directionNameButton;
                    break;
                case 20:
                    view = directionDateButton;
                    break;
                case 30:
                    view = directionSizeButton;
                    break;
                case 40:
                    view = directionTypeButton;
                    break;
                default:
                    continue;
            }

            // Only the active key's arrow is shown. INVISIBLE, unlike GONE, keeps the space of the
            // other arrows, so the layout does not shift when the key changes.
            if (sortItem == activeSortItem) {
                view.setRotation(angle);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setDirectory(final File directory) {
        this.directory = directory;
        // Loads the stored options for the new directory without saving anything, and uses the
        // activity, so the fragment must be attached.
        settings = ViewOptionStore.getInstance().getViewOption(getActivity(), directory);
        updateViewModeRadios();
        updateSortRadios();
        updateDirectionArrows();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A target fragment that implements the interface wins over the activity, so an owning
        // fragment can receive the callbacks.
        if (getTargetFragment() != null && getTargetFragment() instanceof ViewOptionListener) {
            listener = (ViewOptionListener)getTargetFragment();
        } else if (activity instanceof ViewOptionListener) {
            listener = (ViewOptionListener)activity;
        } else {
            // No-op fallback, so the notify methods can call listener without checks.
            listener = new ViewOptionListener() {
                @Override
                public void onViewModeChanged(int viewMode) { }

                @Override
                public void onSortChanged(int sortItem, int direction) { }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false lets the container attach the view itself.
        return inflater.inflate(R.layout.fragment_view_option, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Passes the current settings to resetViewOption and shows the confirmation toast;
        // returning true marks the item as handled.
        if (menuItem.getItemId() == R.id.menu_apply_to_folders) {
            ViewOptionStore.getInstance().resetViewOption(getActivity(), settings);
            Toast.makeText(getActivity(), getString(R.string.msg_view_option_applied), Toast.LENGTH_SHORT).show();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.list_button).setOnClickListener(viewModeClickListener);
        view.findViewById(R.id.details_button).setOnClickListener(viewModeClickListener);
        view.findViewById(R.id.grid_button).setOnClickListener(viewModeClickListener);
        view.findViewById(R.id.sort_name_button).setOnClickListener(sortClickListener);
        view.findViewById(R.id.sort_date_button).setOnClickListener(sortClickListener);
        view.findViewById(R.id.sort_size_button).setOnClickListener(sortClickListener);
        view.findViewById(R.id.sort_type_button).setOnClickListener(sortClickListener);

        listRadio = (RadioButton)view.findViewById(R.id.list_radio);
        detailsRadio = (RadioButton)view.findViewById(R.id.details_radio);
        gridRadio = (RadioButton)view.findViewById(R.id.grid_radio);
        sortNameRadio = (RadioButton)view.findViewById(R.id.sort_name_radio);
        sortDateRadio = (RadioButton)view.findViewById(R.id.sort_date_radio);
        sortSizeRadio = (RadioButton)view.findViewById(R.id.sort_size_radio);
        sortTypeRadio = (RadioButton)view.findViewById(R.id.sort_type_radio);

        directionNameButton = (ImageView)view.findViewById(R.id.direction_name_button);
        directionDateButton = (ImageView)view.findViewById(R.id.direction_date_button);
        directionSizeButton = (ImageView)view.findViewById(R.id.direction_size_button);
        directionTypeButton = (ImageView)view.findViewById(R.id.direction_type_button);

        // The menu lives on a toolbar inside this layout rather than the action bar, so its item
        // clicks are forwarded here to onOptionsItemSelected.
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.view_option_toolbar);
        toolbar.inflateMenu(R.menu.fragment_view_option);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });
    }

    /**
     * sortItem uses the codes 10 to 40 handled above. A repeated click toggles direction between 1
     * and -1, and a new sort item takes SortFactory.directionOf for it.
     */
    public interface ViewOptionListener {
        void onViewModeChanged(int viewMode);
        void onSortChanged(int sortItem, int direction);
    }
}
