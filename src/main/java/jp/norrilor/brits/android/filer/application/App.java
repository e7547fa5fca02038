/*
 * Application subclass that sets up the shared database helper as the process starts, before any
 * screen needs it.
 */
package jp.norrilor.brits.android.filer.application;

import android.app.Application;

import jp.norrilor.brits.android.filer.db.DatabaseHelper;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        // データベース初期化
        DatabaseHelper.init(this);
    }
}
