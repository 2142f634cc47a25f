package com.google.android.material.button;

import android.content.Context;
import android.widget.Button;

/** Stand-in for Material's button, named only as a type: a plain Button. */
public class MaterialButton extends Button {
    public MaterialButton(Context context) {
        super(context);
    }
}
