/*
 * Runs the first registration screen: it checks the national number and phone fields locally, then
 * posts a "register" request and, on success, moves on to the SMS step. OnSimBTNClicked calls
 * TestingData first. A non-null bundle of error strings is forwarded to MessagesActivity, and no
 * request is sent. Otherwise a spinner from showCustomDialog stays up until the response callback
 * runs on the UI thread, dismisses it, and either shows an error or calls openProfile. Taps on the
 * background layouts hide the soft keyboard, and the close button and back key both abort
 * outstanding requests through MainActivity.requestManager.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

public class CreateAccSimActivity extends SuperActivity {
    public RelativeLayout base;
    private EditText nidEdit, idNoEdit, phoneEdit;
    private ProgressDialog progressDialog;
    public LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_acc_sim);
        hidden=(LinearLayout) findViewById(R.id.hiddin);
        base = (RelativeLayout) findViewById(R.id.relativeLayoutAccSim);
        // Tapping the root layout hides the soft keyboard by asking InputMethodManager to hide any
        // input attached to this window's token.
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) CreateAccSimActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(base.getWindowToken(), 0);

            }

        });
        nidEdit = (EditText) findViewById(R.id.nIDEdit);
        idNoEdit = (EditText) findViewById(R.id.IDNOEdit);
        phoneEdit = (EditText) findViewById(R.id.phoneEdit);
        // The ID number row is hidden, but idNoEdit is still read at submit time, and its trimmed
        // text is sent as the third element of the request array.
        TextView idNoLabel= (TextView)findViewById(R.id.idnoText3);
        idNoLabel.setVisibility(View.GONE);
        idNoEdit.setVisibility(View.GONE);


        linearLayout = (LinearLayout) findViewById(R.id.LinearLayout01);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) CreateAccSimActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), 0);

            }

        });

    }
    /**
     * Submit handler: validation errors go to MessagesActivity and stop here; a request is made
     * only when TestingData returns null.
     */
    public void OnSimBTNClicked(View view) {
        Bundle bundle= TestingData();
        if (bundle != null){
            Intent intent= new Intent(this,MessagesActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        }
        else{ showCustomDialog();
        // The spinner is shown before the request, and both callbacks dismiss whatever dialog the
        // progressDialog field holds at that moment, so a later showCustomDialog call replaces the
        // dialog they will dismiss.
        try {
            APIHealper apiHealper =new APIHealper();
            // Positions matter: the action name comes first, then the national number, ID number
            // and phone, all trimmed, and getRegisterRequestParameters receives them in this
            // order.
            String[] data = { "register" ,nidEdit.getText().toString().trim(),idNoEdit.getText().toString().trim(),phoneEdit.getText().toString().trim()};
            MainActivity.privateRequest.restfulAPIAsyncRequest(apiHealper.getRegisterRequestParameters(data), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json result) throws Exception {
                    // Dismissing the spinner and showing dialogs are posted with runOnUiThread, so
                    // they happen on the UI thread whatever thread delivers the response.
                    runOnUiThread(()->{

                        progressDialog.dismiss();
                        String error= LoginActivity.GetError(result.toString());
                        // Any value from GetError other than the "null" marker is shown through
                        // LoginActivity.showError and keeps the user on this screen; the "null"
                        // case advances to openProfile.
                        if(error != "null" ){
                            LoginActivity.showError(CreateAccSimActivity.this,error);}

                        else{openProfile();
                        }
                    });
                }



                @Override
                public void onFailure(String error) {
                    runOnUiThread(() ->{
                        progressDialog.dismiss();
                        LoginActivity.showError(CreateAccSimActivity.this,error);
                    });
                }
            });
        }
        catch (Exception e){}}
    }

    public void showCustomDialog() {

        progressDialog=new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        // Window.setLayout takes pixels, so the spinner box is 150 by 250 physical pixels on every
        // screen density; it is applied after show().
        progressDialog.getWindow().setLayout(150, 250);
    }

    /**
     * Shows a modal alert with the given message and one OK button; setCancelable(false) means
     * back does not close it, only OK does.
     */
    public void showError(Context context, String error) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(getString(R.string.error))
                .setMessage(error)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
        // getButton returns the button only once the dialog has been shown, which is why the
        // recoloring follows show().
        Button okButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okButton.setTextColor(Color.BLACK);
        doKeepDialog(dialog);
    }
    /**
     * Copies the dialog window's current attributes first so gravity and flags survive, then sets
     * width and height to WRAP_CONTENT so the window shrinks to its content.
     */
    private void doKeepDialog(Dialog dialog){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Passes the trimmed phone under the "phone" key, which CreateAccSmsActivity reads in
     * onCreate, and finishes so that back from the SMS step does not return here.
     */
    public void openProfile() {
        Bundle basket = new Bundle();
        basket.putString("phone", phoneEdit.getText().toString().trim());
        Intent intent = new Intent(this, CreateAccSmsActivity.class);
        intent.putExtras(basket);
        startActivity(intent);
        finish();
    }

    /**
     * Close button: aborts outstanding requests before finishing, in the same order onBackPressed
     * uses.
     */
    public void ClosedAccSimClicked(View view) {
        MainActivity.requestManager.abortAllRequests();
        finish();
    }

    // Returns the error details for MessagesActivity, or null when the input is valid
    public Bundle TestingData(){
        // Checks run in order, and the first failure fills the bundle and skips the rest. The
        // prefix checks come after the length checks, so substring(0,1) and substring(0,3) always
        // have enough characters. Example: "212345678901" with "0921234567" passes everything and
        // returns null, while "312345678901" fails the first-digit check and returns NidError.
        Bundle basket= null;
        if(nidEdit.getText().toString().trim().isEmpty()) {
            basket = new Bundle();
            basket.putString("message", getString(R.string.username_can_not_be_empty_message));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.NationalNum));

        }
        else if(nidEdit.length() != 12) {
            basket = new Bundle();
            basket.putString("message", getString(R.string.NidError));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.NationalNum));

        }
        else if(!nidEdit.getText().toString().substring(0,1).equals("2") && !nidEdit.getText().toString().substring(0,1).equals("1")) {
            basket = new Bundle();
            basket.putString("message", getString(R.string.NidError));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.NationalNum));

        }

        else if(phoneEdit.getText().toString().trim().isEmpty()) {
            basket = new Bundle();
            basket.putString("message", getString(R.string.username_can_not_be_empty_message));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.phone));

        }
        else if (phoneEdit.length() != 10){
            basket = new Bundle();
            basket.putString("message", getString(R.string.phoneError));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.phone));
        }
        else if(!phoneEdit.getText().toString().substring(0,3).equals("094") && !phoneEdit.getText().toString().substring(0,3).equals("092")) {
            basket = new Bundle();
            basket.putString("message", getString(R.string.phoneError));
            basket.putString("title", getString(R.string.input_error));
            basket.putString("field", getString(R.string.phone));
        }

        return  basket;
    }

    /**
     * Aborts pending requests before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }


}
