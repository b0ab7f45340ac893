package app.util;

import android.webkit.MimeTypeMap;

/**
 * MIME types of attachment files, from the file name's extension.
 */
public final class MimeUtils {

    private MimeUtils() {
    }

    /** The MIME type for the path's extension, or null when it is unknown. */
    public static String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
    }

    public static boolean isApkMimeType(String mimeType) {
        return "application/vnd.android.package-archive".equals(mimeType);
    }
}
