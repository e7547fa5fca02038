package jp.norrilor.brits.android.filer.model;

import java.io.File;
import java.util.List;

import jp.norrilor.brits.android.filer.util.FileUtils;

/**
 * ファイルノード
 */
public class FileNode {
	/**
	 * ファイル
	 */
	private File file = null;

	/**
	 * ラベル
	 */
	private String label = "";

	/**
	 * 位置情報
	 */
	private Location info = null;

	/**
	 * 子情報
	 */
	private List<FileInfo> children = null;

	/**
	 * コンストラクタ
	 *
	 * @param file
	 *            ファイル
	 * @param info
	 *            位置情報
	 */
	public FileNode(File file, Location info) {
		// info may be null. hasInfo reports whether it was given.
		this.file = file;
		this.info = info;
	}

	/**
	 * 位置情報が存在するかどうかを判定
	 *
	 * @return 位置情報が存在するかどうか
	 */
	public boolean hasInfo() {
		return info != null;
	}

	/**
	 * 子情報が存在するかどうかを判定
	 *
	 * @return 子情報が存在するかどうか
	 */
	public boolean hasChildren() {
		// Null means children were never loaded. An empty list still counts as having children.
		return children != null;
	}

	/**
	 * 名前を設定する
	 *
	 * @param label
	 *            名前
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 子情報を参照する
	 *
	 * @return 子情報
	 */
	public List<FileInfo> getChildren() {
		return children;
	}

	/**
	 * 子情報を設定する
	 *
	 * @param children
	 *            子情報
	 */
	public void setChildren(List<FileInfo> children) {
		this.children = children;
	}

	/**
	 * ファイルを参照する
	 *
	 * @return ファイル
	 */
	public File getFile() {
		return file;
	}

	/**
	 * ラベルを参照する
	 *
	 * @return ラベル
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * 位置情報を参照する
	 *
	 * @return 位置情報
	 */
	public Location getInfo() {
		return info;
	}

	/**
	 * 子情報を削除する
	 */
	public void clearChildren() {
		// Returns the node to the not-loaded state, so hasChildren becomes false.
		if (children != null) {
			children = null;
		}
	}

	/**
	 * zipファイルか
	 */
	public boolean isZipFile() {
		// Decided only by FileUtils.isZipFile on this file.
		return FileUtils.isZipFile(file);
	}
}
