/*
 * Shows one notification's amount, time, id and type, all read from the launching intent's extras,
 * and closes when the close button is tapped.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

public class ShowNotificationActivity extends SuperActivity {

    TextView title, amount, time, tID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_notification);
        hidden= (LinearLayout) findViewById(R.id.hiddin);
        title       = (TextView) findViewById(R.id.title);
        amount      = (TextView) findViewById(R.id.amount);
        time        = (TextView) findViewById(R.id.time);
        tID         = (TextView) findViewById(R.id.tID);

        Bundle extras = getIntent().getExtras();

        // The extras and an "amount" string must be present, and the amount must parse as a
        // double. For example, "5" shows as "5.000" followed by the currency string.
        amount.setText(new DecimalFormat("0.000").format(Double.parseDouble(extras.getString("amount"))) + " " + getString(R.string.money) );
        time.setText(extras.getString("time"));
        tID.setText(extras.getString("tid"));
        title.setText(extras.getString("type"));
    }

    public void closeClicked(View v) {
        finish();
    }
}
