/*
 * Shows one account's statement: a balance header above a list of transactions fetched from the
 * server, with pull-to-refresh and a footer button for loading more rows. onCreate reads the
 * account type, balance and id from the launching intent, then openProfile requests the first
 * page. Each successful response goes through ViewList, which appends rows to the shared
 * arrayItems list, records the last row's timestamp in laststamp, rebuilds the adapter and then
 * calls GetAccountBalance to refresh the header. The footer button calls getData, which sends
 * laststamp with the request and appends the rows it gets back to the same list. A refresh clears
 * arrayItems before requesting again, so the list restarts from the first page.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmeza.framework.utils.data.Dataset;
import com.lanmeza.framework.utils.http.HttpDataset;
import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.utils.datastructure.Json;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementActivity extends SuperActivity implements FastFrpListener<Dataset, Dataset.Events> {
    /**
     * Created by showCustomDialog, so it exists only when openProfile ran with flag true; that is
     * why the openProfile callbacks dismiss it only under the same flag.
     */
    private ProgressDialog progressDialog;
    private ListView transactionsList;
    private SwipeRefreshLayout swip;
    private TextView balance;
    private ImageView loadImage;
    /**
     * Inflated footer row; ViewList attaches it when a page has 20 or more rows and detaches it
     * otherwise.
     */
    private FrameLayout footerLayout;
    private HttpDataset dataset;
    private String acc_id;
    /**
     * Timestamp of the last row of the most recent page, sent by getData as an extra request
     * parameter; empty until a page has been parsed.
     */
    private String laststamp = "";
    /**
     * Number of items that were in the list before the latest page was appended, used to scroll to
     * where the new rows begin.
     */
    private int row = 0;
    /**
     * Backing list for every adapter built in ViewList; pages append to it, and the first load and
     * each refresh clear it first.
     */
    private ArrayList<StatementList> arrayItems = new ArrayList<StatementList>();
    StatementlistAdapter myAdapter;





    //when the activty start
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws when the
        // content is already set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_statement);

        //get the hiddin linear
        hidden = findViewById(R.id.hiddin);

        //get ids
        TextView accType = findViewById(R.id.acctypetext);
        balance = findViewById(R.id.balancetexet2);
        loadImage = findViewById(R.id.stLoad);
        transactionsList = findViewById(R.id.list2);
        swip = findViewById(R.id.swiperefresh);
        // Inflated with no parent; it is attached to the list only through addFooterView in
        // ViewList.
        footerLayout = (FrameLayout)getLayoutInflater().inflate(R.layout.footerview, null);
        loadImage = footerLayout.findViewById(R.id.stLoad);

        //get titel name
        Bundle extras = getIntent().getExtras();
        // The intent must carry acc_type, acc_balance and acc_id; without any extras getExtras
        // returns null and this line throws.
        accType.setText(extras.getString("acc_type"));

        //set account balance
        // A null or non-numeric acc_balance extra throws here and stops onCreate.
        double accountBalance = Double.parseDouble(extras.getString("acc_balance"));
        // "0.000" always prints three decimals and keeps a lone leading zero: 12.5 becomes
        // "12.500", 0.5 becomes "0.500".
        DecimalFormat df = new DecimalFormat("0.000");
        balance.setText(df.format(accountBalance) + " " + getString(R.string.money));

        //get account id
        acc_id = extras.getString("acc_id");


        arrayItems.clear();
        // true shows the modal progress dialog; the swipe handler below passes false because the
        // swipe spinner already shows progress.
        openProfile(true);


        swip.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Clearing first makes the refreshed response replace the list rather than
                        // be appended to the old rows.
                        arrayItems.clear();

                        openProfile(false);
                    }
                }
        );
    }



    /**
     * Requests the first statement page for acc_id. Both callbacks post their work to the UI
     * thread because they touch views, and both stop the swipe spinner whatever the outcome.
     */
    private void openProfile(final Boolean flag) {
        if (flag){
            showCustomDialog();
        }


        try {
            //add parameters to api
            APIHealper api = new APIHealper();
            // Module, action and account id handed to APIHealper to build the request; getData
            // sends the same entries plus laststamp.
            String[] parameters = {"Accounts", "statement",acc_id};

            //make function call
            MainActivity.privateRequest
                    .restfulAPIAsyncRequest(api.getStatementParameters(parameters), new IResponseHandler<Json>() {
                        @Override
                        public void onSuccess(final Json data) throws Exception {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag){
                                        progressDialog.dismiss();
                                    }

                                    //check the response if contain error
                                    String error = LoginActivity.GetError(data.toString());
                                    if (error != "null") {
                                        LoginActivity.showError(StatementActivity.this, error);
                                        swip.setRefreshing(false);

                                    } else {
                                        // ViewList appends the page and also starts a second
                                        // request to refresh the balance header.
                                        ViewList(data.toString(), acc_id);
                                        swip.setRefreshing(false);



                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String errorContent) {
                            //display the error if true
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flag){
                                        progressDialog.dismiss();
                                    }

                                    LoginActivity.showError(StatementActivity.this, errorContent);
                                    swip.setRefreshing(false);

                                }
                            });

                        }
                    });
        }catch (Exception e){

        }
    }


    //get more statement list
    private void getData() {
        // Loads further rows for the footer button; unlike openProfile it shows no progress
        // dialog.
        try {
            //add parameters to api
            APIHealper api = new APIHealper();
            // laststamp is the fourth entry; before any page has been parsed it is still the empty
            // string.
            String[] parameters = {"Accounts", "statement",acc_id,laststamp};

            //make function call
            MainActivity.privateRequest
                    .restfulAPIAsyncRequest(api.getStatementTimeStampParameters(parameters), new IResponseHandler<Json>() {
                        @Override
                        public void onSuccess(final Json data) throws Exception {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {


                                    //check the response if contain error
                                    String error = LoginActivity.GetError(data.toString());
                                    if (error != "null") {
                                        LoginActivity.showError(StatementActivity.this, error);

                                    } else {
                                        ViewList(data.toString(), acc_id);
                                        swip.setRefreshing(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String errorContent) {
                            //display the error if true
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginActivity.showError(StatementActivity.this, errorContent);
                                    swip.setRefreshing(false);

                                }
                            });

                        }
                    });
        }catch (Exception e){

        }
    }




    //viewlist of the response statement
    public void ViewList(String jsonInString, String acc_id) {
        // Expects data.DATASET with a rows array and datasetinfo.rowCount. A missing key or field
        // throws, the rest of the try is skipped, and the adapter is still rebuilt from the rows
        // added before the failure.
        try {
            JSONObject response = new JSONObject(jsonInString);
            JSONObject data = (JSONObject) response.get("data");

            JSONObject datasetJson = (JSONObject) data.get("DATASET");
            JSONArray arrayresponse = datasetJson.getJSONArray("rows");

            JSONObject datasetInfo = datasetJson.getJSONObject("datasetinfo");
            int numOrder = datasetInfo.getInt("rowCount");

            //if the response has 20 rows or more then show the load more footer
            if (numOrder < 20) {
               transactionsList.removeFooterView(footerLayout);
            } else {
                // Removing before adding keeps a second copy of the footer from being attached
                // when full pages arrive in a row.
                transactionsList.removeFooterView(footerLayout);
                transactionsList.addFooterView(footerLayout);
            }


            //get values
            for (int i = 0; i < arrayresponse.length(); i++) {
                JSONObject curr = arrayresponse.getJSONObject(i);
                arrayItems.add(new StatementList(acc_id,curr.getString("timestamp"),curr.getString("datetime")
                        ,curr.getString("description"),curr.getString("amount"),curr.getString("balance")));
                // Overwritten on every pass, so after the loop it holds the last row's timestamp;
                // an empty rows array leaves the previous value.
                laststamp = arrayresponse.getJSONObject(arrayresponse.length() - 1).getString("timestamp");
            }

            // Example: 20 items before and 20 appended gives size 40 and row 20, the index of the
            // first new row; on a first page row is 0 and no scroll happens.
            row = arrayItems.size() - arrayresponse.length();


        } catch (Exception e) {
        }


        //add adapter
            myAdapter = new StatementlistAdapter(StatementActivity.this,arrayItems);
            // A new adapter is set on each page, and setting an adapter returns the list to the
            // top, so the scroll below brings the user back to the new rows.
            transactionsList.setAdapter(myAdapter);

        if (row > 0) {
            // Lands two rows above the first new row so the end of the earlier page stays in view;
            // row 20 selects position 18.
            transactionsList.setSelection(row - 2);
            transactionsList.smoothScrollToPosition(row - 2);
        }

        // Runs after every page, including refreshes, so the balance header is requested again
        // each time.
        GetAccountBalance();

    }

    //refresh the account balance
    private void GetAccountBalance() {
        // Sends the same first-page statement request as openProfile but uses only the balance
        // from it; its failures show a message and leave the refresh spinner alone.
        try {
            //add parameters to api
            APIHealper api = new APIHealper();
            String[] parameters = {"Accounts", "statement",acc_id};

            //make function call
            MainActivity.privateRequest
                    .restfulAPIAsyncRequest(api.getStatementParameters(parameters), new IResponseHandler<Json>() {
                        @Override
                        public void onSuccess(final Json data) throws Exception {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    //check the response if contain error
                                    String error = LoginActivity.GetError(data.toString());
                                    if (error != "null") {
                                        LoginActivity.showError(StatementActivity.this, error);

                                    } else {
                                        ViewBalance(data.toString());




                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(final String errorContent) {
                            //display the error if true
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoginActivity.showError(StatementActivity.this, errorContent);

                                }
                            });

                        }
                    });
        }catch (Exception e){

        }
    }
    //view the statement balance
    public void ViewBalance(String jsonInString) {
        try {
            JSONObject response = new JSONObject(jsonInString);
            JSONObject data = (JSONObject) response.get("data");

            JSONObject datasetJson = (JSONObject) data.get("DATASET");
            JSONArray arrayresponse = datasetJson.getJSONArray("rows");


            // The first row's balance is taken as the account balance; an empty rows array throws
            // and the header keeps its old text.
            JSONObject firstRow = arrayresponse.getJSONObject(0);


            //set account balance
            double accountBalance = Double.parseDouble(firstRow.getString("balance"));
            // Same three-decimal format as onCreate: 7 becomes "7.000".
            DecimalFormat df = new DecimalFormat("0.000");
            balance.setText(df.format(accountBalance) + " " + getString(R.string.money));


        } catch (Exception e) {
        }

    }

    //click at the back button
    public void accountbutton22clicked(View view) {
        // Pending requests are aborted before leaving; onBackPressed aborts them as well.
        MainActivity.requestManager.abortAllRequests();

        onBackPressed();
    }

    //click at the back button of the phone
    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }

    //go to the home screen
    public void menu22Clicked(View view) {
        // HomeActivity is started without finishing this screen, so it stays in the back stack.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    //click at the load images
    public void stLoadButtonclicked(View view) {
        // Handler for the footer's load button.
        getData();
    }

    /**
     * Returns the on-screen row for pos when it is visible, otherwise a fresh detached view from
     * the adapter. Example: first visible 10 with 6 children covers 10 to 15, so pos 12 maps to
     * child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    public void showCustomDialog() {

        // Touches outside the dialog do not close it; the window is centered and sized after
        // show() so the layout applies to the shown window.
        progressDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyle);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        progressDialog.getWindow().setGravity (Gravity.CENTER);

        progressDialog.getWindow().setLayout (150,250);

    }

    @Override
    public void on(Dataset me, Dataset.Events event, Object args) {

    }

    @Override
    public void log(Dataset me, LogType type, String message) {

    }

    @Override
    public void error(Dataset me, String message, Throwable error) {

    }

}
