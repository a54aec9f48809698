package io.ralvirel.ghosttalk.common.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Gallery and camera intents for chat attachments, and the bitmaps and names read back from the
 * picked uris.
 */
public class ImagePicker {

    /** longer side of a picked photo that is not sent in its original size */
    private static final int MAX_IMAGE_SIZE = 1280;

    /**
     * Picks a photo or a video; the result's mime type tells them apart.
     */
    public static Intent getPickPhotoIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // ACTION_GET_CONTENT needs a type; EXTRA_MIME_TYPES widens it to videos as well.
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        // Restricts results to uris that can be opened as a stream, as getImageFromUri and
        // VideoPicker need.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * A new entry in the shared pictures, for the camera app to write the photo into.
     */
    public static Uri getCameraImageUri(Context context) {
        ContentValues values = new ContentValues();
        // The timestamp makes each capture's name distinct.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "capture_" + DateUtil.getTimeStamp() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // ContentResolver.insert can return null, so the caller must check before starting the
        // camera.
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static Intent getTackPhotoIntent(Context context, Uri outputUri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // The camera app writes into a uri this app owns; without these grants the write is
        // refused.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Writes the bitmap as a JPEG named name.jpg into the cache folder and returns its file uri.
     */
    public static Uri saveCaptureImage(Context context, Bitmap bitmap, String name) {
        // The same name overwrites the previous file in the cache folder.
        File file = new File(context.getCacheDir(), name + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            DebugLog.e("saveCaptureImage : " + e.getMessage());
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Decodes the picked image; unless isOriginal, it is scaled down so its longer side is at most
     * MAX_IMAGE_SIZE.
     */
    public static Bitmap getImageFromUri(Context context, Uri uri, boolean isOriginal) {
        Bitmap bitmap;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            DebugLog.e("getImageFromUri : " + e.getMessage());
            return null;
        }
        // A stream that can't be decoded gives null. With isOriginal the decoded bitmap is
        // returned unscaled.
        if (bitmap == null || isOriginal) return bitmap;

        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Images already within the limit are returned as decoded, never enlarged.
        if (longer <= MAX_IMAGE_SIZE) return bitmap;

        // E.g. 4000x3000 gives scale 0.32 and a 1280x960 result, keeping the aspect ratio.
        float scale = (float) MAX_IMAGE_SIZE / longer;
        // Filtering gives a smoother result when shrinking.
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The display name the content resolver gives, else the uri's last path segment.
     */
    public static String getNameFromUri(Context context, Uri uri) {
        // query can return null, e.g. for providers without that column; the fallback below covers
        // it.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return uri.getLastPathSegment();
    }
}
