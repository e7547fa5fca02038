/*
 * Carries a task's outcome code and the related file, and can be written to a Parcel. The tasks
 * use 0 for success. getMessage maps the known failure codes to message strings and any other code
 * to a generic failure text.
 */
package jp.norrilor.brits.android.filer.service.task;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

import jp.norrilor.brits.android.filer.app.R;

public class TaskResult implements Parcelable {
	
	private int code;
	private File file = null;
	public TaskResult() {
	}

	public TaskResult(int code) {
		setCode(code);
	}
	
	/**
	 * Reads back what writeToParcel wrote; the empty string written for a missing file becomes
	 * null here.
	 */
	public TaskResult(Parcel in) {
		code = in.readInt();
		String name = in.readString();
		if (!TextUtils.isEmpty(name)) {
			file = new File(name);
		} else {
			file = null;
		}
	}

	public int getCode() {
		return code;
	}
	
	/**
	 * Codes 100 and 103, and 0 as well, fall to the generic failure message.
	 */
	public String getMessage(Context context) {
		String message;
		switch (code) {
		case 101:
			message = context.getString(R.string.msg_fail_sub_folder);
			break;
			
		case 102:
			message = context.getString(R.string.msg_fail_same_file);
			break;
			
		case 104:
			message = context.getString(R.string.msg_fail_access_denied);
			break;
			
		case 105:
			message = context.getString(R.string.msg_fail_encoding);
			break;
			
		case 106:
			message = context.getString(R.string.msg_fail_invalid_path);
			break;
		

		default:
			message = context.getString(R.string.fail);
		}
		return message;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}

	public static final Creator<TaskResult> CREATOR = new Creator<TaskResult>() {
		@Override
		public TaskResult createFromParcel(Parcel in) {
			return new TaskResult(in);
		}

		@Override
		public TaskResult[] newArray(int size) {
			return new TaskResult[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the file's name is written, not its path, so /sdcard/a/b.txt comes back as the relative
	 * file b.txt.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		if (file != null) {
			dest.writeString(file.getName());
		} else {
			dest.writeString("");
		}
	}
}
