/*
 * Handles a payment request passed as a JSON string in the "result" extra. UssdBtnClick asks for
 * CALL_PHONE when it is missing and dials a USSD code on SIM slot 0. TryBtnClick parses the
 * request for its ids, checks for a connected network, and then setResult sends a
 * "get_request_info" call through MainActivity.publicRequest while a spinner shows. The callbacks
 * switch to the UI thread, dismiss the spinner, and either show the error found by
 * LoginActivity.GetError or open PaymentToActivity with the original request string. infoClicked
 * opens QRGetwayViewActivity with the stored user data.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import org.json.JSONObject;

public class UssdActivity extends SuperActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT",
                getString(R.string.font_type));
        setContentView(R.layout.activity_ussd);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        // Requires an extras bundle; a missing "result" leaves result null, which isRequest rejects.
        Bundle extras = getIntent().getExtras();
        result = extras.getString("result");
    }

    public void UssdBtnClick(View view) {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // requestPermissions returns at once and the answer arrives later, so the call below
            // still runs on this click; without the permission it throws SecurityException, which
            // is caught and shown as a toast.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 200);
        }

        Intent intent = new Intent(Intent.ACTION_CALL);
        // '#' is percent-encoded because in a tel: URI it would otherwise start a fragment and the
        // code would be cut off after "*121".
        String ussd = "*121" + Uri.encode("#");
        intent.setData(Uri.parse("tel:" + ussd));
        // This extra asks the dialer to place the call on the first SIM slot.
        intent.putExtra("com.android.phone.extra.slot", 0);
        try {
            startActivity(intent);
        } catch (SecurityException e) {
            Toast.makeText(this, "" + e, Toast.LENGTH_SHORT).show();
        }
    }

    public void TryBtnClick(View view) {
        // isRequest also stores account_id and request_id, which setResult sends, so it has to
        // succeed first.
        if(isRequest(result)) {
            if (isConnectedToInternet()) {
                setResult(result);
            } else {
                Toast.makeText(UssdActivity.this, R.string.conError, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public boolean isConnectedToInternet() {
        // Returns true as soon as any network reports CONNECTED, and false when the service or its
        // network list is null.
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private ProgressDialog progressDialog;

    public void setResult(String code) {
        // The spinner appears before the request, and the success, failure and exception paths
        // each dismiss it.
        showCustomDialog();
        try {
            APIHealper apiHealper = new APIHealper();
            // Uses the ids stored by isRequest; until that succeeds both are "0".
            String[] parameters = {"PayRequest", "get_request_info", this.request_id, this.account_id};
            MainActivity.publicRequest.restfulAPIAsyncRequest(apiHealper.getRequestInfosParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json response) throws Exception {
                    // The response callbacks may run off the main thread, so the dialog and UI
                    // work is posted with runOnUiThread.
                    runOnUiThread(() -> {

                        progressDialog.dismiss();
                        String error = LoginActivity.GetError(response.toString());
                        if (error != "null") {
                            LoginActivity.showError(UssdActivity.this, error);
                        } else {
                            ViewPayment(response.toString(),code);
                        }
                    });

                }

                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        LoginActivity.showError(UssdActivity.this, errorMessage);
                    });
                }
            });
        } catch (Exception e) {
            progressDialog.dismiss();
            LoginActivity.showError(UssdActivity.this, e.toString());
        }
    }

    public void showCustomDialog() {
        // A new dialog is built on each call and replaces the field's earlier one.
        progressDialog = new ProgressDialog(UssdActivity.this,
                R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        // The size is given in pixels: 150 wide and 250 high.
        progressDialog.getWindow().setLayout(150, 250);
    }

    public void ViewPayment(String response, String payment) {
        Bundle bundle = new Bundle();
        // The original request string is passed under both "js" and "result", with "flag" set to
        // "1"; the server response is not passed on.
        bundle.putString("js", payment);
        bundle.putString("flag", "1");
        bundle.putString("result", payment);
        Intent intent = new Intent(this, PaymentToActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public Boolean isRequest(String code) {
        try {
            // For example, {"account_id":"7","request_id":"42"} stores "7" and "42" and returns
            // true. Bad JSON or a missing key returns false, although account_id may already have
            // been overwritten if only request_id is missing.
            JSONObject qr_obj = new JSONObject(code);
            this.account_id = qr_obj.getString("account_id");
            this.request_id = qr_obj.getString("request_id");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private String request_id = "0";
    private String account_id = "0";
    private String result = null;

    public void infoClicked(View view) {
        Bundle bundle = new Bundle();
        // The default is null, so "data" is null when no "user" entry has been saved.
        bundle.putString("data", MainActivity.myShared.getString("user", null));
        Intent intent = new Intent(this, QRGetwayViewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public void ClosedAccSmsClicked(View view) {
        onBackPressed();
    }
}
