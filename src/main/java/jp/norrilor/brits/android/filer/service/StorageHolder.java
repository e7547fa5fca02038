/*
 * Keeps one process-wide map of storage volumes keyed by mount path. The map is filled by calling
 * hidden StorageManager and volume methods through reflection. The constructor runs refresh once,
 * and refresh can be called again to rebuild the map under a private lock. When nothing usable is
 * stored, refresh falls back to the external storage directory. Readers take the same lock, and
 * getVolumes hands out a copy in insertion order.
 */
package jp.norrilor.brits.android.filer.service;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.norrilor.brits.android.filer.model.StorageVolume;

/**
 * holder of the storage volume list
 */
public class StorageHolder
{
	/**
	 * volatile is needed for the double-checked locking in getInstance, so that other threads see
	 * a fully constructed instance.
	 */
	private static volatile StorageHolder instance;
	/**
	 * Guarded by lock, and keyed by volume path. Insertion order follows the order of the
	 * reflected volume list.
	 */
	private final Map<String, StorageVolume> volumes = new LinkedHashMap<>();
	private final Object lock = new Object();
	private Context context;

	private StorageHolder(Context context)
	{
		// Only the application context is kept, so the singleton does not hold on to whichever
		// component first asked for it.
		this.context = context.getApplicationContext();
		this.refresh();
	}

	public static StorageHolder getInstance(Context context)
	{
		// The context argument matters only on the first call; later calls ignore it.
		if (instance == null) {
			synchronized (StorageHolder.class) {
				if (instance == null) {
					instance = new StorageHolder(context);
				}
			}
		}
		return instance;
	}

	public List<StorageVolume> getVolumes()
	{
		// The copy is taken under the lock, so callers can iterate it while another thread runs
		// refresh.
		List<StorageVolume> list = new ArrayList<>();
		synchronized (lock) {
			for (StorageVolume v : volumes.values()) {
				list.add(v);
			}
		}
		return list;
	}

	/**
	 * get item by path
	 *
	 * @param path item path
	 */
	public StorageVolume getVolume(String path)
	{
		synchronized (lock) {
			// Exact key match only, so a path inside a volume, rather than its mount path, yields
			// null.
			return volumes.get(path);
		}
	}

	public boolean hasRemovableVolume()
	{
		boolean has;

		synchronized (lock) {
			has = false;
			for (StorageVolume item : volumes.values()) {
				if (item.removable) {
					has = true;
					break;
				}
			}
		}
		return has;
	}

	public void refresh()
	{
		synchronized (lock) {
			try {
				// get volume list
				StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
				// If any reflective lookup or call throws, the catch below logs it. If it throws
				// before clear, the previous map contents are kept; if it throws mid-loop, the map
				// is left partly filled.
				Method method = storageManager.getClass().getDeclaredMethod("getVolumeList");
				Object[] storageVolumes = (Object[]) method.invoke(storageManager, new Object[0]);
				// Cleared only after the list was obtained, so a failure to get the list keeps the
				// old entries.
				volumes.clear();
				for (Object v : storageVolumes) {
					final Method getPath = v.getClass().getDeclaredMethod("getPath");
					final Method isRemovable = v.getClass().getDeclaredMethod("isRemovable");
					final Method getUuid = v.getClass().getDeclaredMethod("getUuid");
					final Method isPrimary = v.getClass().getDeclaredMethod("isPrimary");
					StorageVolume item = new StorageVolume();
					item.uuid = (String) getUuid.invoke(v, new Object[0]);
					item.path = (String) getPath.invoke(v, new Object[0]);
					item.removable = (Boolean) isRemovable.invoke(v, new Object[0]);
					item.primary = (Boolean) isPrimary.invoke(v, new Object[0]);
					// store item if it's primary volume or it has uuid
					if (item.primary || !TextUtils.isEmpty(item.uuid)) {
						// Volumes without a path are dropped. Two volumes with the same path keep
						// only the later one.
						if (!TextUtils.isEmpty(item.path)) {
							volumes.put(item.path, item);
						}
					}
				}
			}
			catch (Exception e) {
				Log.e("tetra", "StorageHolder:refresh", e);
			}
			// if no volume could be listed, store the primary volume
			if (volumes.size() == 0) {
				StorageVolume item = new StorageVolume();
				item.uuid = null;
				item.path = Environment.getExternalStorageDirectory().getPath();
				item.removable = false;
				item.primary = true;
				volumes.put(item.path, item);
			}
		}
	}
}
