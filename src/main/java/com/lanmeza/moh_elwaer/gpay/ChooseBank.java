/*
 * Shows the banks a user can ask to link an account with, each marked as linked, in process or not
 * linked. On create it first fetches the user's existing link requests; when they arrive, ViewList
 * merges them with the bank list cached under "banks" in MainActivity.myShared and binds the
 * result through ChooseBankAdapter. The adapter writes the tapped bank's affiliation id into the
 * static bankid, which linkAccountClicked sends as a link request. The static flag, set outside
 * this class, shows the skip button and makes the success dialog open MainActivity instead of just
 * closing this screen.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ChooseBank extends SuperActivity {
    /**
     * Static, and the adapter holds this same list object; ViewList clears and refills it on every
     * call.
     */
    public static ArrayList<BankModle> bankList = new ArrayList<>();
    ListView listFrom;
    Button skip;
    /**
     * Affiliation id of the selected bank, written by ChooseBankAdapter's click handlers; 0 means
     * nothing is selected, which linkAccountClicked rejects.
     */
    public static int bankid = 0;
    private ChooseBankAdapter myAdapter;
    /**
     * Static, so it keeps its value across instances of this screen until changed elsewhere.
     */
    public static boolean flag = false;
    /**
     * Rows from the link_bank_requests reply; in each row index 0 is matched against a bank's
     * affiliation id and index 3 decides linked versus in process.
     */
    JSONArray links = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_choose_bank);

        hidden = (LinearLayout) findViewById(R.id.hiddin);
        skip = (Button) findViewById(R.id.skipBtn);
        listFrom = (ListView) findViewById(R.id.listFrom);

        // Cleared so a selection left from an earlier visit to this screen cannot be sent.
        bankid = 0;
        if(flag){
            skip.setVisibility(View.VISIBLE);
        }

        // The bank list is built only after this request succeeds, because ViewList reads links.
        getLinkBankRequests();
    }

    public void logoout33Clicked(View view) {
        finish();
    }

    /**
     * Builds one BankModle per entry of the cached "banks" JSON, using ar_name when R.string.lang
     * is "ar" and en_name otherwise. A JSONException stops the loop, but the adapter is still set
     * with the rows added so far.
     */
    public void ViewList() {

        try {
            bankList.clear();
            JSONArray jsonData = new JSONArray(MainActivity.myShared.getString("banks", ""));
            for (int i = 0; i < jsonData.length(); i++) {
                BankModle bankModle = new BankModle();
                // Read as a double and truncated, so an id sent as 12.0 becomes 12.
                int id = (int) jsonData.getJSONObject(i).getDouble("affiliation_id");
                bankModle.setAffiliation_id(id);
                if (getString(R.string.lang).equals("ar")) {
                    bankModle.setBankName(jsonData.getJSONObject(i).getString("ar_name"));
                } else {
                    bankModle.setBankName(jsonData.getJSONObject(i).getString("en_name"));
                }
                // Every link row with this bank's id is checked and the last match wins; with no
                // matching row the status is not set here, which the adapter shows as not linked.
                for (int x = 0; x < links.length(); x++) {
                    if (links.getJSONArray(x).getInt(0) == id) {
                        // org.json's JSONObject.NULL reports itself equal to null, so this detects
                        // a JSON null at index 3: that gives 1 (in process), any other value gives
                        // 2 (linked).
                        if (links.getJSONArray(x).get(3).equals(null))
                            bankModle.setLinked(1);
                        else
                            bankModle.setLinked(2);
                    }
                }

                bankList.add(bankModle);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        myAdapter = new ChooseBankAdapter(this, bankList);
        listFrom.setAdapter(myAdapter);
    }

    /**
     * Sends request_link_bank with the selected id and shows a confirmation dialog on a reply
     * without error; with no selection it shows select_bank_message. Exceptions thrown while
     * building or sending the request are swallowed.
     */
    public void linkAccountClicked(View view) {
        if (bankid != 0) {
            try {
                APIHealper api = new APIHealper();
                String[] parameters = {"Accounts", "request_link_bank", bankid + ""};
                MainActivity.privateRequest.restfulAPIAsyncRequest(api.getLinkAccountParameters(parameters), new IResponseHandler<Json>() {
                    @Override
                    public void onSuccess(final Json json) throws Exception {
                        // The reply is handled on the UI thread because it shows dialogs.
                        ChooseBank.this.runOnUiThread(() -> {

                            String error = LoginActivity.GetError(json.toString());
                            // The string "null" from GetError is taken to mean the reply carried
                            // no error.
                            if (error != "null") {
                                LoginActivity.showError(ChooseBank.this, error);

                            } else {
                                showMessage(ChooseBank.this, getString(R.string.link_request_message));

                            }

                        });

                    }

                    @Override
                    public void onFailure(String message) {
                        ChooseBank.this.runOnUiThread(() -> LoginActivity.showError(ChooseBank.this, message));
                    }
                });
            } catch (Exception e) {
            }
        } else {
            LoginActivity.showError(this, getString(R.string.select_bank_message));
        }

    }

    /**
     * Non-cancelable dialog whose OK button opens MainActivity when flag is set and otherwise
     * closes this screen.
     */
    private void showMessage(Context context, String msg) {
        AlertDialog alert = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(context.getString(R.string.error))
                .setMessage(msg)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(false)
                .setNegativeButton(context.getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (flag) {
                            openMainActivity();
                        } else {
                            finish();
                        }
                    }
                }).show();
        // Dialog buttons exist only after show(), so recolouring must come after it.
        Button negButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        negButton.setTextColor(Color.parseColor("#ffFFB012"));
        doKeepDialog(alert);
    }

    /**
     * Copies the window's current attributes and sets both dimensions to wrap content, so the
     * dialog sizes to its content rather than the theme's default width.
     */
    private static void doKeepDialog(Dialog dialog) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * On a reply without error, stores data.DATASET.rows into links and builds the list; on an
     * error reply, a parse failure or a request failure the list stays empty.
     */
    public void getLinkBankRequests() {
        try {
            APIHealper api = new APIHealper();
            String[] parameters = {"Accounts", "link_bank_requests"};
            MainActivity.privateRequest.restfulAPIAsyncRequest(api.getLinkRequestsParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(final Json json) throws Exception {
                    ChooseBank.this.runOnUiThread(() -> {

                        String error = LoginActivity.GetError(json.toString());
                        if (error != "null") {
                            LoginActivity.showError(ChooseBank.this, error);

                        } else {
                            try {

                                links = new JSONArray(json.getJson("data").getJson("DATASET").getJsonArray("rows"));
                                ViewList();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    });

                }

                @Override
                public void onFailure(String message) {
                    ChooseBank.this.runOnUiThread(() -> LoginActivity.showError(ChooseBank.this, message));
                }
            });
        } catch (Exception e) {
        }
    }

    public void skipClicked(View view) {
        openMainActivity();
    }

    /**
     * finishAffinity closes this screen and the ones below it in the task, so Back from
     * MainActivity does not return here.
     */
    private void openMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finishAffinity();
    }
}
