/*
 * Shows the logged-in user's bank accounts. It requests them through MainActivity's shared
 * privateRequest, parses the returned rows into the static arrayItems list and binds that list to
 * a ListView through MyAdapter. The load runs on create and again on each swipe refresh, and the
 * flag field decides whether a blocking progress dialog appears. It also sets MainActivity's
 * static isNow and isMainActivitey, and on resume sends the user back to MainActivity if isNow has
 * become false.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBankActivity extends SuperActivity {

    /**
     * A static list shared across instances; ViewList clears and refills it on each load.
     */
    public static ArrayList<MyClassList> arrayItems = new ArrayList<MyClassList>();
    public TextView welcomeText;
    private ListView accountsList;
    private ProgressBar progressBar;
    private MyAdapter myAdapter;
    private ProgressDialog progressDialog;
    /**
     * True for the first load, so a progress dialog is shown and then dismissed. A swipe refresh
     * sets it to false and nothing sets it back, so later loads run without a dialog.
     */
    private boolean flag = true;
    private SwipeRefreshLayout swip;
    public SharedPreferences myShared = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_bank);

        myShared = getSharedPreferences("MyPreve", Context.MODE_PRIVATE);

        hidden = (LinearLayout) findViewById(R.id.hiddin);


        MainActivity.isMainActivitey=true;

        welcomeText = (TextView) findViewById(R.id.WelcomeText2);
        welcomeText.setText(welcomeText.getText() + " " + myShared.getString("name", null));
        swip = (SwipeRefreshLayout) findViewById(R.id.swiperefresh1);
        swip.setRefreshing(false);
        // MainActivity.myBankClicked reads this to open this screen directly instead of sending
        // the user to log in.
        MainActivity.isNow=true;
        accountsList = (ListView) findViewById(R.id.list1);
        progressBar = (ProgressBar) findViewById(R.id.secondBar);
        progressBar.setVisibility(View.GONE);

        flag = true;

        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
            LoginActivity.showError(this, getString(R.string.check_internet));

        } else {
            openProfile();
        }

        swip.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                flag = false;
                if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
                    LoginActivity.showError(MyBankActivity.this, getString(R.string.check_internet));

                } else {
                    openProfile();
                }

                // Runs right after the request is sent, so the swipe spinner stops before the
                // response arrives.
                swip.setRefreshing(false);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // If isNow has been cleared elsewhere while this screen was away, it starts MainActivity
        // and finishes this activity along with those below it that share its affinity.
        if(!MainActivity.isNow){

            LoginActivity.flag = false;
            Intent intent = new Intent(MyBankActivity.this, MainActivity.class);
            startActivity(intent);
            finishAffinity();

        }

    }

    @Override
    public void onBackPressed() {
        // Cancels any pending requests on the shared manager before leaving.
        MainActivity.requestManager.abortAllRequests();

        super.onBackPressed();
    }

    /**
     * Sends the Accounts / bank_accounts request and dismisses the dialog in the callback only
     * when flag is set. A session-expired error opens LoginActivity and finishes this screen, and
     * the error is still shown; any other error is only shown. An exception while building the
     * request is swallowed.
     */
    private void openProfile() {
        if (flag) {
            showCustomDialog();
        }

        try {
            APIHealper apiHealper = new APIHealper();
            String[] parameters = {"Accounts", "bank_accounts"};

            MainActivity.privateRequest.restfulAPIAsyncRequest(apiHealper.getBankAccountsParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json response) {
                    runOnUiThread(() -> {
                        if (flag) {
                            progressDialog.dismiss();
                        }
                        String err = LoginActivity.GetError(response.toString());
                        if (err != "null") {
                            // The message is matched by its prefix, so the server may add text
                            // after it.
                            if (err.startsWith("Your session has expired")) {
                                LoginActivity.flag = false;
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                startActivity(intent);
                                finish();
                            }
                            LoginActivity.showError(MyBankActivity.this, err);
                        } else {
                            ViewList(response.toString());
                        }

                    });
                }

                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> {
                        if (flag) {
                            progressDialog.dismiss();
                        }
                        LoginActivity.showError(MyBankActivity.this, errorMessage);

                    });
                }
            });

        } catch (Exception e) {


        }
    }

    public void menuClicked(View view) {
        Intent reg = new Intent(MyBankActivity.this, HomeActivity.class);
        startActivity(reg);
    }

    public void homeclicked(View view) {
        MainActivity.requestManager.abortAllRequests();

        finish();
    }


    /**
     * Expects {"data":{"DATASET":{"rows":[...]}}}, with bank_account_id, acc_type and balance
     * strings in each row. Rows are added in order until one fails to parse. The exception is
     * swallowed, so the list keeps the rows read so far, or the previous items if the envelope
     * itself fails, and a new adapter is bound in every case.
     */
    public void ViewList(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONObject data = jsonObj.getJSONObject("data");
            JSONObject dataset = data.getJSONObject("DATASET");
            JSONArray rows = dataset.getJSONArray("rows");


            arrayItems.clear();

            for (int i = 0; i < rows.length(); i++) {
                JSONObject js = rows.getJSONObject(i);
                // The flag argument is always false here; MyClassList derives the short id from
                // bank_account_id.
                arrayItems.add(new MyClassList(js.getString("bank_account_id"), js.getString("acc_type"), js.getString("balance"), false));
            }

        } catch (Exception e) {
        }
        myAdapter = new MyAdapter(this, arrayItems);
        accountsList.setAdapter(myAdapter);
    }

    /**
     * Replaces progressDialog with a new 150 by 250 pixel spinner that taps outside it cannot
     * dismiss.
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
