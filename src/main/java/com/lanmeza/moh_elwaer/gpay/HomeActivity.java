/*
 * Home screen that starts the app's other screens, scans QR codes and logs the user out. A scan
 * goes through the ZXing IntentIntegrator; onActivityResult takes the result and checkCode routes
 * it to GetwayActivity or PaymentToActivity. Logout asks for confirmation, shows a spinner and
 * sends a LOG_OUT request through MainActivity.privateRequest. When no error comes back, it
 * removes the stored session keys and restarts at LoginActivity with the task cleared. onResume
 * sends the user back to MainActivity whenever MainActivity.isNow is false.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import org.json.JSONObject;

public class HomeActivity extends SuperActivity {

    private String st;
    /**
     * Created by showCustomDialog and dismissed by the logout callbacks, so showCustomDialog must
     * run before any of them.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_home);

        hidden = (LinearLayout) findViewById(R.id.hiddin);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT", getString(R.string.font_type));
    }

    public void scanQRClicked(View view) {
        try {
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setPrompt(getString(R.string.QR));
            integrator.setBeepEnabled(false);
            // The scanner runs as a separate activity. Its result comes back through
            // onActivityResult below.
            integrator.initiateScan();
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // finishAffinity closes this activity and the ones below it in the task, so the user
        // cannot go back past MainActivity.
        if (!MainActivity.isNow) {
            LoginActivity.flag = false;
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        }

    }

    public void logooutClicked(View view) {
        // Only closes this screen. Logging out goes through outclicked.
        finish();
    }

    public void myBankBigClicked(View view) {
        ChooseBank.flag = false;
        startActivity(new Intent(this, ChooseBank.class));
    }

    public void transferbig33click(View view) {
        startActivity(new Intent(this, TransferFromActivity.class));
    }


    public void logoutok() {
        // logoutok sets the flag to true, while onResume sets it to false before redirecting to
        // MainActivity.
        LoginActivity.flag = true;
        startActivity(new Intent(this, LoginActivity.class));
        finishAffinity();
    }

    public void outclicked(View view) {
        Logout();
    }

    public void Logout() {

        AlertDialog alert = new AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setMessage(getString(R.string.logout_message_confirm))
                .setIcon(R.drawable.error_dialog_icon)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The spinner is shown before the branch. Every path that sends the
                        // request dismisses it again.
                        showCustomDialog();
                        // With no shared preferences there is no stored session to clear, so no
                        // request is sent.
                        if (MainActivity.myShared == null) {
                            logoutok();
                        } else {

                            try {
                                APIHealper api = new APIHealper();
                                String[] parameters = {"LOG_OUT"};
                                MainActivity.privateRequest.restfulAPIAsyncRequest(api.getLogoutParameters(parameters), new IResponseHandler<Json>() {
                                    @Override
                                    public void onSuccess(final Json responseData) throws Exception {
                                        // progressDialog and the error dialog touch views, so the
                                        // response is handled on the UI thread.
                                        runOnUiThread(() -> {
                                            progressDialog.dismiss();
                                            String err = LoginActivity.GetError(responseData.toString());
                                            // Any result other than "null" is treated as a
                                            // refusal: the error is shown and the stored session
                                            // is kept.
                                            if (err != "null") {
                                                LoginActivity.showError(HomeActivity.this, err);
                                            } else {
                                                // These three keys are removed before logoutok
                                                // restarts at LoginActivity. apply() writes them
                                                // asynchronously.
                                                SharedPreferences.Editor editor = MainActivity.myShared.edit();
                                                editor.remove("user");
                                                editor.remove("name");
                                                editor.remove("lastLogin");
                                                editor.apply();
                                                logoutok();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailure(final String error) {
                                        runOnUiThread(() -> {
                                            progressDialog.dismiss();
                                            LoginActivity.showError(HomeActivity.this, error);
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                // Covers an exception raised while the request is being built or
                                // sent. In that case no callback follows.
                                progressDialog.dismiss();
                                LoginActivity.showError(HomeActivity.this, e.getMessage());
                            }
                        }


                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();

        // AlertDialog.getButton returns the buttons only after show(), so the colours are applied
        // here rather than on the builder.
        Button nbutton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button pbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(Color.parseColor("#ffFFB012"));
        pbutton.setTextColor(Color.parseColor("#ffFFB012"));

    }

    public void paymentRequestclicked(View view) {
        startActivity(new Intent(this, RecentRequestsActivity.class));
    }

    public void payHome22Clicked(View view) {
        startActivity(new Intent(this, Payment.class));
    }

    public void homeclicked(View view) {

    }

    @Override
    protected void onActivityResult(int resquestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for results that are not from the scanner, and those go
        // to super.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(resquestCode, resultCode, intent);
        if (scanningResult != null) {
            // Null contents means the scan was cancelled.
            if (scanningResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                checkCode(scanningResult.getContents());
            }
        } else {
            super.onActivityResult(resquestCode, resultCode, intent);
        }
    }

    public void inRequestbutton2Click(View view) {
        startActivity(new Intent(this, InRequestActivity.class));
    }

    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }

    private void checkCode(String scanCode) {
        // The gateway test is a substring match on the raw text and runs first. Text containing
        // both "gateway_id" and "request_id" therefore goes to GetwayActivity. For example,
        // {"gateway_id":"7"} opens GetwayActivity with gateway_id "7". Text that contains
        // "gateway_id" but is not valid JSON fails to parse, and the exception is swallowed, so
        // nothing opens.
        if (isgateway(scanCode)) {
            if (isConnectedToInternet()) {
                try {
                    JSONObject itemObj = new JSONObject(scanCode);
                    final Bundle bundle = new Bundle();
                    bundle.putString("gateway_id", itemObj.getString("gateway_id"));
                    Intent intent = new Intent(HomeActivity.this, GetwayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {

                }
            } else {
                LoginActivity.showError(this, getString(R.string.check_internet));
            }
        } else {
            // Anything that is neither a gateway code nor a request is ignored without a message.
            if (isRequest(scanCode)) {
                if (isConnectedToInternet()) {
                    final Bundle bundle = new Bundle();
                    // The whole scanned JSON is passed as "js" with flag "1". InRequestlistAdapter
                    // opens the same screen with flag "0" and separate fields.
                    bundle.putString("js", scanCode);
                    bundle.putString("flag", "1");
                    Intent intent = new Intent(HomeActivity.this, PaymentToActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    LoginActivity.showError(this, getString(R.string.check_internet));
                }
            }
        }
    }

    /**
     * Returns false when the text is not a JSON object or has no "request_id" key.
     */
    public Boolean isRequest(String scanCode) {
        try {
            JSONObject itemObj = new JSONObject(scanCode);
            itemObj.getString("request_id");
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public Boolean isgateway(String scanCode) {
        return scanCode.contains("gateway_id");
    }


    public boolean isConnectedToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Checks every network the system reports and returns true as soon as any one is
            // CONNECTED.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }
}
