/*
 * Displays the title, field and message strings passed as intent extras, and stays open until the
 * close button is pressed, because back presses are ignored.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessagesActivity extends SuperActivity {

    TextView title, field, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messages);

        title = findViewById(R.id.title);
        field = findViewById(R.id.field);
        message = findViewById(R.id.message);

        hidden = (LinearLayout) findViewById(R.id.hiddin);

        // Expects the extras bundle to be present; a missing key makes its view show empty text.
        Bundle bundle = getIntent().getExtras();
        String titleStr = bundle.getString("title");
        String fieldStr = bundle.getString("field");
        String messageStr = bundle.getString("message");

        title.setText(titleStr);
        field.setText(fieldStr);
        message.setText(messageStr);

    }

    public void closeClicked(View view) {
        finish();
    }

    /**
     * The empty override makes back do nothing, so closeClicked is the only way out.
     */
    @Override
    public void onBackPressed() {
    }
}
