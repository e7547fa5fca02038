/*
 * Stores per-folder view settings (view mode, sort item and sort direction), keyed by the hash of
 * a path string. Like BookmarkDao, one eagerly built instance works on whatever database it is
 * given. save overwrites a row, load returns the stored row or null, delete removes one key and
 * deleteAll removes all of them.
 */
package jp.norrilor.brits.android.filer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import jp.norrilor.brits.android.filer.model.ViewOption;

public class ViewOptionDao {
    private static ViewOptionDao instance;

    static {
        instance = new ViewOptionDao();
    }

    private ViewOptionDao() {
    }

    public static ViewOptionDao getInstance() {
        return instance;
    }

    public void createTable(SQLiteDatabase db) {
        // The path column holds path.hashCode(), not the text, so every method here must hash the
        // same way; the column order matches the bindings and the read indexes.
        db.execSQL("CREATE TABLE tbl_view_option (path INTEGER PRIMARY KEY NOT NULL, view_mode INTEGER (1) NOT NULL, sort_item INTEGER (1) NOT NULL, sort_direction INTEGER (1) NOT NULL)");
    }

    public void deleteAll(SQLiteDatabase db) {
        db.execSQL("DELETE FROM tbl_view_option");
    }

    public void save(SQLiteDatabase db, String path, ViewOption viewOption) {
        // REPLACE removes any row with the same key before inserting, so save works as an upsert;
        // try-with-resources closes the statement.
        try (SQLiteStatement pstmt = db.compileStatement(String.format("REPLACE INTO %s VALUES (?, ?, ?, ?)", "tbl_view_option"))) {
            // The int hash, which may be negative, is widened to long; for example "a" is stored
            // as 97.
            pstmt.bindLong(1, path.hashCode());
            pstmt.bindLong(2, viewOption.getViewMode());
            pstmt.bindLong(3, viewOption.getSortItem());
            pstmt.bindLong(4, viewOption.getSortDirection());
            pstmt.executeInsert();
        }
    }

    public void delete(SQLiteDatabase db, String path) {
        try (SQLiteStatement pstmt = db.compileStatement(String.format("DELETE FROM %s WHERE %s = ?", "tbl_view_option", "path"))) {
            pstmt.bindLong(1, path.hashCode());
            pstmt.executeUpdateDelete();
        }
    }

    public ViewOption load(SQLiteDatabase db, String path) {
        // The hash is passed as text, but the column's integer affinity converts it, so "97"
        // matches the stored 97.
        try (Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", "tbl_view_option", "path"), new String[]{String.valueOf(path.hashCode())})) {
            cursor.moveToFirst();
            // When no row exists, null is returned and callers must supply their own defaults.
            if (!cursor.isAfterLast()) {
                return readViewOption(cursor);
            }
            return null;
        }
    }

    /**
     * Column 0, the path hash, is skipped because ViewOption has no path field.
     */
    private ViewOption readViewOption(Cursor cursor) {
        ViewOption viewOption = new ViewOption();
        viewOption.setViewMode(cursor.getInt(1));
        viewOption.setSortItem(cursor.getInt(2));
        viewOption.setSortDirection(cursor.getInt(3));
        return viewOption;
    }
}
