/*
 * Takes a PIN from the user and pays a pending payment request with it. onCreate reads the request
 * id, requester username, amount and recipient id from the intent extras, and the signed-in user
 * from MainActivity.myShared. pinNumberButtonClicked shows a spinner and sends a pay call through
 * MainActivity.publicRequest; once the response is checked, it either shows the error or hands
 * recipient and amount to PymentConfirmationActivity. The close and back actions abort every
 * request held by MainActivity.requestManager before leaving.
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

public class PinNumberActivity extends SuperActivity {
    private EditText pinText;
    public RelativeLayout base;
    /**
     * user_id is the signed-in payer read from shared preferences, while userTo holds the intent's
     * "user_id" extra, which is the recipient passed on to the confirmation screen.
     */
    private String user_id, request_id, amount, requesterUsername,userTo;
    /**
     * Set by showCustomDialog before the request is sent; both response callbacks dismiss it.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pin_number);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        Bundle extras = getIntent().getExtras();
        request_id = extras.getString("request_id");
        requesterUsername = extras.getString("requester_username");
        amount = extras.getString("amount");
        user_id = MainActivity.myShared.getString("user", null);
        userTo = extras.getString("user_id");
        base = (RelativeLayout) findViewById(R.id.relativeLayoutPin);
        // Tapping the layout background hides the soft keyboard opened by the PIN field.
        base.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });
        pinText=(EditText) findViewById(R.id.pinValueText);
    }
    public void pinNumberButtonClicked(View view) {
        showCustomDialog();
        try{
            APIHealper healper = new APIHealper();
            // Values are positional for APIHealper.getPayParameters: action group, action, request
            // id, requester, payer, then the PIN, where trim turns " 1234 " into "1234".
            String[] parameters = new String[]{"PayRequest", "pay", request_id, requesterUsername, user_id, pinText.getText().toString().trim()};
            MainActivity.publicRequest.restfulAPIAsyncRequest(healper.getPayParameters(parameters), new IResponseHandler<Json>()
            {
                @Override
                public void onSuccess(Json json) throws Exception {
                    // UI work from the callback is posted with runOnUiThread, and the result of
                    // LoginActivity.GetError decides between showing that error and opening the
                    // confirmation screen.
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        String issue = LoginActivity.GetError(json.toString());
                        if (issue != "null")
                            LoginActivity.showError(PinNumberActivity.this, issue);
                        else
                            MainClicked();

                    });
                }
                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> {
                    progressDialog.dismiss();
                    LoginActivity.showError(PinNumberActivity.this,errorMessage);
                 });
                }
            });
        }
        catch (Exception ex){

        }
    }
    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }
    /**
     * The recipient goes under "user_id" because PymentConfirmationActivity reads that key;
     * finishAffinity closes this activity and those below it in the task, so back does not return
     * to the PIN screen.
     */
    public void MainClicked() {
        Bundle bundle= new Bundle();
        bundle.putString("user_id",userTo);
        bundle.putString("amount",amount);
        Intent intent =new Intent(this, PymentConfirmationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finishAffinity();
    }

    public void pinClosebuttonClicked(View view) {
        // Pending calls, including an unfinished pay request, are aborted before the task is
        // replaced by a fresh MainActivity.
        MainActivity.requestManager.abortAllRequests();
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }
    public void pinimage44clicked(View view) {
        MainActivity.requestManager.abortAllRequests();
        onBackPressed();
    }

    /**
     * Every back path, including pinimage44clicked, aborts pending requests before the default
     * back handling runs.
     */
    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }
}
