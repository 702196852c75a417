/*
 * Fetches and shows the user's info (user name, gateway ID, USSD gateway ID and USSD verification
 * code) and lets each value be copied or viewed as a QR code. onCreate checks connectivity, then
 * sends a "user_public_info" request for the value stored under "user" through
 * MainActivity.publicRequest. The success callback fills four TextViews and keeps the response's
 * data object in qrInfo. viewQrClicked hands qrInfo to QRGetwayViewActivity. Each copy handler
 * puts one TextView's text on the clipboard and shows a confirmation dialog sized by doKeepDialog.
 * Both exits abort pending requests through MainActivity.requestManager.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoActivity extends SuperActivity {
    TextView username;
    TextView ussdid;
    TextView ussdcode;
    TextView gatewayId;
    private ProgressBar progressBar;
    /**
     * Stays null until a successful response arrives; viewQrClicked relies on that to refuse
     * opening the QR screen.
     */
    JSONObject qrInfo =null ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_info);
        hidden =(LinearLayout) findViewById(R.id.hiddin);



        username= (TextView) findViewById(R.id.UserName);
        ussdid= (TextView) findViewById(R.id.ussdgatewayid);
        ussdcode= (TextView) findViewById(R.id.ussdcode);
        gatewayId= (TextView) findViewById(R.id.gatewayId);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Offline, no request is sent, so the fields keep their layout text and qrInfo stays null.
        if(!MainActivity.isConnectedToInternet(getApplicationContext())){
            LoginActivity.showError(this , getString(R.string.check_internet));
        }else{
            try {
                progressBar.setVisibility(View.VISIBLE);
                APIHealper healper = new APIHealper();
                String[] parameters = {"Accounts", "user_public_info",  MainActivity.myShared.getString("user",""), "0"};
                Dictionary<String, Object> infoParameters = healper.getInfoParameters(parameters);
                MainActivity.publicRequest.restfulAPIAsyncRequest(infoParameters , new IResponseHandler<Json>() {
                    @Override
                    public void onSuccess(Json object) throws Exception {
                        // Callbacks may arrive off the main thread, and views can only be changed
                        // on it, so both callbacks hop there first.
                        runOnUiThread(() -> {
                            // The progress bar is hidden on every outcome: a returned error,
                            // success, or the failure callback.
                            String error = LoginActivity.GetError(object.toString());
                            if(error != "null"){
                                progressBar.setVisibility(View.GONE);
                                LoginActivity.showError(MyInfoActivity.this , error);
                            }else {
                                progressBar.setVisibility(View.GONE);
                                // qrInfo is set before the fields are read, so it stays usable for
                                // the QR screen even if one field is missing below.
                                qrInfo = new JSONObject(object.getJson("data"));
                                JSONObject json = new JSONObject(object.getJson("data"));
                                try {
                                    // Fields are set in order, and a missing key stops the
                                    // sequence at that point. For example, if gateway_id is
                                    // absent, the user name is already shown, the other three keep
                                    // their layout text, and the exception text appears as a
                                    // toast.
                                    username.setText(json.getString("user_name"));
                                    gatewayId.setText(json.getString("gateway_id"));
                                    ussdid.setText(json.getString("ussd_gateway_id"));
                                    ussdcode.setText(json.getString("ussd_verification_code"));
                                }catch (JSONException e1){
                                    Toast.makeText(getApplicationContext(), e1.toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                    @Override
                    public void onFailure(String error) {
                        runOnUiThread(() -> {
                            progressBar.setVisibility(View.GONE);
                            LoginActivity.showError(MyInfoActivity.this , error);
                        });
                    }
                });
            }catch (Exception  e1){
            }
        }
    }

    /**
     * Calls finish directly instead of onBackPressed, so it aborts requests itself before closing.
     */
    public void backClicked(View view) {
        MainActivity.requestManager.abortAllRequests();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Pending requests are aborted before the default back handling closes the screen.
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }


    public void copyUserName(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever the TextView currently shows, which is the layout's own text if the
        // request has not filled it yet.
        ClipData clip = ClipData.newPlainText("label", username.getText().toString());
        clipboard.setPrimaryClip(clip);
        // The dialog is not cancelable, so it closes only through its OK button, which just
        // dismisses it.
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(R.string.username_copied)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
        // getButton only returns the button once the dialog has been shown, so the recoloring has
        // to follow show().
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        doKeepDialog(alert);
    }
    public void copyGateWayId(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Same flow as copyUserName, copying the gateway ID with its own message.
        ClipData clip = ClipData.newPlainText("label", gatewayId.getText().toString());
        clipboard.setPrimaryClip(clip);
        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.copy_gate_way))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        doKeepDialog(alert);
    }

    public void viewQrClicked(View view) {

        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
            LoginActivity.showError(this, getString(R.string.check_internet));
        }else{
            // Null here means the info request never succeeded, for example because the screen
            // opened offline. The same check_internet message is shown as for no connection.
            if (qrInfo != null){
                Intent myIntet = new Intent(this,QRGetwayViewActivity.class);
                Bundle data = new Bundle();
                // QRGetwayViewActivity receives the whole data object as a JSON string under
                // "data".
                data.putString("data",qrInfo.toString());
                myIntet.putExtras(data);
                startActivity(myIntet);
            }else {
                LoginActivity.showError(this,getString(R.string.check_internet));

            }
        }
    }

    private void doKeepDialog(Dialog dialog ){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Starts from the dialog's current window attributes, so only width and height change to
        // WRAP_CONTENT and everything else is kept.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    public void copyussdGateWayId(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Same flow again for the USSD gateway ID; copycode below does the same for the USSD
        // verification code.
        ClipData clip = ClipData.newPlainText("label", ussdid.getText().toString());
        clipboard.setPrimaryClip(clip);


        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(R.string.ussd_copied)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        doKeepDialog(alert);
    }

    public void copycode(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", ussdcode.getText().toString());
        clipboard.setPrimaryClip(clip);


        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(R.string.ussd_code_copied)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                .show();
        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Color.BLACK);
        doKeepDialog(alert);
    }
}
