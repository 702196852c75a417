/*
 * Displays the activity_payment_to_info layout and stores its hiddin view in the inherited hidden
 * field, the same setup the other SuperActivity screens do in onCreate.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

public class Payment_to_info_Activity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_to_info);
        hidden =(LinearLayout) findViewById(R.id.hiddin);

    }

    public void ClosePaymentInfoClicked(View view) {
    }
}
