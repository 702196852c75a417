/*
 * Lists pay requests assigned to the current user, with pull-to-refresh. DoRequest sends a
 * "PayRequest"/"get_assigned_requests" call through MainActivity.privateRequest. On success,
 * ViewList turns data.DATASET.rows into InRequestList items and shows them through a new
 * InRequestlistAdapter. The first load and every swipe check connectivity first. Leaving the
 * screen aborts outstanding requests through MainActivity.requestManager.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InRequestActivity extends SuperActivity {

    private ListView requestsList;
    /**
     * One list reused across loads. ViewList clears it, and the adapter holds the same list
     * object.
     */
    private ArrayList<InRequestList> arrayItems = new ArrayList<InRequestList>();
    private HashMap<String, String> map;
    private String url;
    private ProgressBar progressBar;
    private SwipeRefreshLayout pullToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_in_request);

        hidden = (LinearLayout) findViewById(R.id.hiddin);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT", getString(R.string.font_type));
        requestsList = (ListView) findViewById(R.id.inReqListReq);

        pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
        // The indicator is shown before the first load. It is turned off when the connection check
        // finds none, when the list loads and when the request fails.
        pullToRefresh.setRefreshing(true);

        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
            pullToRefresh.setRefreshing(false);
            LoginActivity.showError(this, getString(R.string.check_internet));
        } else
            DoRequest();

        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
                    pullToRefresh.setRefreshing(false);
                    LoginActivity.showError(InRequestActivity.this, getString(R.string.check_internet));
                } else
                    DoRequest();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same redirect as in HomeActivity: when MainActivity.isNow is false, the app restarts at
        // MainActivity.
        if (!MainActivity.isNow) {
            LoginActivity.flag = false;
            startActivity(new Intent(this, MainActivity.class));
            finishAffinity();
        }

    }

    private void DoRequest() {
        try {
            APIHealper api = new APIHealper();
            String[] parameters = {"PayRequest", "get_assigned_requests"};
            MainActivity.privateRequest.restfulAPIAsyncRequest(api.getShowRequestParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(final Json responseData) throws Exception {


                    // The callback may run off the UI thread. The spinner and the list are updated
                    // here, on the UI thread.
                    runOnUiThread(() -> {
                        String err = LoginActivity.GetError(responseData.toString());
                        if (err != "null") {
                            pullToRefresh.setRefreshing(false);
                            LoginActivity.showError(InRequestActivity.this, err);
                        } else {
                            pullToRefresh.setRefreshing(false);
                            ViewList(responseData.toString());
                        }
                    });

                }

                @Override
                public void onFailure(final String error) {
                    runOnUiThread(() -> {
                        pullToRefresh.setRefreshing(false);
                        LoginActivity.showError(InRequestActivity.this, error);
                    });
                }
            });
        } catch (Exception e) {

        }
    }

    public void ViewList(String responseData) {
        // Parsing stops at the first bad row. Rows read before it stay in the list and are still
        // shown, because the adapter is set after the catch.
        arrayItems.clear();
        try {
            JSONObject response = new JSONObject(responseData);
            JSONObject dataset = response.getJSONObject("data").getJSONObject("DATASET");
            JSONArray rows = dataset.getJSONArray("rows");
            arrayItems.clear();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                arrayItems.add(new InRequestList(
                        row.getString("request_id"),
                        getDate(row.getLong("request_time")),
                        row.getString("amount"),
                        row.getString("description"),
                        row.getString("requester_username"),
                        row.getString("requester_name"),
                        row.getString("requester_username")

                ));
            }
        } catch (Exception e) {

        }
        requestsList.setAdapter(new InRequestlistAdapter(InRequestActivity.this, arrayItems));
    }

    /**
     * timeStamp is read as milliseconds since the epoch and formatted in the device's default time
     * zone.
     */
    private String getDate(long timeStamp) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timeStamp);
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
    }

    public void closeInRequestClicked(View view) {
        // Both exit paths abort outstanding requests, because onBackPressed below does so as well.
        MainActivity.requestManager.abortAllRequests();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        super.onBackPressed();
    }
}
