package io;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

import app.util.DeviceUtils;

/**
 * Between file paths and Uris: the file path behind a file or content Uri (null when there is
 * none), the Uri to hand a file to other apps, and a file name's extension.
 */
public final class PathResolver {

    private PathResolver() {
    }

    /** The file path of a file Uri, or the _data column of a content Uri; null when unknown. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) {
            return getProviderPath(context, uri);
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor c = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int col = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                return col < 0 ? null : c.getString(col);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The file behind a Uri of the app's own FileProvider (roots as in res/xml/provider_paths.xml). */
    private static String getProviderPath(Context context, Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 2) {
            return null;
        }
        File root;
        switch (seg.get(0)) {
            case "files": root = context.getFilesDir(); break;
            case "cache": root = context.getCacheDir(); break;
            case "external": root = Environment.getExternalStorageDirectory(); break;
            case "external_files": root = context.getExternalFilesDir(null); break;
            case "external_cache": root = context.getExternalCacheDir(); break;
            default: return null;
        }
        return new File(root, TextUtils.join("/", seg.subList(1, seg.size()))).getAbsolutePath();
    }

    /**
     * As getPath, and for a document Uri of the primary storage ("primary:dir/file") its file on
     * the external storage.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri != null && DocumentsContract.isDocumentUri(context, uri)) {
            String[] id = DocumentsContract.getDocumentId(uri).split(":", 2);
            if (id.length == 2 && "primary".equalsIgnoreCase(id[0])) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            }
        }
        return getPath(context, uri);
    }

    /** A file Uri for the path, or null when there is no such file. */
    public static Uri getUri(Context context, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.exists() ? Uri.fromFile(file) : null;
    }

    /** The Uri through which another app may open the file: the app's FileProvider where supported. */
    public static Uri getUriForPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (DeviceUtils.isFileProviderSupported()) {
            try {
                return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file);
    }

    /** The extension with its dot (".jpg"), or "" when the name has none. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        if (ext == null || ext.length() == 0) {
            int slash = name.lastIndexOf('/');
            int dot = name.lastIndexOf('.');
            ext = dot > slash ? name.substring(dot + 1) : "";
        }
        return ext.length() == 0 ? "" : "." + ext;
    }
}
