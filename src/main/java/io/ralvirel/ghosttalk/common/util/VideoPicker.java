package io.ralvirel.ghosttalk.common.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File paths for picked videos, as ThumbnailUtils needs a path rather than a uri.
 */
public class VideoPicker {

    /**
     * A file uri gives its path, a media uri its stored file; any other content is copied into
     * the cache folder first.
     */
    public static String getMediaPath(Context context, Uri uri) {
        // A file uri already names a readable path, so no query or copy is needed.
        if ("file".equals(uri.getScheme())) return uri.getPath();

        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    // The DATA column can be null or point at a file this app can't read. Both
                    // fall through to the copy.
                    if (cursor.moveToFirst() && !cursor.isNull(0) && new File(cursor.getString(0)).canRead()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            DebugLog.d("getMediaPath : " + e.getMessage());
        }

        // Named .mp4 whatever the source format. Each call creates a new cache file.
        File file = new File(context.getCacheDir(), "video_" + DateUtil.getTimeStamp() + ".mp4");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream, which also ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            DebugLog.e("getMediaPath : " + e.getMessage());
            // Null when the content can't be copied.
            return null;
        }
        return file.getPath();
    }
}
