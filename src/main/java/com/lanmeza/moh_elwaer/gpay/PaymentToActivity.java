/*
 * Shows a payment request's requester, requester ID, amount and description, then passes them to
 * PinNumberActivity. The "flag" extra picks the source of the data. With "1", the extras hold
 * scanned JSON: request_id and requester_username are read from it, getRequestInfo fetches the
 * details, and ViewInfo fills the views. Any other flag takes ready values straight from the
 * extras. GetError reads the error message from a server response, and leaving the screen aborts
 * requests through MainActivity.requestManager.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentToActivity extends SuperActivity {
    private TextView userText;
    private TextView userIDText;
    private TextView amountText;
    private TextView desText;
    private String account_id;
    private String request_id;
    private String requester_username;
    private String flag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment_to);
        hidden =(LinearLayout) findViewById(R.id.hiddin);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT", getString(R.string.font_type));
        amountText=(TextView)findViewById(R.id.paymentValueText);
        userText=(TextView)findViewById(R.id.paymentUserText);
        userIDText=(TextView)findViewById(R.id.paymentUserIdText);
        desText=(TextView)findViewById(R.id.paymentDesvalueText);
        Bundle objGetBundle = this.getIntent().getExtras();
        // The intent must carry extras with a "flag" string; without one, flag is null and the
        // equals call throws.
        flag = objGetBundle.getString("flag");
        if(flag.equals("1")) {
            try {
                JSONObject jsonObject = new JSONObject(objGetBundle.getString("js"));
                request_id = jsonObject.getString("request_id");
                jsonObject = new JSONObject(objGetBundle.getString("js"));
                requester_username = jsonObject.getString("requester_username");
            } catch (JSONException e) {
                e.printStackTrace();
                // A scan without both keys shows the invalid-code error and leaves the views at
                // their layout text.
                LoginActivity.showError(this, getString(R.string.QRRong));
                return;
            }
            // Runs only when both ids were read.
            getRequestInfo();
        }else{
            request_id = objGetBundle.getString("request_id");
            // In this branch, requester_username and account_id both come from the "account_id"
            // extra.
            requester_username = objGetBundle.getString("account_id");
            account_id = objGetBundle.getString("account_id");
            userText.setText(objGetBundle.getString("user_name"));
            userIDText.setText(objGetBundle.getString("user_id"));
            String amount = objGetBundle.getString("amount");
            // "0.000" gives three decimals and a leading zero, e.g. 12.5 → "12.500" and 0.5 →
            // "0.500"; amount must parse as a double.
            DecimalFormat myFormatter = new DecimalFormat("0.000");
            amount = myFormatter.format(Double.parseDouble(amount));
            amountText.setText(amount + " " +getString(R.string.money));
            desText.setText(objGetBundle.getString("des"));
        }
    }


    /**
     * Sets account_id before request_id, so JSON with account_id but no request_id still updates
     * account_id before the swallowed failure.
     */
    public void setInfo(String txt)
    {
        try {
            JSONObject json = new JSONObject(txt);
            account_id = json.getString("account_id");
            request_id = json.getString("request_id");
        }catch (Exception e)
        {


        }
    }
    public void ViewInfo(String txt)
    {
        try
        {
            JSONObject json = new JSONObject(txt);
            // Expected shape is data, then DATASET, then a rows array; only the first row is
            // shown.
            json = json.getJSONObject("data");
            json = json.getJSONObject("DATASET");
            JSONArray jArray = json.getJSONArray("rows");
            json = jArray.getJSONObject(0);
            // Views are set in order, so a missing key or an amount that does not parse stops
            // partway, leaving earlier views filled and later ones at their layout text.
            userText.setText(json.getString("requester_name"));
            userIDText.setText(json.getString("requester_username"));
            String amount = json.getString("amount");
            DecimalFormat myFormatter = new DecimalFormat("0.000");
            amount = myFormatter.format(Double.parseDouble(amount));
            amountText.setText(amount  + " " +getString(R.string.money));
            desText.setText(json.getString("description"));
        }catch (Exception e)
        {
        }
    }
    public void closePaymentbuttonClicked(View view) {
        MainActivity.requestManager.abortAllRequests();
        // onBackPressed aborts requests again, so the abort runs twice on this path.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }

    public void  paymentBtnClicked(View view) {
        Bundle bundle = new Bundle();
        bundle.putString("request_id", request_id);
        // PinNumberActivity receives display strings: user_id is the requester's name from
        // userText, and amount is the formatted text with the currency, such as "12.500 " followed
        // by R.string.money.
        bundle.putString("requester_username", requester_username);
        bundle.putString("user_id", userText.getText().toString());
        bundle.putString("amount", amountText.getText().toString());
        Intent intent = new Intent(PaymentToActivity.this, PinNumberActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    public void getRequestInfo(){
        try {
            APIHealper healper = new APIHealper();
            String[] parameters = {"PayRequest", "get_request_info", "0", request_id , requester_username};
            Dictionary<String, Object> requestInfoParameters = healper.getRequestInfoParameters(parameters);
            MainActivity.publicRequest.restfulAPIAsyncRequest(requestInfoParameters , new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json object) throws Exception {
                    runOnUiThread(() -> {
                        String error = GetError(object.toString());
                        // Only a response in which GetError finds no error string is shown; a
                        // response carrying an error leaves the views unchanged and shows nothing.
                        if(error == "null"){
                            ViewInfo(object.toString());
                        }
                    });
                }
                @Override
                public void onFailure(String error) {
                    runOnUiThread(() -> {
                        // A failed request shows its message in a non-cancelable dialog whose OK
                        // button also finishes the activity.
                        AlertDialog alert =  new AlertDialog.Builder(PaymentToActivity.this,  android.R.style.Theme_Material_Light_Dialog_Alert)
                                .setTitle(getString(R.string.error))
                                .setMessage(error)
                                .setCancelable(false)
                                .setNegativeButton(getString(R.string.okButton),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                })
                                .show();
                        // Recolored after show(), since the button only exists once the dialog has
                        // been shown.
                        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                                .setTextColor(Color.BLACK);
                    });
                }
            });
        }catch (Exception e1){

        }

    }

    /**
     * Checks, in order, the top-level "error", then data's "error", then data's "ERROR", and
     * returns the first one found. "null" comes back when none exists, when the text is not JSON,
     * or when there is no data object. Example: {"data":{"ERROR":"x"}} returns "x".
     */
    public static String GetError(String txt)
    {
        String error="null";
        try
        {
            JSONObject json = new JSONObject(txt);
            try
            {
                error = json.getString("error");
            }catch (Exception e1)
            {

                json = json.getJSONObject("data");
                try
                {
                    error = json.getString("error");
                }catch (Exception e2)
                {

                    try
                    {
                        error = json.getString("ERROR");
                    }catch (Exception e3)
                    {

                    }
                }
            }
        }catch (Exception e)
        {

        }
        return error;
    }
}
