/*
 * Shows the user's payment requests in a pull-to-refresh list. Both onCreate and every swipe check
 * connectivity and then call DoRequest, which sends the request through
 * MainActivity.privateRequest. Its callbacks move to the UI thread, stop the spinner, and either
 * show the error that LoginActivity.GetError extracts or pass the raw JSON to ViewList. ViewList
 * refills the shared arrayItems list from the response rows and binds a new RequestslistAdapter to
 * it. Closing or going back aborts pending requests through MainActivity.requestManager before the
 * activity ends.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecentRequestsActivity extends SuperActivity {
	private ProgressBar progressBar;
	private SwipeRefreshLayout pullToRefresh;
	/**
	 * ViewList clears and refills this list, and the adapter receives the same list object, so
	 * each refresh reuses it rather than replacing it.
	 */
	private ArrayList<RecentRequestsList> arrayItems = new ArrayList<RecentRequestsList>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws when the content
		// already exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ReplaceFont.replaceDefaultFont(this, "DEFAULT", this.getString(R.string.font_type));
		setContentView(R.layout.activity_recent_requests);

		// Sets the hidden field inherited from SuperActivity, which this class does not declare.
		hidden = (LinearLayout) findViewById(R.id.hiddin);

		progressBar = (ProgressBar) findViewById(R.id.secondBarReq);
		// MULTIPLY tints the spinner drawable with the given colour.
		progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff083860"), PorterDuff.Mode.MULTIPLY);
		progressBar.setVisibility(View.GONE);

		pullToRefresh = (SwipeRefreshLayout) findViewById(R.id.RecReqpullToRefresh);

		// The spinner starts before the first request. The offline check and the success, failure
		// and exception paths in DoRequest each turn it off.
		pullToRefresh.setRefreshing(true);

		if(!MainActivity.isConnectedToInternet(getApplicationContext())){
			pullToRefresh.setRefreshing(false);
			LoginActivity.showError(this, getString(R.string.check_internet));
		}else{
			DoRequest();
		}

		// Each swipe repeats the onCreate check, so no request is sent while offline and the
		// spinner is turned off at once.
		pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if(!MainActivity.isConnectedToInternet(getApplicationContext())){
					pullToRefresh.setRefreshing(false);
					LoginActivity.showError(RecentRequestsActivity.this, getString(R.string.check_internet));
				}else{
					DoRequest();
				}
			}
		});
	}

	/**
	 * Builds the parameter dictionary with APIHealper, then sends it asynchronously. Only ViewList
	 * or an error dialog reacts to the reply.
	 */
	private void DoRequest(){
		try {
			APIHealper apiHealper = new APIHealper();
			// This pair is passed to getPaymentRequestsParameters, which turns it into the request
			// dictionary.
			String[] parameters = new String[]{"PayRequest", "get_payment_requests"};
			Dictionary<String, Object> requetsParam = apiHealper.getPaymentRequestsParameters(parameters);
			MainActivity.privateRequest.restfulAPIAsyncRequest(requetsParam, new IResponseHandler<Json>() {
				@Override
				public void onSuccess(Json response) throws Exception {
					// The views are touched here, so the work is posted to the UI thread in case
					// the handler runs on another thread.
					runOnUiThread(() -> {
						pullToRefresh.setRefreshing(false);
						String error = LoginActivity.GetError(response.toString());
						if(error != "null"){
							LoginActivity.showError(RecentRequestsActivity.this, error);
						}else{
							ViewList(response.toString());
						}
					});
				}

				@Override
				public void onFailure(String errorMessage) {
					runOnUiThread(() -> {
						pullToRefresh.setRefreshing(false);
                        LoginActivity.showError(RecentRequestsActivity.this, errorMessage);
					});
				}
			});
		} catch (Exception err) {
			pullToRefresh.setRefreshing(false);
		}
	}

    /**
     * Shows a non-cancellable dialog with one OK button that closes it.
     */
    public void showError(Context mainContext, String text){
        AlertDialog alertDialog = new AlertDialog.Builder(mainContext)
            .setTitle(getString(R.string.error))
            .setMessage(text)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
        // getButton returns a button only after show() has built the dialog, so the colour is set
        // after show().
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

		doKeepDialog( alertDialog );
    }

	/**
	 * Copies the dialog window's current attributes first, so the rest are kept and only width and
	 * height change to WRAP_CONTENT.
	 */
	private void doKeepDialog(Dialog dialog){
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		dialog.getWindow().setAttributes(lp);
	}

	/**
	 * Expects JSON shaped as {"data":{"DATASET":{"rows":[[...],...]}}}, where each row is a
	 * positional array read by index.
	 */
	public void ViewList(String res) {
		// Cleared first so that a repeated refresh does not append duplicate rows.
		arrayItems.clear();

		ListView lv = (ListView) findViewById(R.id.listReq);

		try {
			JSONObject js = (new JSONObject(res)).getJSONObject("data");

			js = js.getJSONObject("DATASET");
			JSONArray dataArray = js.getJSONArray("rows");

			for (int i = 0; i < dataArray.length(); ++i) {
				JSONArray jsonArray = dataArray.getJSONArray(i);
				String is_payed = "";
				// Index 4 is read as a boolean only to choose the localized paid or not-paid
				// label.
				if (jsonArray.getBoolean(4))
					is_payed = getString(R.string.paid);
				else
					is_payed = getString(R.string.notpaid);

         		// Index 1 is epoch milliseconds. For example, in a UTC time zone, 86400000 formats
         		// as "1970-01-02 00:00:00".
         		String reqDate = getDate(jsonArray.getLong(1));

                RecentRequestsList MyRequest;
                // The indexes map in order to request_id, request_time, amount, description,
                // is_payed, pay_time and requester_user_no. The localized label goes to payValue,
                // and the formatted date goes to reqDate.
                MyRequest = new RecentRequestsList(jsonArray.getString(0), jsonArray.getString(1), jsonArray.getString(2),
                        jsonArray.getString(3), jsonArray.getString(4), jsonArray.getString(5), jsonArray.getString(6),
                        is_payed, reqDate);
                arrayItems.add(MyRequest);
			}
		} catch (Exception err) {

		}

		// The adapter is bound even when no rows were read, so the list then shows empty.
		lv.setAdapter(new RequestslistAdapter(this, arrayItems));
	}

   /**
    * Formats with a 24-hour pattern in the device's default time zone.
    */
   private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", cal).toString();
    }

	/**
	 * Looks for the message at the top-level "error" key, then at data.error, then at data.ERROR,
	 * and returns the string "null" if none exists. For example, {"data":{"ERROR":"x"}} returns
	 * "x".
	 */
	public String GetError(String res) {
		String error = "null";
        try {
            JSONObject js1 = (new JSONObject(res));
            error = js1.getString("error");
        } catch (Exception err1) {
            try {
                JSONObject js1 = (new JSONObject(res)).getJSONObject("data");
                error = js1.getString("error");
            } catch (Exception err) {
                try {
                    JSONObject js1 = (new JSONObject(res)).getJSONObject("data");
                    error = js1.getString("ERROR");
                } catch (Exception err2) {
                }
            }
        }
		return error;
	}

	/**
	 * Aborts every pending request before finishing, so no reply arrives for this screen.
	 */
	public void closeRecentRequestClicked(View v) {
		MainActivity.requestManager.abortAllRequests();
		finish();
	}

	public void addRequestclicked(View v) {
		Intent intent = new Intent(this, AddRequestActivity.class);
		startActivity(intent);
		// Finishing here means going back from AddRequestActivity does not return to this list.
		finish();
	}


	@Override
	public void onBackPressed() {
		// Aborts pending requests before the default back handling closes the activity.
		MainActivity.requestManager.abortAllRequests();
		super.onBackPressed();
	}
}
