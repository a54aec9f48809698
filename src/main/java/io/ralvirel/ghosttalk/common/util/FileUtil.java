/*
 * Reads the lower-case extension from a file name or path, for the image and video extension
 * lists.
 */
package io.ralvirel.ghosttalk.common.util;

import java.util.Locale;

public class FileUtil {
    public static String[] IMAGE_EXT = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};
    public static String[] VIDEO_EXT = {"mp4", "3gp", "mkv", "webm", "avi", "mov"};

    /**
     * Extension without the dot, in lower case; "" when the name has none.
     */
    public static String getExtension(String fileName) {
        if (StringUtil.isEmpty(fileName)) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name: "a/b.c/file" gives "".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
