/*
 * Takes an amount and a description for a payment to a gateway and hands them to
 * GatewayPinNumberActivity. onCreate reads gateway_id from the launching intent, which
 * HomeActivity.checkCode fills from a scanned code. It also limits what can be typed into the
 * amount field. setgetwayid and setName can replace gateway_id or set name from JSON text, and
 * addReqGatewayButtonClicked forwards whatever those fields hold at that moment.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeza.moh_elwaer.gpay.utils.DecimalDigitsInputFilter;

import org.json.JSONObject;

public class GetwayActivity extends SuperActivity {

    private ProgressDialog progressDialog;

    private String gateway_id = null;
    private String name = null;

    private EditText amountText;
    private EditText desText;
    private TextView nametext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_getway);

        final Bundle extras = getIntent().getExtras();
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        // HomeActivity.checkCode puts this key in the extras when a scanned code contains
        // "gateway_id".
        gateway_id = extras.getString("gateway_id");

        amountText = (EditText) findViewById(R.id.AmountGateWayEdit);
        desText = (EditText) findViewById(R.id.DesGatewayEdit);
        // The filter governs what can be typed. The send handler only checks that the text is not
        // empty.
        amountText.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 3)});

        nametext = (TextView) findViewById(R.id.namegetway1);

    }

    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        // The window size is set after show(), so it applies to the window that is already
        // displayed.
        progressDialog.getWindow().setLayout(150, 250);
    }

    public void closeGetwaybuttonClicked(View view) {
        onBackPressed();
    }

    public void setgetwayid(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // If the text is not JSON or lacks the key, the exception is ignored and gateway_id
            // keeps its previous value.
            gateway_id = json.getString("gateway_id");
        } catch (Exception ignored) {

        }
    }

    public void setName(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // name starts out null and stays null until this parse succeeds. The label is updated
            // only on success.
            name = json.getString("user_name");
            nametext.setText(name);
        } catch (Exception ignored) {

        }
    }

    public void addReqGatewayButtonClicked(View view) {
        // Only emptiness is rejected here. Any text the filter let through is passed on as it is.
        if (amountText.getText().toString().isEmpty()) {
            LoginActivity.showError(this, getString(R.string.enter_amount_message));
            return;
        }

        final Bundle bundle = new Bundle();
        bundle.putString("gateway_id", gateway_id);
        bundle.putString("des", desText.getText().toString());
        bundle.putString("amount", amountText.getText().toString());
        // userTo is null when setName never succeeded.
        bundle.putString("userTo", name);
        Intent intent = new Intent(this, GatewayPinNumberActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
