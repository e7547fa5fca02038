/*
 * Declares callbacks for a chosen FileNode, a refresh request and the current directory.
 */
package jp.norrilor.brits.android.filer.ui.file;

import java.io.File;

import jp.norrilor.brits.android.filer.model.FileNode;

public interface FileListHost
{
	void onEntryChosen(FileNode entry);
	void refresh();

	File getCurrentDirectory();
}
