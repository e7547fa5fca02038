package jp.norrilor.brits.android.filer.ui.storage;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;
import jp.norrilor.brits.android.filer.model.FileNode;
import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * A fragment that displays the current storage usage.
 */
public class StorageFragment extends Fragment implements View.OnClickListener {
	/** A TextView that shows used storage bytes. */
	private TextView usedText;
	/** A TextView that shows available storage bytes. */
	private TextView availableText;
	/** A TextView that shows the used storage percentage. */
	private TextView percentText;
	/** A custom View representing storage usage. */
	private GraphView graph;

	/**
	 * The File that represents the storage volume.
	 * If this File is null, zero usage is shown.
	 */
	private File root;

	/**
	 * Refreshes the current storage usage information.
	 */
	public void refreshUsage() {
		long available = 0;
		long used = 0;
		long total = 0;
		// File reports 0 for both free and total space when the path names no partition. That
		// leaves total at 0 and is handled below.
		if (root != null) {
			available = root.getFreeSpace();
			total = root.getTotalSpace();
			used = total - available;
		}
		String availableBytes = FileUtils.formatSizeLocalized(available, getActivity());
		String usedBytes = FileUtils.formatSizeLocalized(used, getActivity());
		// The TextViews are assigned in onViewCreated, so this method must not run before the view
		// exists.
		usedText.setText(usedBytes);
		availableText.setText(availableBytes);

		if (total > 0) {
			// Integer division truncates, so 333 used of 1000 shows 33.
			long percent = 100 * used / total;
			percentText.setText(String.valueOf(percent));
		} else {
			percentText.setText("");
		}
		// The first argument is the available byte count.
		graph.setUsage(available, total);
		// setUsage does not redraw, so a repaint is requested here.
		graph.invalidate();
	}

	/**
	 * Sets the File that represents the storage volume and refreshes storage usage information.
	 * @param volume The File that represents the storage volume.
	 */
	public void setVolume(FileNode volume) {
		// volume must not be null. A null File from it shows zero usage.
		root = volume.getFile();
		refreshUsage();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.refresh_button:
				refreshUsage();
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_storage, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This refreshes the figures each time the fragment returns, because space may have
		// changed while it was hidden.
		refreshUsage();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		usedText = (TextView) view.findViewById(R.id.text_storage_used);
		availableText = (TextView) view.findViewById(R.id.text_storage_available);
		percentText = (TextView) view.findViewById(R.id.text_storage_used_percent);
		graph = (GraphView) view.findViewById(R.id.graph);

		view.findViewById(R.id.refresh_button).setOnClickListener(this);
	}
}
