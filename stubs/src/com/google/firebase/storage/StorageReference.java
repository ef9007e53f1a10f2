// Stand-in for Firebase Storage (not the real SDK): a path under FirebaseStorage's folder; uploads
// write the bytes there and the download address is the file's file:// Uri.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final FirebaseStorage storage;
    // "" for the root, else "/folder/name".
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder p = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) {
                p.append('/').append(segment);
            }
        }
        return new StorageReference(storage, p.toString());
    }

    private File file() {
        return new File(storage.dir, path);
    }

    // The copy runs posted on the main looper, after the caller has its task to listen on.
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> completion = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            File file = file();
            try {
                file.getParentFile().mkdirs();
                Files.copy(new File(uri.getPath()).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                completion.setResult(new UploadTask.TaskSnapshot());
            } catch (IOException e) {
                completion.setException(new StorageException(StorageException.ERROR_UNKNOWN,
                        "An unknown error occurred, please check the HTTP result code and inner exception for server response.", e));
            }
        });
        return new UploadTask(completion.getTask());
    }

    /** The stored file's file:// Uri; fails when nothing was uploaded here. */
    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        File file = file();
        if (file.isFile()) {
            source.setResult(Uri.fromFile(file));
        } else {
            source.setException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                    "Object does not exist at location.", null));
        }
        return source.getTask();
    }
}
