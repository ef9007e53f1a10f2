package com.draritia.conductor2022.providers;

import android.content.Context;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class ImageProvider {
    private StorageReference mFolder;
    private StorageReference mStorage;

    public ImageProvider(String ref) {
        mFolder = FirebaseStorage.getInstance().getReference().child(ref);
        mStorage = mFolder;
    }

    /**
     * Uploads the file's bytes as <folder>/<id>.jpg. getStorage() then points at that file, so the
     * caller can ask for its download address once the upload is done.
     */
    public UploadTask saveImage(Context context, File image, String idUser) {
        mStorage = mFolder.child(idUser + ".jpg");
        return mStorage.putBytes(readBytes(image));
    }

    public StorageReference getStorage() {
        return mStorage;
    }

    private byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
