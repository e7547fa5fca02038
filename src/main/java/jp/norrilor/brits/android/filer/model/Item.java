/*
 * Plain mutable holder for one row: path, display name, and checked and expanded flags.
 */
package jp.norrilor.brits.android.filer.model;

/**
 * 選択アイテム
 */
public class Item {
	public String path;
	public String name;
	public boolean checked = false;
	public boolean expanded = false;
}
