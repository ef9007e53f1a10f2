/*
 * Installs the layout's toolbar view as the activity's app bar, then sets its title and shows or
 * hides the up arrow; ver must not be null, because it is unboxed to a primitive.
 */
package com.draritia.conductor2022.includes;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draritia.conductor2022.R;

public class ToolBar {

 public static void Mostrar(AppCompatActivity activity, String titulo, Boolean ver) {
 activity.setSupportActionBar((Toolbar) activity.findViewById(R.id.toolbar));
 activity.getSupportActionBar().setTitle(titulo);
 activity.getSupportActionBar().setDisplayHomeAsUpEnabled(ver);
 }
}
