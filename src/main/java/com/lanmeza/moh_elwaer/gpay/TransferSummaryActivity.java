/*
 * Shows a summary of a pending transfer before it is confirmed. The source account and amount come
 * from the launching intent, while the recipient name and bank account are read from static fields
 * of TransferToActivity. The confirm button goes through confirmclick to DoRequest, which shows a
 * short toast. Close returns to HomeActivity and finishes this screen, and back defers to the
 * normal back handling. showError builds an alert that cannot be cancelled, with a black OK
 * button, and doKeepDialog shrinks its window to its content. GetError pulls an error message out
 * of a JSON response string.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class TransferSummaryActivity extends SuperActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView; Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transfer_summary);
        // Stores the layout in the hidden field inherited from SuperActivity.
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        TextView transferfromtxt = (TextView) findViewById(R.id.transferfrom2Text);
        TextView amounttxt = (TextView) findViewById(R.id.amount2Text);
        TextView toaccounttxt = (TextView) findViewById(R.id.toAccount2Text);
        // The source account and the amount come from the "acc_id_from" and "amount" extras, the
        // names the other transfer and payment screens pass them under.
        transferfromtxt.setText(getIntent().getStringExtra("acc_id_from"));
        amounttxt.setText(getIntent().getStringExtra("amount"));
        // The recipient values come from static fields of TransferToActivity, not from intent
        // extras, so they show whatever was last assigned there.
        toaccounttxt.setText(TransferToActivity.userNameTo);
        TextView bankacctext = (TextView) findViewById(R.id.bankaccTo2Text);
        bankacctext.setText(TransferToActivity.bankAccTo);

        // The dialog is only built here, with the transfer message, and touches outside it do not
        // dismiss it.
        progressDialog = new ProgressDialog(this,
                AlertDialog.THEME_HOLO_DARK);
        progressDialog.setMessage(getString(R.string.transfer));
        progressDialog.setCanceledOnTouchOutside(false);

    }

    private ProgressDialog progressDialog;

    public void close2buttonClicked(View view) {
        // Finishing after starting HomeActivity removes this summary from the back stack, so back
        // from home does not reopen it.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    public void backbutton2clicked(View view) {
        onBackPressed();
    }

    public void confirmclick(View view) {

        DoRequest();
    }

    private void DoRequest() {
        Toast.makeText(TransferSummaryActivity.this, "test1", Toast.LENGTH_SHORT).show();
    }

    public void showError(Context c, String er) {
        AlertDialog alertDialog = new AlertDialog.Builder(c)
                .setTitle(getString(R.string.error))
                .setMessage(er)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
        // getButton only returns the button once the dialog has been shown; before show() it would
        // be null and setTextColor would throw.
        Button okButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okButton.setTextColor(Color.BLACK);
        doKeepDialog(alertDialog);
    }

    private void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The dialog's current attributes are copied first, so only width and height change and
        // gravity, flags and theme values are kept.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    // Looks for the error message at the top level, then under "data" as "error" or "ERROR"
    public String GetError(String ERR) {
        try {
            return new JSONObject(ERR).getString("error");
        } catch (Exception t) {
            try {
                return new JSONObject(ERR).getJSONObject("data").getString("error");
            } catch (Exception nt) {
                // For example, {"data":{"ERROR":"x"}} fails the first two lookups and returns "x"
                // here.
                try {
                    return new JSONObject(ERR).getJSONObject("data").getString("ERROR");
                } catch (Exception nnt) {
                    // The literal string "null", not a null reference, is what callers test for to
                    // mean no error was found.
                    return "null";
                }
            }
        }
    }

    public void HomeClicked() {
        // Unlike close2buttonClicked, this leaves the summary on the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }
}
