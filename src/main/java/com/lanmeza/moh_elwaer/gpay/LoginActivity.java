/*
 * Android login screen with two modes chosen by the static flag: full login, with username and
 * password fields, or password-only re-entry beside a welcome text. onCreate picks the mode and,
 * in full-login mode with a saved user, goes straight to MainActivity. onclicked validates input
 * and calls setUserInf, which sends the login through MainActivity.privateRequest. On success,
 * setBankList and processLoginResponse write the bank list and user details to
 * MainActivity.myShared, and openProfile moves on to ChooseBank or MyBankActivity. Logout asks for
 * confirmation, clears the saved user keys and restarts this activity in full-login mode;
 * GetError, showError and showMessage are public static helpers.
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
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends SuperActivity {

    /**
     * True selects full-login mode, false the password-only re-entry layout; logoutok sets it back
     * to true, and onCreate, setUserInf, showForm and openProfile all branch on it.
     */
    static public boolean flag = true;
    /**
     * Static, so every onCreate overwrites these two with the views of the newest instance.
     */
    public static EditText usert;
    public static EditText passt;
    LinearLayout userNameLayout;
    LinearLayout passwordLayout;
    public RelativeLayout base;
    public static String value = "\'0";
    ImageView logoimage;
    ImageView loginicon;
    ImageView clearUserName;
    ImageView clearPassword;
    TextView weltextView;
    TextView userTextView;
    TextView createBtn;
    FrameLayout frameLayout;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * Set to true in the login success path when a "banks" entry was already stored; nothing in
     * this class sets it back to false.
     */
    private boolean containsBanks = false;
    Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        hidden = (LinearLayout) findViewById(R.id.hiddin);

        base = (RelativeLayout) findViewById(R.id.relativeLayoutLogin);
        // Tapping the empty background closes the soft keyboard.
        base.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(base.getWindowToken(), 0);

            }
        });
        usert = (EditText) findViewById(R.id.UNText);
        passt = (EditText) findViewById(R.id.PassText);
        userNameLayout = (LinearLayout) findViewById(R.id.usernameLayout);
        passwordLayout = (LinearLayout) findViewById(R.id.password_layout);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        //limit the password to at most 250 characters
        passt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

        loginicon = (ImageView) findViewById(R.id.loginicon);
        weltextView = (TextView) findViewById(R.id.loginWelcomeText);
        logoimage = (ImageView) findViewById(R.id.logo);
        clearUserName = (ImageView) findViewById(R.id.clear_user_name);
        clearPassword = (ImageView) findViewById(R.id.clear_password);
        loginBtn = (Button) findViewById(R.id.LoginBtn);
        userTextView = (TextView) findViewById(R.id.UNTextView);
        createBtn = (TextView) findViewById(R.id.CreateAccBTN);

        frameLayout = (FrameLayout) findViewById(R.id.framelayout1);

        TextWatcher userNameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Visibility follows the number of characters inserted by this edit. An edit that only
            // removes text (count 0) hides the clear icon, and any typing or paste shows it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (count == 0) {
                    clearUserName.setVisibility(View.INVISIBLE);
                } else {
                    clearUserName.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        usert.addTextChangedListener(userNameWatcher);
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule as the username watcher; clearPassword's setText("") reports count 0,
                // so it also hides this icon.
                if (count == 0) {
                    clearPassword.setVisibility(View.INVISIBLE);
                } else {
                    clearPassword.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        passt.addTextChangedListener(passwordWatcher);

        // A locale whose ltor resource is "right" gets right-aligned password text.
        if (getString(R.string.ltor).equals("right")) {
            passt.setGravity(Gravity.RIGHT);

        }


        frameLayout.setVisibility(View.GONE);
        weltextView.setVisibility(View.GONE);

        // Prefills the user saved by saveUserAndLastLogin; with nothing stored, getString returns
        // null and the field shows as empty.
        usert.setText(MainActivity.myShared.getString("user", null));

        userTextView.setText(R.string.enterPassword);
        // In full-login mode, a saved user means the form is skipped: everything is hidden,
        // MainActivity starts and this screen finishes. isNow records whether no user was saved.
        if (flag) {
            {
                if (usert.getText().toString().isEmpty()) {
                    MainActivity.isNow = true;

                } else {
                    MainActivity.isNow = false;
                    usert.setVisibility(View.GONE);
                    userNameLayout.setVisibility(View.GONE);
                    passt.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    createBtn.setVisibility(View.GONE);
                    frameLayout.setVisibility(View.GONE);
                    logoimage.setVisibility(View.VISIBLE);
                    weltextView.setVisibility(View.GONE);
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
            }
        } else {
            // Password-only mode keeps the saved username in the hidden field, so onclicked's
            // username check still passes. It shows the welcome text copied from MainActivity,
            // clears the password and gives it focus.
            if (usert.getText().toString().isEmpty()) {
                MainActivity.isNow = true;

            } else {
                MainActivity.isNow = false;
            }

            usert.setVisibility(View.GONE);
            userNameLayout.setVisibility(View.GONE);
            createBtn.setVisibility(View.GONE);
            weltextView.setVisibility(View.VISIBLE);
            userTextView.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.VISIBLE);
            logoimage.setVisibility(View.GONE);
            weltextView.setText(MainActivity.welcomeText.getText());
            loginicon.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.GONE);
            passt.setText(null);
            passt.requestFocus();
        }
    }


    /**
     * A new dialog replaces the field on each call, so later dismiss calls act on the most recent
     * one. It is not cancelable, so only code can close it.
     */
    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Gravity and the fixed 150 by 250 pixel size are applied to the window once the dialog is
        // showing.
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }


    /**
     * Sends the login request with the trimmed username and password. In full-login mode, the
     * whole form is hidden while the request runs. The error path, the failure path and a request
     * that cannot be sent make it visible again.
     */
    private void setUserInf() {
        if (flag) {
            usert.setVisibility(View.INVISIBLE);
            userNameLayout.setVisibility(View.INVISIBLE);
            passt.setVisibility(View.INVISIBLE);
            passwordLayout.setVisibility(View.INVISIBLE);
            createBtn.setVisibility(View.INVISIBLE);
            frameLayout.setVisibility(View.INVISIBLE);
            weltextView.setVisibility(View.INVISIBLE);
            loginBtn.setVisibility(View.INVISIBLE);
            createBtn.setVisibility(View.INVISIBLE);
        }

        // Trimming means "  ab " is sent as "ab". A password of only spaces passes onclicked's
        // isEmpty check and is sent as an empty string.
        final String username = usert.getText().toString().trim();
        final String password = passt.getText().toString().trim();

        APIHealper apiHealper = new APIHealper();
        // The first element names the operation; the helper builds the request parameters from
        // this array.
        String[] methodParams = {"LOGIN", username, password};
        // The spinner opens before the request, and every completion path below dismisses it.
        showCustomDialog();
        try {
            MainActivity.privateRequest.restfulAPIAsyncRequest(
                    apiHealper.getLoginParameters(methodParams),
                    new IResponseHandler<Json>() {
                        @Override
                        public void onSuccess(Json response) throws Exception {
                            // GetError returns its own "null" literal when no error key exists.
                            // String literals are interned, so the reference comparison matches
                            // that sentinel.
                            String error = GetError(response.toString());
                            if (error != "null") {
                                // Dialog and view work is posted with runOnUiThread, so it runs on
                                // the main thread whichever thread the handler is called on.
                                runOnUiThread(() -> {
                                    showForm();
                                    progressDialog.dismiss();
                                    showError(LoginActivity.this, error);
                                    // Runs after showForm, so frameLayout ends up hidden in
                                    // both modes.
                                    frameLayout.setVisibility(View.GONE);
                                });
                            } else {
                                runOnUiThread(() -> progressDialog.dismiss());
                                // Checked before setBankList, so containsBanks records whether a
                                // bank list was cached before this login's list replaces it.
                                if (MainActivity.myShared.contains("banks")) {
                                    containsBanks = true;
                                }
                                // The bank list is stored before processLoginResponse, because
                                // that method starts the next screen and finishes this one.
                                setBankList(response);
                                processLoginResponse(response);
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // On a transport failure the dialog closes, the form returns and the
                            // handler's message is shown.
                            runOnUiThread(() -> {

                                progressDialog.dismiss();
                                showForm();
                                showError(LoginActivity.this, errorMessage);
                            });
                        }
                    }
            );
        } catch (Exception e) {
            // A failure to send the request lands here on the thread that called setUserInf, so no
            // runOnUiThread is used.
            progressDialog.dismiss();
            showForm();
            showError(this, e.getMessage());
        }
    }

    /** Shows the full login form again, in full-login mode only. */
    private void showForm() {
        if (flag) {
            usert.setVisibility(View.VISIBLE);
            userNameLayout.setVisibility(View.VISIBLE);
            passt.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
            createBtn.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.VISIBLE);
            loginBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks for the message in three places and keeps the first that parses: top-level "error",
     * then data.error, then data.ERROR. For {"data":{"ERROR":"bad"}} the first two lookups throw
     * and the third returns "bad". Text that is not JSON, or has none of the keys, yields "null".
     */
    public static String GetError(String response) {
        String res = "null";
        try {

            JSONObject jsonObject = new JSONObject(response);

            res = jsonObject.getString("error");

        } catch (Exception ex) {


            try {

                JSONObject jsonObject = new JSONObject(response);
                res = jsonObject.getJSONObject("data").getString("error");
            } catch (Exception exx) {

                try {

                    JSONObject jsonObject = new JSONObject(response);
                    res = jsonObject.getJSONObject("data").getString("ERROR");
                } catch (Exception e) {
                }


            }
        }
        return res;
    }

    public static void showError(Context context, String message) {

        // A non-cancelable alert with the error title and icon; only its OK button closes it.
        AlertDialog alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(context.getString(R.string.error))
                .setMessage(message)
                .setIcon(R.drawable.error_dialog_icon)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();

        // getButton returns null until the dialog is shown, so the button colour is set after
        // show().
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.parseColor("#ffFFB012"));
        doKeepDialog(alertDialog);
    }

    /**
     * Same as showError but with the launcher icon; the title is still the error string.
     */
    public static void showMessage(Context context, String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(context.getString(R.string.error))
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(Color.parseColor("#ffFFB012"));
        doKeepDialog(alertDialog);
    }


    /**
     * Copies the dialog's current window attributes so that the other settings survive, then sets
     * both dimensions to WRAP_CONTENT and writes them back.
     */
    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Reads data.USERINFO.UserInfo from the login response. The gnc connection is activated only
     * when both DEVICE_ID and GNC_MASTER_NODE_IP_PORT are present; the user is then saved and the
     * next screen opened, in that order.
     */
    private void processLoginResponse(Json value) {
        Json userInfo = value.getJson("data").getJson("USERINFO").getJson("UserInfo");
        String deviceId = userInfo.getString("DEVICE_ID");
        String gncNodeIpPort = userInfo.getString("GNC_MASTER_NODE_IP_PORT");
        if (deviceId != null && gncNodeIpPort != null) {
            MainActivity.gnc.activate(deviceId, gncNodeIpPort);
        }
        saveUserAndLastLogin(userInfo);
        openProfile();
    }

    /**
     * Turns each row of data.USERINFO.DATASETS.BANKS into an object with en_name, ar_name and
     * affiliation_id, then stores the array as a JSON string under "banks".
     */
    private void setBankList(Json response) {

        try {
            List<Json> rows = response.getJson("data").getJson("USERINFO")
                    .getJson("DATASETS").getJson("BANKS").getJsonArray("rows");

            JSONArray bankList = new JSONArray();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject bank = new JSONObject();
                bank.put("en_name", rows.get(i).getString("en_name"));
                bank.put("ar_name", rows.get(i).getString("ar_name"));
                bank.put("affiliation_id", rows.get(i).getDouble("affiliation_id"));
                bankList.put(bank);
            }

            // The write happens only after every row is built, so an exception on any row leaves
            // the previously stored list in place.
            SharedPreferences.Editor editor = MainActivity.myShared.edit();
            editor.putString("banks", bankList.toString());
            // commit writes synchronously, so the list is stored before processLoginResponse runs.
            editor.commit();

        } catch (Exception e) {
            e.toString();

        }

    }

    /**
     * Full-login mode continues to ChooseBank with its own flag set to true, and re-entry mode
     * goes to MyBankActivity. Both paths finish this activity, removing it from the back stack.
     */
    private void openProfile() {
        if (flag) {
            ChooseBank.flag = true;
            startActivity(new Intent(this, ChooseBank.class));
            finish();
        } else {
            openMyBank();
        }
    }


    /**
     * Checks run in order (connectivity, then username, then password), and the first failure
     * stops the login.
     */
    public void onclicked(View view) {
        base.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(base.getWindowToken(), 0);
        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
            showError(this, this.getString(R.string.check_internet));
        } else if (usert.getText().toString().isEmpty()) {
            // Empty fields are reported in MessagesActivity through message, title and field
            // extras; the two branches differ only in the field extra.
            Bundle bundle = new Bundle();
            bundle.putString("message", this.getString(R.string.username_can_not_be_empty_message));
            bundle.putString("title", this.getString(R.string.input_error));
            bundle.putString("field", this.getString(R.string.login_id));
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (passt.getText().toString().isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putString("message", this.getString(R.string.username_can_not_be_empty_message));
            bundle.putString("title", this.getString(R.string.input_error));
            bundle.putString("field", this.getString(R.string.password));
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            setUserInf();
        }
    }


    @Override
    public void onBackPressed() {
        // Pending requests are aborted before the activity finishes, and the default back handling
        // is not called.
        MainActivity.requestManager.abortAllRequests();
        finish();
    }


    private void openMyBank() {
        startActivity(new Intent(this, MyBankActivity.class));
        finish();
    }

    public void saveUserAndLastLogin(Json userInfo) {
        String name = null;
        String lastLogin = null;
        // If reading NAME throws, LASTLOGIN is never read and both stay null. If only LASTLOGIN
        // throws, the name is kept. Null values are written as they are.
        try {
            name = userInfo.getString("NAME");
            lastLogin = userInfo.getString("LASTLOGIN");
        } catch (Exception ex) {
        }
        SharedPreferences.Editor editor = MainActivity.myShared.edit();
        // The trimmed username stored here is what onCreate reads on the next start to decide
        // whether to skip the form.
        editor.putString("user", usert.getText().toString().trim());
        editor.putString("name", name);
        editor.putString("lastLogin", lastLogin);
        editor.commit();
    }

    public void loginhomeclicked(View view) {
        finish();
    }

    public void logoutloginbuttonClicked(View view) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.note)
                .setIcon(R.drawable.error_dialog_icon)
                .setMessage(getString(R.string.logout_message_confirm))

                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    // The Yes button checks connectivity first, then shows the spinner. Without
                    // shared preferences it logs out locally without calling the server.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
                            showError(LoginActivity.this, getString(R.string.check_internet));
                        } else {
                            showCustomDialog();
                            if (MainActivity.myShared == null) {
                                logoutok();
                            } else {
                                try {

                                    APIHealper apiHealper = new APIHealper();
                                    String[] methodParams = {"LOG_OUT"};
                                    MainActivity.privateRequest.restfulAPIAsyncRequest(
                                            apiHealper.getLogoutParameters(methodParams),
                                            new IResponseHandler<Json>() {
                                                @Override
                                                public void onSuccess(Json value) throws Exception {

                                                    runOnUiThread(() -> {
                                                        progressDialog.dismiss();
                                                        String error = GetError(value.toString());
                                                        // A server error leaves the saved user in place and
                                                        // the user stays logged in; only a clean response
                                                        // removes the keys.
                                                        if (error != "null") {
                                                            showError(LoginActivity.this, error);
                                                        } else {
                                                            final SharedPreferences.Editor editor = MainActivity.myShared.edit();
                                                            // Only the user, name and lastLogin keys are
                                                            // removed, so the stored "banks" entry stays. apply
                                                            // writes in the background before logoutok restarts
                                                            // the screen.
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
                                                        showError(LoginActivity.this, errorMessage);
                                                    });
                                                }
                                            }
                                    );
                                } catch (Exception e) {
                                    progressDialog.dismiss();
                                    showError(LoginActivity.this, e.getMessage());
                                }
                            }
                        }
                    }
                })

                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                }).show();
        // Both buttons are coloured after show(), because they do not exist earlier.
        Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        negativeButton.setTextColor(Color.parseColor("#ffFFB012"));
        positiveButton.setTextColor(Color.parseColor("#ffFFB012"));
        doKeepDialog(alertDialog);
    }

    /**
     * Stops the gnc connection if one exists. It then resets flag so that the new LoginActivity
     * opens in full-login mode, and finishAffinity closes every activity of this task below it.
     */
    public void logoutok() {
        if (MainActivity.gnc != null) {
            MainActivity.gnc.deactivate();

        }
        flag = true;
        startActivity(new Intent(this, LoginActivity.class));
        finishAffinity();
    }


    public void onCreateAccBTNclicked(View view) {

        // The current screen is not finished, so back navigation returns here.
        startActivity(new Intent(this, CreateAccSimActivity.class));

    }


    public void clearUserName(View view) {
        // Setting empty text reports an edit with count 0, so the watcher also hides the clear
        // icon.
        usert.setText("");
    }

    public void clearPassword(View view) {
        passt.setText("");

    }
}
