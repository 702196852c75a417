/*
 * Displays the "acc_id" extra in full. When the id splits on "-" into two or more parts, its
 * second-to-last part is also shown as the short form.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the id of the account MyAdapter.openProfileInfo passes as "acc_id", with its short form:
 * the second-to-last "-" part, as MyClassList shows it in the account list.
 */
public class AccountInfoActivity extends SuperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_account_info);
        hidden = (LinearLayout) findViewById(R.id.hiddin);

        TextView accId = (TextView) findViewById(R.id.accInfoIdText);
        TextView accIdShort = (TextView) findViewById(R.id.accInfoShortIdText);

        Bundle extras = getIntent().getExtras();
        // No extras gives a null id, which setText shows as an empty line.
        String acc_id = extras == null ? null : extras.getString("acc_id");
        accId.setText(acc_id);
        // An id without two "-" parts has no short form, and that line stays empty.
        if (acc_id != null) {
            String[] parts = acc_id.split("-");
            if (parts.length >= 2) {
                // Example: "x-42-y" splits into {"x", "42", "y"} and shows "42"; String.split
                // drops trailing empty parts, so "x-42-" gives {"x", "42"} and shows "x".
                accIdShort.setText(parts[parts.length - 2]);
            }
        }
    }

    public void accInfoBackClicked(View view) {
        finish();
    }
}
