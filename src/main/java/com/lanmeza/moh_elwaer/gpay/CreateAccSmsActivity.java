/*
 * Runs the SMS confirmation step of registration: it shows the phone number passed from the
 * previous screen, takes a six-character PIN and posts a "confirmSMS" request. On success it moves
 * on to CreateAccDataActivity with the full name parsed from the response. A Timer counts down
 * from 10 once per second on the resend link, which stays disabled and gray until the count
 * reaches 0. resendBTNClicked posts "resendSMS" and, on success, resets the link and restarts the
 * countdown. The fields countdown, resendtext and progressDialog are shared by the timer, the
 * button handlers and the response callbacks, and are changed on the UI thread. Closing asks for
 * confirmation before aborting requests and finishing.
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateAccSmsActivity extends SuperActivity {
    public RelativeLayout base;
    private EditText pinEdit;
    /**
     * Seconds left before a resend is allowed; each tick shows it and then decrements it, and it
     * is set back to 10 when it reaches 0.
     */
    private int countdown=10;
    private TextView resendtext;
    private ProgressDialog progressDialog;
    public LinearLayout linearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_acc_sms);
        hidden=(LinearLayout) findViewById(R.id.hiddin);
        base = (RelativeLayout) findViewById(R.id.relativeLayoutAccSms);
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) CreateAccSmsActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(base.getWindowToken(), 0);

            }

        });

        TextView phoneText = (TextView) findViewById(R.id.phonetext);
        // Requires extras from CreateAccSimActivity.openProfile; when there are no extras,
        // getExtras returns null and the next line throws.
        Bundle bundle = getIntent().getExtras();
        phoneText.setText(bundle.getString("phone"));

        pinEdit = (EditText) findViewById(R.id.pinValueText);

        resendtext = (TextView) findViewById(R.id.resendtext);
            // Starts the link in the same disabled, gray state showing 10 that the timer's first
            // tick shows, so nothing changes visibly when the timer starts.
            resendtext.setText(getString(R.string.resend1)+" 10");
            resendtext.setEnabled(false);
                resendtext.setTextColor(getResources().getColor(R.color.colorgray));


        linearLayout = (LinearLayout) findViewById(R.id.LinearLayout03);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) CreateAccSmsActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(linearLayout.getWindowToken(), 0);

            }

        });
        // Started last, after resendtext is bound, since every tick writes to it.
        startTimer();
    }
    // Counts down once per second, then enables the resend link
    public  void startTimer(){

        // A new Timer is created on each call, and its tasks run on the timer's own thread, so
        // each tick posts the view changes to the UI thread. Trace: with delay 0 it shows 10 at
        // once, then 9 down to 1 each second. At about ten seconds the tick shows 0, cancels, and
        // switches to resend2.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the value before the decrement below, so the first tick shows 10
                        // and the eleventh shows 0.
                        resendtext.setText(getString(R.string.resend1)+" "+countdown);
                        if(countdown==0) {
                            // cancel() stops later ticks; the countdown stays at 10 for the next
                            // startTimer (a resend).
                            timer.cancel();

                            countdown = 10;
                            resendtext.setText(R.string.resend2);
                            resendtext.setEnabled(true);
                            resendtext.setTextColor(getResources().getColor(R.color.textonbluegreen));

                        }
                        else countdown--;


                    }

                });
            }
        }, 0, 1000);


    }

    /**
     * Submit handler: a PIN error is shown locally with showError, and no request is sent.
     */
    public void nextSmsBTNClick(View view) {
        String pinError=TestingData();
        // TestingData returns the same "0" literal when the PIN is valid, and identical literals
        // are interned, so only a real error message enters this branch.
        if(pinError != "0"){
        showError(this,pinError);
        }
        else{ showCustomDialog();
        try {
            APIHealper apiHealper =new APIHealper();
            // Sends the action name then the trimmed PIN; getConfirmSmsParameters receives them in
            // this order.
            String[] data = { "confirmSMS" ,pinEdit.getText().toString().trim()};
            MainActivity.privateRequest.restfulAPIAsyncRequest(apiHealper.getConfirmSmsParameters(data), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json result) throws Exception {
                    runOnUiThread(()->{

                        // The spinner is dismissed before either outcome, so it does not cover the
                        // error dialog or linger over the move to the next screen.
                        progressDialog.dismiss();
                        String error= LoginActivity.GetError(result.toString());
                        if(error != "null" ){
                            LoginActivity.showError(CreateAccSmsActivity.this,error);}

                        else{String nameval= GetFullName(result.toString());
                            openProfile(nameval);
                        }
                    });
                }


                @Override
                public void onFailure(String error) {
                    runOnUiThread(()->{

                        progressDialog.dismiss();
                        LoginActivity.showError(CreateAccSmsActivity.this,error);
                    });
                }
            });
        }
        catch (Exception e){}}
    }

    /**
     * Same spinner as the registration screen: outside taps do not close it, and it is centered
     * and sized 150 by 250 pixels after show().
     */
    public void showCustomDialog() {

        progressDialog=new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);

        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        progressDialog.getWindow().setLayout(150, 250);
    }

    /**
     * Used for local PIN errors; setCancelable(false) leaves OK as the only way to close it.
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
        // The button lookup only works after show(), so the recoloring follows it.
        Button okButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        okButton.setTextColor(Color.BLACK);
        doKeepDialog(dialog);
    }
    /**
     * Copies the current window attributes so other settings survive, then sets both dimensions to
     * WRAP_CONTENT.
     */
    private void doKeepDialog(Dialog dialog){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Hands the parsed name to CreateAccDataActivity under the "name" key and finishes, so back
     * from there skips this screen.
     */
    public void openProfile(String nameval) {
        Bundle basket = new Bundle();
        basket.putString("name", nameval);
        Intent intent = new Intent(this, CreateAccDataActivity.class);
        intent.putExtras(basket);
        startActivity(intent);
        finish();
    }

    /**
     * Close button: asks for confirmation first. Yes aborts requests and finishes via Login; No
     * just dismisses and keeps the PIN entry open.
     */
    public void ClosedAccSmsClicked(View view) {
       AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.TitleAcc))
                .setMessage(R.string.MessageAcc)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       Login();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        // Both buttons exist only after show(), hence the recoloring here.
        Button yesbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button nobutton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        yesbutton.setTextColor(Color.BLACK);
        nobutton.setTextColor(Color.BLACK);
        doKeepDialog(dialog);
    }

    /**
     * Aborts all outstanding requests and finishes this activity; it starts no other screen.
     */
    private void Login() {
        MainActivity.requestManager.abortAllRequests();
        finish();
    }

    /**
     * Reachable only once the countdown has re-enabled the link. On error the link stays enabled
     * so another resend can be tried; on success it returns to the disabled countdown state.
     */
    public void resendBTNClicked(View view) {
        showCustomDialog();
        try {
            APIHealper apiHealper =new APIHealper();
            // The array carries only the action name.
            String[] data = { "resendSMS" };
            MainActivity.privateRequest.restfulAPIAsyncRequest(apiHealper.getResendSmsParameters(data), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json result) throws Exception {
                    runOnUiThread(()->{

                        progressDialog.dismiss();
                        String error= LoginActivity.GetError(result.toString());
                        if(error != "null" ){
                            LoginActivity.showError(CreateAccSmsActivity.this,error);}

                        else{resendtext.setEnabled(false);
                            resendtext.setText(getString(R.string.resend1)+" 10");
                            resendtext.setTextColor(getResources().getColor(R.color.colorgray));
                            startTimer();
                        }
                    });
                }


                @Override
                public void onFailure(String error) {
                    runOnUiThread(() ->{
                        progressDialog.dismiss();
                        LoginActivity.showError(CreateAccSmsActivity.this,error);
                    });
                }
            });
        }
        catch (Exception e){}
    }

    // Returns the full name, or only the first name ("0" if missing) when parsing fails
    public String GetFullName( String result){
        String firstName= "0";
        try {

            // Expects data.DATASET.rows with at least one row; a missing key or an empty rows
            // array throws before firstName is set, so "0" is returned.
            JSONObject object= new JSONObject(result);
            JSONObject data= object.getJSONObject("data");
            JSONObject DATASET= data.getJSONObject("DATASET");
            JSONArray rows= DATASET.getJSONArray("rows");

            // Example: FirstName "A", SecondName "B", ThirdName "C" and FourthName "D" give "A B C
            // D"; if only FourthName is missing, getString throws after firstName is set and "A"
            // is returned.
            firstName = rows.getJSONObject(0).getString("FirstName");
            return firstName + " " + rows.getJSONObject(0).getString("SecondName")
                    + " " + rows.getJSONObject(0).getString("ThirdName")
                    + " " + rows.getJSONObject(0).getString("FourthName");

        }
        catch (Exception e){}

        return firstName;
    }

    /**
     * Returns the "0" literal when the PIN is valid, otherwise the pinError message;
     * nextSmsBTNClick relies on that literal.
     */
    public String TestingData(){
        String message=  "0";
        // length() counts raw characters, spaces included, while the request sends trimmed text;
        // "123456" passes and "12345" yields pinError.
        if (pinEdit.length() != 6){
            message= getString(R.string.pinError);
        }

        return  message;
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
