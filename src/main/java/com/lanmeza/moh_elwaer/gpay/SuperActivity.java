/*
 * Base activity whose hidden field each subclass fills from its layout's hiddin view.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class SuperActivity extends AppCompatActivity {
    public LinearLayout hidden = null;
}
