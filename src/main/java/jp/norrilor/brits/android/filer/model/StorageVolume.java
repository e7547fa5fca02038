/*
 * Plain holder of one storage volume, read and written directly.
 */
package jp.norrilor.brits.android.filer.model;

/**
 * Storage volume
 */
public class StorageVolume {
	public String uuid;
	public String path;
	public boolean removable;
	public boolean primary;
}
