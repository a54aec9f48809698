/*
 * Uploads data to Firebase Storage at a path under the root that AppData provides, and reports the
 * file's download URL. The data can be a bitmap, a byte array, or content read from a Uri. Each
 * entry point builds an UploadTask and passes it to the StorageReference overload of
 * updateFileTask, which asks for the download URL only after a successful upload. The listener
 * gets that Uri through onComplete, or a localized error message through onError.
 */
package io.ralvirel.ghosttalk.datautil;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StorageManager
{
    /**
     * No-op defaults so callers override only what they need; onProgress is never called by these
     * methods.
     */
    public static class StorageTaskListener
    {
        public void onError(@Nullable String message) {
        }

        public void onComplete(@Nullable Object obj) {
        }

        public boolean onProgress(@Nullable Uri obj) {
            return true;
        }
    }

    public static void updateImageTask(String filename, Bitmap bitmap, final StorageTaskListener listener)
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses to JPEG at the maximum quality of 100; the upload below labels it
            // "image/jpg".
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] data = baos.toByteArray();

            updateFileTask(filename, "image/jpg", data, listener);
        } catch (Exception e)
        {
            // Only exceptions thrown while compressing or starting the upload land here; upload
            // failures arrive later through the task listeners.
            if (listener != null)
                listener.onError(e.getLocalizedMessage());
        }
    }

    public static void updateFileTask(String filename, String contentType, byte[] bytes, final StorageTaskListener listener)
    {
        StorageReference storage = AppData.get().getStorage();
        // filename is a child path under the storage root, so a value with slashes, such as
        // "a/b.jpg", nests folders.
        StorageReference ref = storage.child(filename);
        StorageMetadata metadata =
                new StorageMetadata.Builder().setContentType(contentType).build();
        UploadTask task = ref.putBytes(bytes, metadata);

        updateFileTask(ref, task, listener);
    }

    /**
     * Streams the content behind the Uri through the context's ContentResolver; a null contentType
     * uploads without metadata.
     */
    public static void updateFileTask(final Context context, final String contentType,  final String filename, Uri uri, final StorageTaskListener listener)
    {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);

            StorageReference storage = AppData.get().getStorage();
            StorageReference ref = storage.child(filename);

            UploadTask task = null;
            if (contentType != null) {
                StorageMetadata metadata =
                        new StorageMetadata.Builder().setContentType(contentType).build();
                task = ref.putStream(in, metadata);
            } else {
                task = ref.putStream(in);
            }

            updateFileTask(ref, task, listener);
        } catch (Exception e)
        {
            // For example, a Uri that cannot be opened throws from openInputStream, and the
            // message goes to onError without any upload starting.
            if (listener != null)
                listener.onError(e.getLocalizedMessage());
        }
    }

    public static void updateFileTask(final StorageReference storage, UploadTask task, final StorageTaskListener listener)
    {
        // Register observers to listen for when the upload is done or if it fails
        task.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                DebugLog.d("uploadImage onSuccess");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if (listener != null)
                    listener.onError(e.getLocalizedMessage());
            }
        });

        // The download URL is requested from the same reference the upload wrote to, so it always
        // points at the file just stored.
        Task<Uri> urlTask = task.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing turns a failed upload into a failed URL task, so the completion
                // listener takes its error branch instead of asking for a URL.
                if (!task.isSuccessful()) {
                    throw task.getException();
                }

                // Continue with the task to get the download URL
                return storage.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // On success the listener's onComplete gets the download Uri; a failed URL request
                // goes to onError with its localized message.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if (listener != null)
                        listener.onComplete(downloadUri);
                } else {
                    if (listener != null)
                        listener.onError(task.getException().getLocalizedMessage());
                }
            }
        });
    }
}
