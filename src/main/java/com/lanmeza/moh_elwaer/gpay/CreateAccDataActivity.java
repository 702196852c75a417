/*
 * Collects a username, a password entered twice and a PIN entered twice for a new account, checks
 * them locally, then sends a register request. TestingData returns a Bundle describing the first
 * problem it finds, or null when the input passes; a Bundle opens MessagesActivity with its
 * message, title and field, while null shows a spinner and calls register. A reply without error
 * opens AccCreatedActivity with the username and closes this screen, and errors go to
 * LoginActivity.showError. The close button and Back both ask for confirmation, and confirming
 * calls abortAllRequests on MainActivity.requestManager before closing.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

public class CreateAccDataActivity extends SuperActivity {

    private EditText uNameEd, passEd, passEd2, pinEd, pinEd2;
    public RelativeLayout base;
    public LinearLayout linearLayout;
    private ProgressDialog progressDialog;
    public AlertDialog.Builder builder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_create_acc_data);

        hidden = (LinearLayout) findViewById(R.id.hiddin);
        base = (RelativeLayout) findViewById(R.id.relativeLayoutAccData);
        // Tapping the background of either container hides the soft keyboard.
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });
        linearLayout = (LinearLayout) findViewById(R.id.LinearLayout02
        );
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(linearLayout.getWindowToken(), 0);
            }
        });
        uNameEd = findViewById(R.id.UNameAcc);
        passEd = findViewById(R.id.PassAcc);
        passEd2 = findViewById(R.id.PassAcc2);
        pinEd = findViewById(R.id.PinAcc);
        pinEd2 = findViewById(R.id.PinAcc2);
        TextView name = findViewById(R.id.AccNameText);
        // Expects the launching intent to carry a "name" extra, shown as the account name.
        name.setText(getIntent().getExtras().getString("name"));
        uNameEd.setSelection(0);

    }


    /**
     * Validation comes first; the network call is made only when TestingData returns null.
     */
    public void OnSaveData1BTNClicked(View view) {

        Bundle bundle = TestingData();

        if (bundle != null) {
            Intent intent = new Intent(this, MessagesActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);


        } else {
            showCustomDialog();
            try {

                APIHealper api = new APIHealper();
                // Username, password and PIN are sent trimmed; the two confirmation fields are
                // only compared locally and never sent.
                String[] regData = {"register", uNameEd.getText().toString().trim(), passEd.getText().toString().trim(), pinEd.getText().toString().trim()};
                MainActivity.privateRequest.restfulAPIAsyncRequest(api.getRegisterReqParameters(regData), new IResponseHandler<Json>() {
                    @Override
                    public void onSuccess(final Json json) throws Exception {

                        CreateAccDataActivity.this.runOnUiThread(() -> {

                            String error = LoginActivity.GetError(json.toString());
                            // The spinner is dismissed before the reply is examined, so it closes
                            // on both error and success.
                            progressDialog.dismiss();

                            if (error != "null") {
                                LoginActivity.showError(CreateAccDataActivity.this, error);

                            } else {

                                openProfile();

                            }

                        });

                    }

                    @Override
                    public void onFailure(String message) {
                        progressDialog.dismiss();

                        CreateAccDataActivity.this.runOnUiThread(() -> LoginActivity.showError(CreateAccDataActivity.this, message));

                    }
                });

            } catch (Exception e) {
            }

        }
    }

    /**
     * The spinner cannot be closed by touching outside it; its window size is set after show(),
     * fixing it at 150 by 250 pixels.
     */
    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }

    /**
     * Non-cancelable alert whose black OK button only closes it.
     */
    public void showError(Context context, String msg) {

        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(context)
                .setTitle(getString(R.string.error))
                .setMessage(msg)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();


                    }
                }).show();
        Button negButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negButton.setTextColor(Color.BLACK);
        doKeepDialog(alert);


    }

    /**
     * Same sizing as in ChooseBank: copy the current attributes, set wrap content on both
     * dimensions, apply.
     */
    private void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Passes the trimmed username as "name" and finishes, so Back from the next screen does not
     * return to this form.
     */
    public void openProfile() {

        Bundle bundle = new Bundle();
        bundle.putString("name", uNameEd.getText().toString().trim());
        Intent intent = new Intent(this, AccCreatedActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }


    public void CloseAccDataClicked(View view) {
        cancelCreateAcc();
    }

    /**
     * Yes calls abortAllRequests on MainActivity.requestManager, then closes this screen; No only
     * closes the dialog.
     */
    private void cancelCreateAcc() {
        android.app.AlertDialog alert = new android.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.TitleAcc))
                .setMessage(R.string.MessageAcc)
                .setCancelable(false)

                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.requestManager.abortAllRequests();
                        finish();
                        dialog.dismiss();

                    }
                }).setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).show();


        Button negButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setTextColor(Color.BLACK);
        negButton.setTextColor(Color.BLACK);
        doKeepDialog(alert);

    }

    /**
     * Back goes through the same confirmation instead of closing directly.
     */
    @Override
    public void onBackPressed() {

        cancelCreateAcc();
    }

    /**
     * Checks run in order and the first failure wins, each filling message, title and field. The
     * username must not be blank after trimming, must be at least six characters and must start
     * with a letter; the password must not be blank, must be at least eight characters, must equal
     * its confirmation and must hold a letter and a digit; the PIN must equal its confirmation and
     * be exactly six characters after trimming. Example: username "ab" passes the blank check,
     * then fails length 2 < 6 with uNameError on field AccUN.
     */
    public Bundle TestingData() {

        Bundle bundle = null;

        if (uNameEd.getText().toString().trim().isEmpty()) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.username_can_not_be_empty_message));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccUN));

        } else if (uNameEd.length() < 6) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.uNameError));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccUN));

        } else if (Character.isLetter(uNameEd.getText().toString().charAt(0)) == false) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.uNameError));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccUN));

        } else if (passEd.getText().toString().trim().isEmpty()) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.username_can_not_be_empty_message));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccPass));

        } else if (passEd.length() < 8) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.passwordError));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccPass));

        } else if ((passEd.getText().toString().equals(passEd2.getText().toString())) == false) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.password_not_match));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.AccPass2));

        } else if ((pinEd.getText().toString().equals(pinEd2.getText().toString())) == false) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.pin_not_match));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.pin_number));

        } else if (pinEd.getText().toString().trim().length() != 6) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.pin_number_lenght));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.pin_number));
        } else if (pinEd.getText().toString().trim().isEmpty()) {
            bundle = new Bundle();
            bundle.putString("message", getString(R.string.username_can_not_be_empty_message));
            bundle.putString("title", getString(R.string.input_error));
            bundle.putString("field", getString(R.string.pin_number));

        } else {
            // Password must contain at least one letter and one digit
            boolean containsLetter = false;

            boolean containsDigit = false;

            // Scans every password character and sets a flag once any letter or digit appears;
            // "password1" sets both and passes, while "abcdefgh" has no digit and gets
            // passwordError.
            for (int i = 0; i < passEd.getText().length(); i++) {
                if (Character.isLetter(passEd.getText().toString().charAt(i)))
                    containsLetter = true;

                if (Character.isDigit(passEd.getText().toString().charAt(i)))
                    containsDigit = true;


            }
            if (containsLetter == false) {
                bundle = new Bundle();
                bundle.putString("message", getString(R.string.passwordError));
                bundle.putString("title", getString(R.string.input_error));
                bundle.putString("field", getString(R.string.AccPass));

            }
            // Both failures build the same bundle, so a password with neither letters nor digits
            // just has the first one overwritten here.
            if (containsDigit == false) {
                bundle = new Bundle();
                bundle.putString("message", getString(R.string.passwordError));
                bundle.putString("title", getString(R.string.input_error));
                bundle.putString("field", getString(R.string.AccPass));

            }

        }


        // Null means every check passed and registration may proceed.
        return bundle;
    }

}
