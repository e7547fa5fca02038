/*
 * Holds a task's inputs as public fields, set by the caller and read directly by each task.
 */
package jp.norrilor.brits.android.filer.service.task;

import java.io.File;
import java.util.List;

public class TaskParams {
	public int mode;
	
	public String encoding;
	public boolean overwrite = true;;
	public File targetDir;
	
	public List<File> files;

}
