/*
 * Last step of a local transfer: the source and destination account ids come from the intent, the
 * amount from the text field, and nextTrAmountClick sends them as a local_transfer request. A
 * progress dialog covers the request; on success a non-cancelable confirmation dialog leads to
 * HomeActivity, and on error the message is shown and the user stays on this screen. The back and
 * close actions abort pending requests before leaving.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

public class TransferAmountActivity extends SuperActivity {

    private RelativeLayout base;
    private EditText amount_edit;
    private String acc_id_from;
    private String acc_id_to;
    ProgressDialog progressDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transfer_amount);

        hidden = findViewById(R.id.hiddin);

        ReplaceFont.replaceDefaultFont(this, "DEFAULT", getString(R.string.font_type));

        //get the base to take off the keybord
        base = (RelativeLayout) findViewById(R.id.relativeTransferAmount);
        // Tapping the background hides the soft keyboard.
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });

        amount_edit = findViewById(R.id.transferamountEditText);

        //get values
        Bundle extras = getIntent().getExtras();
        // acc_id_from is chosen in TransferFromActivity and passed along; a missing key leaves
        // these fields null.
        acc_id_from = extras.getString("acc_id_from");
        acc_id_to = extras.getString("acc_id_to");

    }

    public void closeTrAmountClicked(View view) {
        MainActivity.requestManager.abortAllRequests();

        // Close goes home and finishes this screen, removing it from the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public void backbuttonTrAmountclicked(View view) {
        MainActivity.requestManager.abortAllRequests();

        onBackPressed();
    }

    //click at the back button of the phone
    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }


    /**
     * Sends the transfer and handles its outcome; the amount leaves as the trimmed text, with no
     * parsing here.
     */
    public void nextTrAmountClick(View view) {

        showCustomDialog();



        try {
            //add parameters to api
            APIHealper api = new APIHealper();
            // Module, action, source account, destination account and amount, in that order.
            String[] parameters = {"Accounts", "local_transfer",acc_id_from,acc_id_to,amount_edit.getText().toString().trim()};

            //make function call
            MainActivity.privateRequest
                    .restfulAPIAsyncRequest(api.getLocalTransfareParameters(parameters), new IResponseHandler<Json>() {
                        @Override
                        public void onSuccess(final Json data) throws Exception {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    //check the response if contain error
                                    String error = LoginActivity.GetError(data.toString());


                                    // The progress dialog is closed before either branch runs.
                                    progressDialog.dismiss();
                                    if (error != "null") {
                                        LoginActivity.showError(TransferAmountActivity.this, error);

                                    } else {




                                        // setCancelable(false) means the back key cannot close the
                                        // confirmation; its OK button is the only way out and
                                        // leads to HomeActivity.
                                        AlertDialog dialog = new AlertDialog.Builder(TransferAmountActivity.this)
                                                .setTitle(getString(R.string.confirmation))
                                                .setMessage(getString(R.string.transferSucc))
                                                .setCancelable(false)
                                                .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        HomeClicked();
                                                    }
                                                })
                                                .show();

                                        // getButton returns a button only after show(), so the
                                        // colour is set here rather than on the builder.
                                        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                        // Resizes the shown confirmation to fit its content.
                                        doKeepDialog(dialog);



                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String errorContent) {
                            progressDialog.dismiss();
                            //display the error if true
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    LoginActivity.showError(TransferAmountActivity.this, errorContent);

                                }
                            });

                        }
                    });
        }catch (Exception e){

        }


    }

    public void showCustomDialog() {

        // Same spinner dialog as in StatementActivity: centered, 150 by 250, not closed by outside
        // touches.
        progressDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        progressDialog.getWindow().setGravity (Gravity.CENTER);

        progressDialog.getWindow().setLayout (150,250);



    }
    /**
     * Copies the dialog window's current attributes and changes only width and height to
     * WRAP_CONTENT, so other window settings are kept.
     */
    final void doKeepDialog(Dialog dialog){
        final Window window = dialog.getWindow();

        final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setAttributes(layoutParams);
    }

    /**
     * Opens HomeActivity and finishes this screen; used by the confirmation's OK button.
     */
    public void HomeClicked(){
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }


}
