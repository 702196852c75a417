/*
 * Shows the recipient and amount of a completed payment, read from the "user_id" and "amount"
 * extras, and sends the user back to a fresh MainActivity on close or back, clearing the rest of
 * the task with finishAffinity.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PymentConfirmationActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pyment_confirmation);
        hidden =(LinearLayout) findViewById(R.id.hiddin);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT",getString(R.string.font_type));
        TextView userToText=(TextView) findViewById(R.id.confimUsernameText);
        TextView amountText=(TextView) findViewById(R.id.confimAmountText);
        Bundle extras = getIntent().getExtras();
        userToText.setText( extras.getString("user_id"));
        amountText.setText( extras.getString("amount"));
    }




    public void confirmCloseclick(View view){
        startActivity(new Intent(PymentConfirmationActivity.this,
                MainActivity.class));
        finishAffinity();
    }


    @Override
    public void onBackPressed() {
        // The default back handling runs first, then MainActivity is started and finishAffinity
        // clears the task, so back does not land on an earlier payment screen.
        super.onBackPressed();
        startActivity(new Intent(PymentConfirmationActivity.this,
                MainActivity.class));
        finishAffinity();
    }
}
