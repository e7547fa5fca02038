/*
 * Process-wide SQLite open helper for the database named "tetra", at schema version 2. init must
 * run before getInstance, which otherwise returns null. init also opens the database at once, so
 * onCreate or onUpgrade runs at start-up. The table definitions are delegated to the two DAO
 * singletons.
 */
package jp.norrilor.brits.android.filer.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static DatabaseHelper instance = null;
    private final BookmarkDao bookmarkDao = BookmarkDao.getInstance();
    private final ViewOptionDao viewOptionDao = ViewOptionDao.getInstance();
    protected final Context context;

    /**
     * コンストラクタ
     *
     * @param context
     *            Context
     */
    private DatabaseHelper(Context context) {
        // Raising the version number makes the framework call onUpgrade with the old number on
        // existing installs.
        super(context, "tetra", null, 2);
        this.context = context;
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to a shorter-lived component.
        instance = new DatabaseHelper(context.getApplicationContext());
        // Opening here forces table creation or upgrade now instead of on the first query.
        instance.getReadableDatabase();
    }

    /**
     * ブックマーク用テーブルを作成
     *
     * @param db
     *            SQLiteDatabase
     */
    private void createBookmarkTable(SQLiteDatabase db) {
        bookmarkDao.createTable(db);
    }

    /**
     * ViewOption用テーブルを作成
     *
     * @param db
     *            SQLiteDatabase
     */
    private void createViewOptionTable(SQLiteDatabase db) {
        viewOptionDao.createTable(db);
    }

    /**
     * インストール時の処理
     *
     * @param db
     *            SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The transaction makes both tables appear together or not at all.
        db.beginTransaction();
        try {
            createBookmarkTable(db);
            createViewOptionTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * バージョンアップ時の処理
     *
     * @param db
     *            SQLiteDatabase
     * @param oldVersion
     *            旧バージョン
     * @param newVersion
     *            新バージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            // Databases below version 2 get the view-option table here, and the bookmark table is
            // left as it is; a later version would add its own check after this one.
            if (oldVersion < 2) {
                createViewOptionTable(db);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

}
