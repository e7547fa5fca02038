/*
 * Resolves view mode and sort settings for folders. Per-folder overrides are stored in SQLite
 * through ViewOptionDao, and the defaults are stored in the default SharedPreferences.
 * getViewOption prefers a stored row for the absolute path and otherwise builds the defaults.
 * saveViewOption with a null path rewrites the defaults. With a path, it stores a row only when
 * the options differ from the current defaults, and deletes it when they match, so the database
 * holds only overrides. resetViewOption removes every override and writes new defaults.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

import jp.norrilor.brits.android.filer.db.DatabaseHelper;
import jp.norrilor.brits.android.filer.db.ViewOptionDao;
import jp.norrilor.brits.android.filer.model.ViewOption;
import jp.norrilor.brits.android.filer.service.sort.SortFactory;

public class ViewOptionStore
{
	/**
	 * Created eagerly at class load, which is also when ViewOptionDao.getInstance is first asked
	 * for.
	 */
	private static ViewOptionStore instance = new ViewOptionStore();

	/*==========================================================================================
	 * MEMBERS
	 *========================================================================================*/
	private ViewOptionDao dao;

	/*==========================================================================================
	 * CONSTRUCTORS
	 *========================================================================================*/
	private ViewOptionStore()
	{
		dao = ViewOptionDao.getInstance();
	}

	/*==========================================================================================
	 * PUBLIC STATIC METHODS
	 *========================================================================================*/
	public static ViewOptionStore getInstance()
	{
		return instance;
	}

	/*==========================================================================================
	 * PRIVATE METHODS
	 *========================================================================================*/
	private ViewOption loadPreferenceOptions(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		ViewOption viewOption = new ViewOption();
		// Absent keys give view mode 0 and sort item 10, so a fresh install resolves to these
		// values.
		viewOption.setViewMode(pref.getInt("view_mode", 0));
		viewOption.setSortItem(pref.getInt("sort_item", 10));
		// Without a stored "sort_direction", the direction is derived from the sort item.
		viewOption.setSortDirection(pref.getInt("sort_direction", SortFactory.directionOf(viewOption.getSortItem())));
		return viewOption;
	}

	private ViewOption loadDatabaseOptions(String path)
	{
		// Stays null when the load throws, which getViewOption treats the same as having no row.
		ViewOption options = null;
		try {
			SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
			// load from database
			options = dao.load(db, path);
		}
		catch (Exception e) {
			Log.e("tetra", "Failed to load view option", e);
		}
		return options;
	}

	private boolean saveDatabaseOptions(String path, ViewOption options)
	{
		boolean result = false;
		// Opening the database sits outside the try, so a failure there propagates to the caller
		// instead of returning false.
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			// save
			dao.save(db, path, options);
			// Without this call, endTransaction rolls the save back.
			db.setTransactionSuccessful();
			// true means only that dao.save returned without throwing and the transaction was
			// marked successful.
			result = true;
		}
		catch (Exception e) {
			Log.e("tetra", "Failed to save view option", e);
		}
		finally {
			db.endTransaction();
		}
		return result;
	}

	private boolean deleteDatabaseOptions(String path)
	{
		boolean result = false;
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			// delete
			dao.delete(db, path);
			db.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e) {
			Log.e("tetra", "Failed to delete view option", e);
		}
		finally {
			db.endTransaction();
		}
		return result;
	}

	private void savePreferenceOptions(Context context, ViewOption viewOption)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("view_mode", viewOption.getViewMode());
		editor.putInt("sort_item", viewOption.getSortItem());
		editor.putInt("sort_direction", viewOption.getSortDirection());
		// apply writes in the background and reports no result, which is why the null-path branch
		// of saveViewOption always returns true.
		editor.apply();
	}

	/*==========================================================================================
	 * PUBLIC METHODS
	 *========================================================================================*/
	public ViewOption getViewOption(Context context, File path)
	{
		// get by path
		String strPath = path == null ? null : path.getAbsolutePath();
		// A null path skips the database entirely and yields the defaults.
		ViewOption options = null;
		if (strPath != null) {
			options = loadDatabaseOptions(strPath);
			if (options != null) {
				return options;
			}
		}
		// default options
		return loadPreferenceOptions(context);
	}

	public boolean saveViewOption(Context context, File path, ViewOption options)
	{
		// save by path
		String strPath = path == null ? null : path.getAbsolutePath();
		boolean result;
		if (strPath == null) {
			savePreferenceOptions(context, options);
			result = true;
		}
		else {
			// load default options
			// because only non-default options would be saved into database
			ViewOption preference = loadPreferenceOptions(context);
			// Relies on ViewOption.equals. For example, saving the very values that are the
			// defaults removes the folder's row, so the folder follows later default changes.
			if (preference.equals(options)) {
				result = deleteDatabaseOptions(strPath);
			} else {
				result = saveDatabaseOptions(strPath, options);
			}
		}
		return result;
	}

	public void resetViewOption(Context context, ViewOption viewOption)
	{
		SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			dao.deleteAll(db);
			// The preferences write is not covered by the SQL transaction. If deleteAll throws,
			// the preferences stay unchanged, but once apply has run, a later rollback does not
			// undo it.
			savePreferenceOptions(context, viewOption);
			db.setTransactionSuccessful();
		}
		catch (Exception e) {
			Log.e("tetra", "Failed to reset view option", e);
		}
		finally {
			db.endTransaction();
		}
	}

}
