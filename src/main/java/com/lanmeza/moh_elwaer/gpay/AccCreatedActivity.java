/*
 * Final registration screen. It fills a label from the "name" extra. Its button and Back both set
 * LoginActivity's static flag, start the login screen and finish every activity below this one in
 * the task.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Last step of registration: tells the new user, by the name CreateAccDataActivity passes as
 * "name", that the account is created, and leads back to the login form.
 */
public class AccCreatedActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must come before setContentView, otherwise Android throws.
        setContentView(R.layout.activity_acc_created);
        // Fills the hidden field inherited from SuperActivity with this layout's hiddin view.
        hidden = (LinearLayout) findViewById(R.id.hiddin);

        TextView name = (TextView) findViewById(R.id.accCreatedName);
        // CreateAccDataActivity always passes "name"; without extras the name is left empty.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString gives null when "name" is absent, and setText(null) shows an empty label.
            name.setText(extras.getString("name"));
        }
    }

    public void accCreatedLoginClicked(View view) {
        openLogin();
    }

    /**
     * Back leads to the login form too, the same as the button.
     */
    @Override
    public void onBackPressed() {
        openLogin();
    }

    /**
     * Opens the full login form (flag true) so the new user can sign in. finishAffinity also
     * closes the login screen the registration started from, so only the new one is left.
     */
    private void openLogin() {
        // The flag is static, so it stays true after this screen is gone.
        LoginActivity.flag = true;
        startActivity(new Intent(this, LoginActivity.class));
        finishAffinity();
    }
}
