/*
 * Acts as a file picker: opening or long-clicking a file sends it back to the calling activity as
 * a result, then exits.
 */
package jp.norrilor.brits.android.filer;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import jp.norrilor.brits.android.filer.model.FileInfo;
import jp.norrilor.brits.android.filer.util.FileUtils;

public class ContentActivity extends FileListActivity {

	public void returnFile(final File file) {
		final Intent it = new Intent();

		final String type = FileUtils.getMimeType(file);
		// The data URI carries a MIME type only when getMimeType finds one.
		if (type != null) {
			it.setDataAndType(Uri.fromFile(file), type);
		} else {
			it.setData(Uri.fromFile(file));
		}

		setResult(RESULT_OK, it);
		exitActivity();
	}

	@Override
	public void onFileOpened(final FileInfo info) {
		returnFile(info.file);
	}

	@Override
	public boolean onFileLongClicked(final FileInfo info) {
		returnFile(info.file);
		return true;
	}
}
