/*
 * Lets the signed-in driver edit their name, vehicle brand and plate, and change their profile
 * photo. On create, the three inputs are filled once from the driver record read by the auth id.
 * Tapping the photo opens a content picker, and the picked image is turned into mImageFile and
 * previewed. The update button copies the inputs into the nombre, mar and pla fields and, if all
 * of them and an image are present, shows a progress dialog. It then runs a chain: upload the
 * image, look up its download URL, then write a Conductor built from that URL and the copied
 * values, each step starting only after the one before succeeds.
 */
package com.draritia.conductor2022.activitys;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.UploadTask;
import com.draritia.conductor2022.R;
import com.draritia.conductor2022.models.Conductor;
import com.draritia.conductor2022.providers.AuthProvider;
import com.draritia.conductor2022.providers.ConductorProvider;
import com.draritia.conductor2022.providers.ImageProvider;
import com.draritia.conductor2022.utils.FileUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;

public class UpdateProfileDriverActivity extends AppCompatActivity {

    /**
     * Request code for the picker; onActivityResult acts only on results that carry this code and
     * RESULT_OK.
     */
    private final int GALLERY_REQUEST = 1;

    private CircleImageView imgBack;
    private ImageView imgPerfil;
    private TextInputEditText mNombretxt, mMarcatxt, mPlacatxt;
    private Button bntEditperfil;
    private ConductorProvider mCondProvider;
    private AuthProvider mAuth;

    private ImageProvider mImageProvider;
    private ProgressDialog mProgressDialog;
    /**
     * Stays null until a picture is picked, and updateProfile will not save while it is null, so
     * each save needs a picture chosen on this screen even when only the text changed.
     */
    private File mImageFile;
    /**
     * Written by updateProfile and read later inside the asynchronous success callback in
     * saveImage, so the saved record holds the text as it was when the button was pressed, not any
     * later edits.
     */
    private String nombre, mar, pla,urlImage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_profile_driver);

        imgPerfil = findViewById(R.id.imgv_imgcondperfil);
        mNombretxt = findViewById(R.id.edit_nomcondtxt);
        mMarcatxt = findViewById(R.id.edit_marcatxt);
        mPlacatxt = findViewById(R.id.edit_placatxt);
        bntEditperfil = findViewById(R.id.btn_updatecondperfil);
        imgBack = findViewById(R.id.imgbackbtneditcond);

        mCondProvider = new ConductorProvider();
        mImageProvider = new ImageProvider("driver_image");
        mAuth = new AuthProvider();
        mProgressDialog = new ProgressDialog(this);

        // Single read when the screen opens; changes made to the record afterwards are not shown
        // in the inputs.
        getcondinfo();

        bntEditperfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateProfile();
            }
        });

        imgPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                opengallery();
            }
        });

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * ACTION_GET_CONTENT with an image MIME filter lets the user pick from any content provider;
     * the choice comes back through onActivityResult under GALLERY_REQUEST.
     */
    private void opengallery() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(i, GALLERY_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick fails this check and leaves both mImageFile and the preview as they
        // were.
        if(requestCode==GALLERY_REQUEST && resultCode == RESULT_OK) {
            try{
                // FileUtil.from turns the returned content Uri into a File, so BitmapFactory can
                // decode it by path and ImageProvider can upload it.
                mImageFile = FileUtil.from(this, data.getData());
                imgPerfil.setImageBitmap(BitmapFactory.decodeFile(mImageFile.getAbsolutePath()));
            }catch(Exception e){
                // Failures are only logged. If FileUtil.from throws, mImageFile keeps its earlier
                // value; if only decoding throws, the new file is kept without a preview.
                Log.d("Error", e.getMessage());
            }
        }
    }

    /**
     * Copies the nombre, marca and placa children of the driver record into the inputs; when no
     * record exists, the inputs stay empty.
     */
    private void getcondinfo(){
        mCondProvider.getDriver(mAuth.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if(snapshot.exists()){

                    String nombre = snapshot.child("nombre").getValue().toString();
                    String marca = snapshot.child("marca").getValue().toString();
                    String placa = snapshot.child("placa").getValue().toString();

                    mNombretxt.setText(nombre);
                    mMarcatxt.setText(marca);
                    mPlacatxt.setText(placa);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    private void updateProfile() {
        nombre = mNombretxt.getText().toString();
        mar = mMarcatxt.getText().toString();
        pla = mPlacatxt.getText().toString();

        // Plain equals("") checks, so a field of only spaces passes. Example: nombre "Ana", mar
        // "", pla "ABC" fails here and shows the toast, even though only the brand is missing.
        if (!nombre.equals("") && mImageFile != null && !mar.equals("") && !pla.equals("")) {
            mProgressDialog.setMessage("Por favor espere...");
            // Stops an outside tap from closing the dialog during the upload. The dialog is
            // dismissed when the upload, the address or the profile write fails, or when the write
            // succeeds.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            saveImage();
        }
        else {
            Toast.makeText(this, "Falta el nombre o la imagen", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Every failure branch dismisses the dialog and shows a toast; the upload and URL lookup
     * failures show the same message, so the text does not tell them apart.
     */
    private void saveImage() {
        mImageProvider.saveImage(UpdateProfileDriverActivity.this, mImageFile, mAuth.getId()).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()) {
                    // Runs only after the upload task reports success, and asks the reference
                    // returned by getStorage() for its download URL.
                    mImageProvider.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            String url = uri.toString();

                            // A fresh Conductor carrying the new URL, the values captured in
                            // updateProfile, and the auth id of the signed-in driver.
                            Conductor conductor = new Conductor();
                            conductor.setImage(url);
                            conductor.setNombre(nombre);
                            conductor.setId(mAuth.getId());
                            conductor.setMarca(mar);
                            conductor.setPlaca(pla);
                            mCondProvider.update(conductor).addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void unused) {
                                    // On success the dialog is closed but the activity stays open;
                                    // the user leaves through the back image.
                                    Toast.makeText(UpdateProfileDriverActivity.this, "Se actualizo correctamente", Toast.LENGTH_SHORT).show();
                                    mProgressDialog.dismiss();
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(UpdateProfileDriverActivity.this, "Se presento un error al guardar", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            mProgressDialog.dismiss();
                            Toast.makeText(UpdateProfileDriverActivity.this, "Se presento un error al subir", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    mProgressDialog.dismiss();
                    Toast.makeText(UpdateProfileDriverActivity.this, "Se presento un error al subir", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
