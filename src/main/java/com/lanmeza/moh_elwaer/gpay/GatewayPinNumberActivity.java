/*
 * Confirms a payment to a gateway with the user's PIN. onCreate reads gateway_id, des, amount and
 * userTo from the intent extras and the user id from MainActivity.myShared under "user". The
 * button sends these with the PIN as a "pay_to_gateway" request through
 * MainActivity.publicRequest. On success done() formats the amount and opens
 * PymentConfirmationActivity; errors are shown with LoginActivity.showError. Back and the back
 * image abort outstanding requests first, while the close button returns to a fresh MainActivity.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.text.DecimalFormat;

public class GatewayPinNumberActivity extends SuperActivity {
    public  RelativeLayout base;
    private ProgressDialog progressDialog;
    private String  userTo, gateway_id ,amount,des,user_id;
    private EditText pinText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gateway_pin_number);
        hidden=(LinearLayout) findViewById(R.id.hiddin);
        // Requires intent extras; a missing key yields null, and a null amount makes
        // Double.parseDouble in done() throw a NullPointerException.
        Bundle basket=getIntent().getExtras();
        gateway_id = basket.getString("gateway_id");
        des =basket.getString("des");
        amount =basket.getString("amount");
        userTo =basket.getString("userTo");
        // Null when nothing is stored under "user"; the value is sent as is.
        user_id = MainActivity.myShared.getString("user",null);
        base = (RelativeLayout) findViewById(R.id.relativeLayoutPin);
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) GatewayPinNumberActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });

        pinText = (EditText) findViewById(R.id.pingetwayValueEdit);

    }

    /**
     * The PIN is sent without any local format check.
     */
    public void pinGatewayButtonClicked(View view) {
        showCustomDialog();
        try {
            APIHealper apiHealper =new APIHealper();
            // Order: request name, action name, gateway id, user id, trimmed PIN, amount,
            // description, as getPayToGatewayParameters receives them.
            String[] data = { "PayRequest","pay_to_gateway" ,gateway_id,user_id,pinText.getText().toString().trim() ,amount,des};
            MainActivity.publicRequest.restfulAPIAsyncRequest(apiHealper.getPayToGatewayParameters(data), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json result) throws Exception {
                    runOnUiThread(()->{


                        String error= LoginActivity.GetError(result.toString());
                        progressDialog.dismiss();
                        // Any value from GetError other than the "null" marker keeps the user on
                        // this screen with an error dialog; the "null" case calls done().
                        if(error != "null" ){
                            LoginActivity.showError(GatewayPinNumberActivity.this,error);}

                        else{done();
                        }
                    });
                }


                @Override
                public void onFailure(String error) {
                    progressDialog.dismiss();
                    runOnUiThread(() ->LoginActivity.showError(GatewayPinNumberActivity.this,error));
                }
            });
        }
        catch (Exception e){}
    }

    public void showCustomDialog() {

        progressDialog=new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }

    /**
     * finishAffinity closes this activity and those below it in the task with the same affinity,
     * so back from the new MainActivity does not reach this screen.
     */
    public void pinClosebuttonClicked(View view) {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }
    /**
     * Goes through onBackPressed, which aborts requests again before the default back handling.
     */
    public void pingatewayimageclicked(View view) {
        MainActivity.requestManager.abortAllRequests();
        onBackPressed();
    }



    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();

    }

    public void done(){
        Bundle basket = new Bundle();

        // amount must parse as a double, otherwise this throws. "0.000" always gives three
        // decimals: 12.5 becomes "12.500" and 0.5 becomes "0.500". The
        // separator follows the default locale.
        double val = Double.parseDouble(amount);
        DecimalFormat dec= new DecimalFormat("0.000");
        String amountval= dec.format(val);

        basket.putString("user_id", userTo);
        // Sends the recipient under "user_id" and the formatted amount joined with the money
        // label, e.g. "12.500", a space, then that string.
        basket.putString("amount", amountval+" "+getString(R.string.money));

        Intent intent = new Intent(this, PymentConfirmationActivity.class);
        intent.putExtras(basket);
        startActivity(intent);
        // finishAffinity clears this screen and the ones beneath it, so the confirmation screen
        // has nothing to return to in this task.
        finishAffinity();

    }

}
