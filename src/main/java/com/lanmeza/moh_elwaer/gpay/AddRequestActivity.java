/*
 * Form that creates a payment request. The button checks connectivity and the required fields,
 * then sends module PayRequest, action add_payment_request and the three inputs through
 * MainActivity.privateRequest. On a response with a request id it opens QRViewActivity for that id
 * and finishes. A modal spinner covers the screen from the send until the success or failure
 * callback, and both callbacks move to the UI thread. Back and the close button abort pending
 * requests and reopen RecentRequestsActivity.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.moh_elwaer.gpay.utils.DecimalDigitsInputFilter;
import com.lanmeza.utils.datastructure.Json;

/**
 * Creates a payment request for an amount, with a description, addressed to the user name of the
 * one who is to pay it. A created request opens in QRViewActivity, the way the requests list
 * opens an unpaid one.
 */
public class AddRequestActivity extends SuperActivity {

    /**
     * Root layout: its clicks hide the keyboard, and its window token is the one the keyboard is
     * hidden for.
     */
    private RelativeLayout base;
    private EditText amountEdit;
    private EditText desEdit;
    private EditText payerEdit;
    /**
     * Made anew by every showCustomDialog call; the callbacks dismiss whichever dialog was shown
     * last.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, otherwise Android throws.
        setContentView(R.layout.activity_add_request);

        hidden = (LinearLayout) findViewById(R.id.hiddin);

        // Typeface.DEFAULT is static, so the swap made here holds for the whole process, not only
        // this screen.
        ReplaceFont.replaceDefaultFont(this, "DEFAULT", getString(R.string.font_type));

        // Tapping the background hides the soft keyboard.
        base = (RelativeLayout) findViewById(R.id.relativeAddRequest);
        base.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flag 0 hides the keyboard however it was opened.
                inputManager.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });

        amountEdit = (EditText) findViewById(R.id.addRequestAmountEdit);
        desEdit = (EditText) findViewById(R.id.addRequestDesEdit);
        payerEdit = (EditText) findViewById(R.id.addRequestPayerEdit);
        // At most 7 digits before the point and 3 after it, as on the gateway payment screen.
        amountEdit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(7, 3)});
    }

    /**
     * Checks run in order: connectivity, then empty amount, then empty payer. Only the first
     * failing check is reported; the "field" extra names the empty input for MessagesActivity.
     * The description may be left empty.
     */
    public void addRequestClicked(View view) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first, on every path, also when a check fails.
        inputManager.hideSoftInputFromWindow(base.getWindowToken(), 0);

        // Offline, nothing is sent and no field is checked.
        if (!MainActivity.isConnectedToInternet(getApplicationContext())) {
            LoginActivity.showError(this, getString(R.string.check_internet));
        } else if (amountEdit.getText().toString().trim().isEmpty()) {
            // The amount field is named by its own hint; the payer field uses the login_id string
            // instead.
            showEmptyField(amountEdit.getHint().toString());
        } else if (payerEdit.getText().toString().trim().isEmpty()) {
            showEmptyField(getString(R.string.login_id));
        } else {
            sendRequest();
        }
    }

    private void showEmptyField(String field) {
        Bundle bundle = new Bundle();
        // Both empty fields get the same message text; only the "field" extra tells them apart.
        bundle.putString("message", getString(R.string.username_can_not_be_empty_message));
        bundle.putString("title", getString(R.string.input_error));
        bundle.putString("field", field);
        Intent intent = new Intent(this, MessagesActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The trimmed amount is both sent and passed on to QRViewActivity, which reads it as a double.
     */
    private void sendRequest() {
        // final because the success callback captures it for openRequest.
        final String amount = amountEdit.getText().toString().trim();
        String description = desEdit.getText().toString().trim();
        String payer = payerEdit.getText().toString().trim();

        // The dialog is shown before the request; every callback path dismisses it.
        showCustomDialog();
        try {
            APIHealper api = new APIHealper();
            // Positions follow getAddRequestParameters: module, action, amount, description,
            // payer_username. An empty description is sent as "".
            String[] parameters = {"PayRequest", "add_payment_request", amount, description, payer};
            MainActivity.privateRequest.restfulAPIAsyncRequest(api.getAddRequestParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(final Json data) throws Exception {
                    // The response may arrive off the main thread, so views and dialogs are
                    // touched only in runOnUiThread.
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // GetError reads the whole response text, and its result decides between
                        // the error and success branches.
                        String error = LoginActivity.GetError(data.toString());
                        if (error != "null") {
                            LoginActivity.showError(AddRequestActivity.this, error);
                        } else {
                            String requestId = getRequestId(data);
                            // A response with no error but with no data.request_id is reported as
                            // a connection error.
                            if (requestId == null) {
                                LoginActivity.showError(AddRequestActivity.this, getString(R.string.conError));
                            } else {
                                // The trimmed amount from the form goes on, not a value taken from
                                // the response.
                                openRequest(requestId, amount);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(final String errorContent) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // The failure text is shown as given.
                        LoginActivity.showError(AddRequestActivity.this, errorContent);
                    });
                }
            });
        } catch (Exception e) {
            // A throw while sending only removes the spinner; no message is shown.
            progressDialog.dismiss();
        }
    }

    /**
     * Reads data.request_id. Gson reads every JSON number as a double, so a whole number is given
     * back without its ".0": 12 gives "12", as the requests list shows it. Null when it is missing.
     */
    private static String getRequestId(Json response) {
        // Example: {"data": {"request_id": 12.0}} gives "12", 12.5 gives "12.5", and a string id
        // is returned as it is.
        Json data = response.getJson("data");
        if (data == null) {
            return null;
        }
        Object id = data.get("request_id");
        if (id instanceof Number) {
            double value = ((Number) id).doubleValue();
            // rint leaves a whole value unchanged, so this equality holds only for whole numbers.
            if (value == Math.rint(value)) {
                return String.valueOf((long) value);
            }
        }
        return id == null ? null : id.toString();
    }

    /**
     * Opens the new request's QR with the extras RequestslistAdapter.openProfile passes: the id
     * and amount as strings and payed as the int 0, since a new request is unpaid.
     */
    private void openRequest(String requestId, String amount) {
        Bundle bundle = new Bundle();
        bundle.putString("request_id", requestId);
        bundle.putString("amount", amount);
        // Put as an int, unlike the id and amount, which are strings.
        bundle.putInt("payed", 0);
        Intent intent = new Intent(this, QRViewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
        // finish takes this form off the back stack once the QR view is open.
        finish();
    }

    public void showCustomDialog() {
        progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
        // A touch outside does not close the spinner.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        progressDialog.getWindow().setGravity(Gravity.CENTER);
        // Fixed size in pixels: 150 wide, 250 high.
        progressDialog.getWindow().setLayout(150, 250);
    }

    /**
     * Aborts pending requests and goes back to the requests list, which finished itself when it
     * opened this screen.
     */
    public void closeAddRequestClicked(View view) {
        // Same path as Back: abort, reopen the list, finish.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        MainActivity.requestManager.abortAllRequests();
        startActivity(new Intent(this, RecentRequestsActivity.class));
        finish();
    }
}
