/*
 * Displays one message: onCreate reads the "mensaje" string extra and puts it in the single text
 * view, with no further processing or network access.
 */
package com.draritia.conductor2022.activitys;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.draritia.conductor2022.R;

/**
 * Shows the text of a "Mensaje desde central" push, passed in the "mensaje" extra by FCMService.
 */
public class MensajeActivity extends AppCompatActivity {

    private TextView mTvMensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje);

        mTvMensaje = findViewById(R.id.tv_mensaje);
        mTvMensaje.setText(getIntent().getStringExtra("mensaje"));
    }
}
