/*
 * Data access for the bookmark table: it creates the table, writes a whole list, reads it back in
 * id order and empties it. One eagerly built instance is shared, and callers pass in the open
 * database, so the DAO holds no connection of its own. insertAll numbers rows by list position, so
 * rewriting the table needs deleteAll first; otherwise ids 1..n clash with the existing primary
 * keys.
 */
package jp.norrilor.brits.android.filer.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.norrilor.brits.android.filer.model.Bookmark;

/**
 * ブックマークを管理
 */
public class BookmarkDao {

    private static BookmarkDao instance;

    static {
        instance = new BookmarkDao();
    }

    private BookmarkDao() {
    }

    public static BookmarkDao getInstance() {
        return instance;
    }

    public void createTable(SQLiteDatabase db) {
        // The column order matters because insertAll binds by position and readBookmark reads by
        // index 0 to 5.
        db.execSQL("CREATE TABLE tbl_bookmark (_id INTEGER PRIMARY KEY NOT NULL, name TEXT NOT NULL, path TEXT NOT NULL, type INTEGER NOT NULL, extra1 TEXT NULL, extra2 TEXT NULL)");
    }

    public void insertAll(SQLiteDatabase db, List<Bookmark> bookmarkList) {
        SQLiteStatement pstmt = db.compileStatement(String.format(
                "INSERT INTO %s VALUES (?, ?, ?, ?, ?, ?);", "tbl_bookmark"));
        for (int rowId = 0; rowId < bookmarkList.size(); rowId++) {
            Bookmark bookmark = bookmarkList.get(rowId);
            // Ids come from list position plus one, so the third bookmark gets _id 3.
            pstmt.bindLong(1, rowId + 1);
            pstmt.bindString(2, bookmark.getName());
            pstmt.bindString(3, bookmark.getPath());
            pstmt.bindLong(4, bookmark.getType());
            // bindString rejects null, so both extra fields must be non-null strings; Bookmark
            // starts them as empty strings.
            pstmt.bindString(5, bookmark.getExtra1());
            pstmt.bindString(6, bookmark.getExtra2());
            pstmt.executeInsert();
            // Writes the new id back so the in-memory objects match their rows.
            bookmark.setId(rowId + 1);
        }
        pstmt.close();
    }

    public List<Bookmark> loadAll(SQLiteDatabase db) {
        List<Bookmark> bookmarkList = new ArrayList<Bookmark>();
        // Ordering by _id returns the bookmarks in the order they were saved.
        Cursor cursor = db.rawQuery(String.format("SELECT * FROM %s ORDER BY %s", "tbl_bookmark", "_id"), null);
        // On an empty table moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            bookmarkList.add(readBookmark(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return bookmarkList;
    }

    public void deleteAll(SQLiteDatabase db) {
        db.execSQL("DELETE FROM tbl_bookmark");
    }

    /**
     * The column indexes follow the CREATE TABLE order in createTable.
     */
    private Bookmark readBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();
        bookmark.setId(cursor.getInt(0));
        bookmark.setName(cursor.getString(1));
        bookmark.setPath(cursor.getString(2));
        bookmark.setType(cursor.getInt(3));
        bookmark.setExtra1(cursor.getString(4));
        bookmark.setExtra2(cursor.getString(5));
        return bookmark;
    }

}
