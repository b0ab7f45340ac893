package com.selnevik.egoTimer.FileChooser;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUriResolver {

	/** The file's Uri, or null when there is no such file. */
	public static Uri getUri(Context context, String path) {
		File file = new File(path);
		return file.exists() ? Uri.fromFile(file) : null;
	}
}
