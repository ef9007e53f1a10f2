/*
 * Uploads images to Firebase Storage under a folder fixed at construction. mStorage starts at the
 * folder and saveImage moves it to the uploaded file, so getStorage names that file only after
 * saveImage has run. Each instance tracks just its latest upload.
 */
package com.draritia.conductor2022.providers;

import android.content.Context;
import android.net.Uri;

import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;

public class ImageProvider {
    private StorageReference mFolder;
    private StorageReference mStorage;

    public ImageProvider(String ref) {
        mFolder = FirebaseStorage.getInstance().getReference().child(ref);
        mStorage = mFolder;
    }

    /**
     * Uploads the file as <folder>/<id>.jpg. getStorage() then points at that file, so the caller
     * can ask for its download address once the upload is done.
     */
    public UploadTask saveImage(Context context, File image, String idUser) {
        mStorage = mFolder.child(idUser + ".jpg");
        return mStorage.putFile(Uri.fromFile(image));
    }

    public StorageReference getStorage() {
        return mStorage;
    }
}
