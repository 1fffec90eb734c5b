package com.valsalix.appuninstaller.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * The checkbox inside a list row. It takes no taps or focus of its own, so the row gets them, and
 * shows the row's checked state: a multiple-choice ListView marks a checked row activated, which
 * reaches this view through its parent.
 */
public class InsertCheckBox extends AppCompatCheckBox {
    public InsertCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        setChecked(activated);
    }
}
