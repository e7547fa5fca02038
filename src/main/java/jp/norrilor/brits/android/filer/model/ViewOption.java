/*
 * Mutable value holding a view mode, sort item and sort direction as ints, matching the three
 * stored columns of the view-option table.
 */
package jp.norrilor.brits.android.filer.model;

/**
 * ビューオプション
 */
public class ViewOption {
	/**
	 * 表示モード
	 */
	private int viewMode;

	/**
	 * ソート項目
	 */
	private int sortItem;

	/**
	 * ソート順
	 */
	private int sortDirection;

	public ViewOption() {
	}

	/**
	 * Copies the three ints, so editing the copy leaves the original unchanged.
	 */
	public ViewOption(ViewOption other) {
		this.viewMode = other.getViewMode();
		this.sortItem = other.getSortItem();
		this.sortDirection = other.getSortDirection();
	}

	public int getViewMode() {
		return viewMode;
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
	}

	public int getSortItem() {
		return sortItem;
	}

	public void setSortItem(int sortItem) {
		this.sortItem = sortItem;
	}

	public int getSortDirection() {
		return sortDirection;
	}

	public void setSortDirection(int sortDirection) {
		this.sortDirection = sortDirection;
	}

	@Override
	public boolean equals(Object object) {
		// Equal only when all three fields match; instanceof also returns false for null.
		return object instanceof ViewOption && ((ViewOption) object).viewMode == this.viewMode && ((ViewOption) object).sortItem == this.sortItem && ((ViewOption) object).sortDirection == this.sortDirection;
	}
}
