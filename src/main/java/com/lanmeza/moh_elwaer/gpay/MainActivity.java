/*
 * Serves as the home screen after login. It builds the shared request managers and GNC manager
 * once, shows the stored name and last login time, and sends taps on to the profile, info, payment
 * and QR scanning screens. Scanned QR text goes from scanQRClicked through onActivityResult into
 * checkCode, which opens either a gateway screen or a payment screen. Logout asks for
 * confirmation, sends a LOG_OUT request through privateRequest, clears the stored user keys on
 * success and returns to LoginActivity through logoutok. Much of the state is static and is read
 * by other activities, such as privateRequest, requestManager, myShared and isNow.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lanmeza.framework.utils.http.HttpRequestManager;
import com.lanmeza.framework.utils.http.HttpRequestManagerTemplate;
import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.moh_elwaer.gpay.utils.GNCManager;
import com.lanmeza.moh_elwaer.gpay.utils.RequestManager;
import com.lanmeza.utils.datastructure.Json;

import org.json.JSONObject;

public class MainActivity extends SuperActivity {

    public static final boolean DEBUG_MODE = false;

    private boolean isback = false;
    /**
     * Static handles to the current instance and its context; onCreate overwrites them each time
     * the activity is created.
     */
    public static MainActivity activity;
    private ProgressDialog progressDialog;
    /**
     * myBankClicked reads this to choose between opening the accounts screen and logging in again;
     * MyBankActivity sets it to true.
     */
    public static boolean isNow;
    /**
     * isRequest overwrites this with the request_id of the last QR text that parsed as a request.
     */
    private String request_id = "0";
    private String account_id = "0";


    public static SharedPreferences myShared;
    public static Context con;


    /**
     * Other activities use these too, for example MyBankActivity calls privateRequest and
     * requestManager; initRequestManager sets them once per process and leaves them null if
     * construction fails.
     */
    public static RequestManager httpManager;
    public static HttpRequestManager requestManager;
    public static HttpRequestManagerTemplate privateRequest, publicRequest;

    public static GNCManager gnc;
    public static boolean isMainActivitey;

    public static TextView welcomeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lifts StrictMode thread restrictions, so disk or network work on the main thread raises
        // no policy penalty.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // Both init methods build their manager only while the static field is still null, so a
        // recreated activity reuses the existing ones.
        initRequestManager();
        initGnc();

        con = this;
        activity = this;
        isMainActivitey = false;

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.activity_main);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT",
                this.getString(R.string.font_type));

        // MyBankActivity reads the same preference file; the keys used here are name, lastLogin
        // and user.
        myShared = getSharedPreferences("MyPreve", Context.MODE_PRIVATE);

        String name = myShared.getString("name", null);
        // A missing stored name means no user is logged in, so logoutok opens LoginActivity and
        // finishes this screen.
        if (name == null) {
            logoutok();
        }

        welcomeText = (TextView) findViewById(R.id.WelcomeText);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        TextView lastLoginText = (TextView) findViewById(R.id.LastLoginText);


        // Appends the stored values to the label text already in the layout, so a label "Welcome"
        // becomes "Welcome " followed by the stored name.
        welcomeText.setText(welcomeText.getText() + " " + myShared.getString("name", null));
        lastLoginText.setText(lastLoginText.getText() + " " + myShared.getString("lastLogin", null));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the superclass; a result with null contents means the scan was cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                checkCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void checkCode(String code) {
        // The gateway test runs first and is only a substring match, so any text containing
        // gateway_id takes this branch even if it also holds a request_id. If the text is not
        // valid JSON or has no gateway_id, the exception is swallowed and nothing opens.
        if (isgateway(code)) {
            if (isConnectedToInternet()) {
                try {
                    JSONObject jsonObject = new JSONObject(code);
                    Bundle bundle = new Bundle();
                    bundle.putString("gateway_id", jsonObject.getString("gateway_id"));
                    Intent reg = new Intent(MainActivity.this, GetwayActivity.class);
                    reg.putExtras(bundle);
                    startActivity(reg);
                } catch (Exception ignored) {

                }

            } else {
                LoginActivity.showError(this, getString(R.string.check_internet));
            }
        } else if (isRequest(code)) {
            if (isConnectedToInternet()) {
                Bundle bundle = new Bundle();
                bundle.putString("js", code);
                bundle.putString("flag", "1");
                Intent i = new Intent(MainActivity.this, PaymentToActivity.class);
                i.putExtras(bundle);
                startActivity(i);
            } else {
                LoginActivity.showError(this, getString(R.string.check_internet));
            }
        }
    }

    /**
     * Copies the three managers out of RequestManager into static fields; on an exception they
     * keep their old values (null on the first start) and the error is only printed.
     */
    private void initRequestManager() {
        if (httpManager == null) {
            try {
                httpManager = new RequestManager(this);
                requestManager = httpManager.requestManager;
                publicRequest = httpManager.publicRequest;
                privateRequest = httpManager.privateRequest;
            } catch (Exception e) {
                System.err.println("Error while loading request manager: ");
                e.printStackTrace(System.err);
            }
        }
    }

    private void initGnc() {
        if (gnc == null) {
            try {
                gnc = new GNCManager(this);
            } catch (Exception e) {
                System.err.println("Error while loading GNC manager: ");
                e.printStackTrace(System.err);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this screen stays alive
        // through back navigation.
        moveTaskToBack(true);
    }

    /**
     * Asks for confirmation before logging out. On yes it requires connectivity, shows the
     * progress dialog and sends LOG_OUT; it clears the user, name and lastLogin keys and calls
     * logoutok only when GetError reports no error.
     */
    public void mainLogooutButtonClicked(View view) {
        AlertDialog alert1 = new AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setIcon(R.drawable.error_dialog_icon)
                .setMessage(getString(R.string.logout_message_confirm))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!isConnectedToInternet(getApplicationContext())) {
                            LoginActivity.showError(MainActivity.this, getString(R.string.check_internet));

                        } else {
                            showCustomDialog();
                            // With no preferences there is nothing to clear, so it goes straight
                            // to LoginActivity.
                            if (myShared == null) {
                                logoutok();
                                return;
                            }
                            try {
                                APIHealper apiHealper = new APIHealper();
                                String[] parameters = {"LOG_OUT"};
                                privateRequest.restfulAPIAsyncRequest(apiHealper.getLogoutParameters(parameters), new IResponseHandler<Json>() {
                                            @Override
                                            public void onSuccess(Json response) {
                                                // The response callbacks switch to the UI thread
                                                // before they dismiss the dialog and touch views.
                                                runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    String err = LoginActivity.GetError(response.toString());
                                                    if (err != "null") {
                                                        LoginActivity.showError(MainActivity.this, err);
                                                    } else {
                                                        SharedPreferences.Editor editor = myShared.edit();
                                                        editor.remove("user");
                                                        editor.remove("name");
                                                        editor.remove("lastLogin");
                                                        editor.apply();


                                                        logoutok();

                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure(String errorMessage) {
                                                runOnUiThread(() -> {
                                                    progressDialog.dismiss();
                                                    LoginActivity.showError(MainActivity.this, errorMessage);

                                                });
                                            }
                                        }
                                );

                            } catch (Exception e) {
                                progressDialog.dismiss();
                                LoginActivity.showError(MainActivity.this, e.toString());
                            }
                        }
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();

        // The buttons are read after show(), because an AlertDialog creates its buttons only once
        // it is shown.
        Button negativeButton = alert1.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positiveButton = alert1.getButton(DialogInterface.BUTTON_POSITIVE);
        negativeButton.setTextColor(Color.parseColor("#ffFFB012"));
        positiveButton.setTextColor(Color.parseColor("#ffFFB012"));
        doKeepDialog(alert1);

    }


    /**
     * Copies the dialog's current window attributes and resets width and height to WRAP_CONTENT,
     * so the dialog takes the size of its content.
     */
    private void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * When isNow is true it opens the accounts screen. Otherwise it sends a server logout without
     * waiting for the reply and opens LoginActivity with its flag set to false, and this activity
     * stays on the stack.
     */
    public void myBankClicked(View view) {


        if (isNow) {
            openProfile();
        } else {
            LoginActivity.flag = false;
            Logout(this);
            Intent send = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(send);
        }
    }

    private void openProfile() {
        isMainActivitey = true;
        Intent reg = new Intent(MainActivity.this, MyBankActivity.class);
        startActivity(reg);
    }


    /**
     * Deactivates the GNC manager when one exists, sets LoginActivity.flag to true, opens
     * LoginActivity and finishes this activity.
     */
    public void logoutok() {
        if (gnc != null) {
            MainActivity.gnc.deactivate();
        }

        LoginActivity.flag = true;


        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Sends LOG_OUT without waiting for the reply and without clearing the stored keys; it needs
     * privateRequest to exist already, and any exception while building the request is swallowed.
     * Only a server error that GetError reports on success is shown; a transport failure shows
     * nothing.
     */
    public static void Logout(final Activity activity) {
        try {
            APIHealper apiHealper = new APIHealper();
            String[] parameters = {"LOG_OUT"};
            privateRequest.restfulAPIAsyncRequest(apiHealper.getLogoutParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json response) {
                    String err = LoginActivity.GetError(response.toString());
                    if (err != "null") {
                        LoginActivity.showError(activity, err);
                    }

                }

                @Override
                public void onFailure(String errorMessage) {
                    activity.runOnUiThread(() -> {

                    });
                }
            });
        } catch (Exception e) {
        }
    }

    public void payclicked(View view) {
        Intent reg = new Intent(MainActivity.this, Payment.class);
        startActivity(reg);
    }

    /**
     * Returns true as soon as any network listed by getAllNetworkInfo is CONNECTED. It returns
     * false when the service or the list is missing, or when no entry is connected. The static
     * overload does the same with a context the caller supplies.
     */
    public boolean isConnectedToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * Opens the same screen as a scanned request, but passes a result string and no flag.
     */
    public void ViewPayment(String js, String result) {
        Bundle bundle = new Bundle();
        bundle.putString("js", js);
        bundle.putString("result", result);
        Intent i = new Intent(this, PaymentToActivity.class);
        i.putExtras(bundle);
        startActivity(i);
    }


    /**
     * Succeeds only if the text parses as a JSON object that holds a request_id, and as a side
     * effect stores that id in request_id. Any parse or lookup failure returns false.
     */
    public Boolean isRequest(String code) {
        Boolean isTure = false;


        try {

            JSONObject jsonObj = new JSONObject(code);
            request_id = jsonObj.getString("request_id");


            isTure = true;

        } catch (Exception e) {
            isTure = false;
        }

        return isTure;
    }

    public Boolean isgateway(String code) {

        if (code.contains("gateway_id")) {
            return true;
        } else {
            return false;
        }
    }

    public void infoClicked(View view) {
        Bundle bundle = new Bundle();
        // Passes on the stored user value, or null when none is stored.
        bundle.putString("user", myShared.getString("user", null));
        Intent reg = new Intent(MainActivity.this, MyInfoActivity.class);
        reg.putExtras(bundle);
        startActivity(reg);
    }

    public void scanQRClicked(View v) {
        try {
            // Starts the ZXing scanner with a prompt and no beep, and its result comes back
            // through onActivityResult. Any exception is shown as a short toast.
            IntentIntegrator qrScan = new IntentIntegrator(this);
            qrScan.setPrompt(getString(R.string.QR));
            qrScan.setBeepEnabled(false);
            qrScan.initiateScan();
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Creates a new spinner dialog on each call and stores it in progressDialog, which the logout
     * callbacks dismiss; a later call replaces that reference. The window is set to 150 by 250
     * pixels, centred.
     */
    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }

}
