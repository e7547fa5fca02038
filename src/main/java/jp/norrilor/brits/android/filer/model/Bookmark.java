package jp.norrilor.brits.android.filer.model;

import java.io.File;
import java.io.Serializable;

/**
 * ブックマーク情報
 */
public class Bookmark implements Serializable {

	/**
	 * ID
	 */
	private int id = 0;

	/**
	 * 名前
	 */
	private String name = "";

	/**
	 * パス
	 */
	private String path = "";

	/**
	 * 種別
	 */
	private int type = 20;

	/**
	 * 付加情報1
	 */
	private String extra1 = "";

	/**
	 * 付加情報2
	 */
	private String extra2 = "";

	/**
	 * Uniqueキーを生成
	 *
	 * @return Uniqueキー
	 */
	public int uniqueKey() {
		// Type 20 with id 3 gives 320. Keys stay distinct only while type is within 0 to 99.
		return type + id * 100;
	}

	/**
	 * コピーを生成
	 *
	 * @return コピー
	 */
	public Bookmark copy() {
		// Field-by-field copy. The strings are immutable, so the copy does not change when the
		// original does.
		Bookmark copy = new Bookmark();
		copy.id = id;
		copy.name = name;
		copy.path = path;
		copy.type = type;
		copy.extra1 = extra1;
		copy.extra2 = extra2;
		return copy;
	}

	/**
	 * ファイルノード情報からブックマークを生成
	 *
	 * @param fileNode
	 *            ファイルノード情報
	 * @return ブックマーク情報
	 */
	public static Bookmark fromFileNode(FileNode fileNode) {
		Bookmark bookmark = new Bookmark();
		// Same as the field default, 20.
		bookmark.setType(20);
		bookmark.setName(fileNode.getFile().getName());
		bookmark.setPath(fileNode.getFile().getPath());
		return bookmark;
	}

	/**
	 * 等価性を評価
	 *
	 * @return 等価性
	 */
	@Override
	public boolean equals(Object object) {
		// Only id and type are compared. Name, path and extras do not affect equality.
		return (object != null && object instanceof Bookmark && ((Bookmark) object)
				.getId() == this.id && ((Bookmark) object).getType() == this.type);
	}

	/**
	 * ファイルノードに変換
	 *
	 * @return ファイルノード
	 */
	public FileNode toFileNode() {
		// Built with no location, so hasInfo on the result is false.
		return new FileNode(new File(this.path), null);
	}

	/**
	 * クローンを生成
	 *
	 * @return クローン
	 */
	@Override
	public Object clone() {
		return this.copy();
	}

	/**
	 * IDを参照
	 *
	 * @return ID
	 */
	public int getId() {
		return id;
	}

	/**
	 * 名前を設定する
	 *
	 * @param name
	 *            名前
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * パスを設定する
	 *
	 * @param path
	 *            パス
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * 種別を設定する
	 *
	 * @param type
	 *            種別
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 付加情報1を設定する
	 *
	 * @param extra1
	 *            付加情報1
	 */
	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	/**
	 * 付加情報2を設定する
	 *
	 * @param extra2
	 *            付加情報2
	 */
	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	/**
	 * IDを設定する
	 *
	 * @param id
	 *            ID
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Read by BookmarkDao.insertAll for the name column.
	 */
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	public String getExtra1() {
		return extra1;
	}

	public String getExtra2() {
		return extra2;
	}

}
