// Stand-in for Firebase Storage: a path in the bucket, i.e. a file under FirebaseStorage.folder().
// Uploads write the file and complete later on the main thread.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder sb = new StringBuilder(path);
        for (String s : pathString.split("/")) if (!s.isEmpty()) sb.append(sb.length() == 0 ? "" : "/").append(s);
        return new StorageReference(sb.toString());
    }

    private File file() {
        return new File(FirebaseStorage.folder(), path);
    }

    /**
     * Metadata is ignored here, whereas the SDK stores its content type with the object.
     */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        return upload(bytes, null);
    }

    public UploadTask putStream(InputStream stream) {
        return putStream(stream, null);
    }

    /**
     * Reads the whole stream on the calling thread before the task exists, whereas the SDK reads
     * it while uploading.
     */
    public UploadTask putStream(InputStream stream, StorageMetadata metadata) {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return upload(out.toByteArray(), null);
        } catch (IOException e) {
            return upload(null, e);
        }
    }

    private UploadTask upload(byte[] bytes, Exception readError) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (readError != null) {
                source.setException(readError);
                return;
            }
            File file = file();
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                source.setResult(new UploadTask.TaskSnapshot());
            } catch (IOException e) {
                source.setException(e);
            }
        });
        return new UploadTask(source.getTask());
    }

    /** file:// URI of the stored file; fails if nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            File file = file();
            // A missing file fails with a plain FirebaseException, whereas the SDK gives a
            // StorageException.
            if (file.isFile()) source.setResult(Uri.fromFile(file));
            else source.setException(new FirebaseException("Object does not exist at location: " + path));
        });
        return source.getTask();
    }
}
