/*
 * Adds nothing to EditText; its one constructor is the (Context, AttributeSet) form that layout
 * inflation calls.
 */
package com.yk.cordova.plugin.qrcode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The code entry field of yktiaoma_layout.
 */
public class MyEditText extends EditText {

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
