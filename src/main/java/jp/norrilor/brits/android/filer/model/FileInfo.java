/*
 * Snapshot of a File's attributes, read once in the constructor so that later listing or sorting
 * does not touch the file system again. Equality and hash follow the wrapped File, so two
 * snapshots of one path are equal even when taken at different times.
 */
package jp.norrilor.brits.android.filer.model;

import java.io.File;

import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * ファイル情報
 */
public class FileInfo {
	// ファイル
	public final File file;
	// パス
	public final String path;
	// 名前
	public final String name;
	// ファイルサイズ
	public final long size;
	// 最終更新日
	public final long lastModified;
	// 隠しファイル
	public final boolean hidden;
	// ディレクトリ
	public final boolean directory;
	// ファイル種別
	public final int kind;
	// 子数
	public final int childCount;

	/**
	 * コンストラクタ
	 *
	 * @param file
	 *            ファイル
	 */
	public FileInfo(File file) {
		this.file = file;
		this.path = file.getPath();
		this.name = file.getName();
		this.size = file.length();
		this.lastModified = file.lastModified();
		this.directory = file.isDirectory();
		this.hidden = file.isHidden();
		this.kind = FileUtils.getFileType(file);

		// list() returns null when the directory cannot be listed, and the count is then 0; a
		// directory holding 3 entries gives 3.
		if (this.directory && file.list() != null) {
			this.childCount = file.list().length;
		} else {
			this.childCount = 0;
		}
	}

	/**
	 * 等価性を評価
	 *
	 * @return 等価性
	 */
	@Override
	public boolean equals(Object object) {
		return (object != null && object instanceof FileInfo && this.file
				.equals(((FileInfo) object).file));
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

}
