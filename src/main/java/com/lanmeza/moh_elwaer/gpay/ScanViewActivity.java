/*
 * Scans QR codes with a BarcodeView that pauses and resumes with the activity. onActivityResult
 * reads the scan through IntentIntegrator. If the text is JSON holding data.QR.account_id and
 * request_id, isRequest stores both ids, and setResult sends a request with them through
 * MainActivity.publicRequest while a spinner dialog is shown. Any other content starts a new scan.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Dictionary;
import com.lanmeza.utils.datastructure.Json;

import org.json.JSONObject;

public class ScanViewActivity extends CaptureActivity {
	/**
	 * Set in onCreate. onResume and onPause use it, so they depend on onCreate having run first.
	 */
	private BarcodeView barcodeView = null;
  	/**
  	 * These stay "0" until isRequest parses a valid code.
  	 */
  	private String request_id = "0", account_id = "0";
    private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_view);

		barcodeView = (BarcodeView) findViewById(R.id.barcode_scanner);
	}

  	@Override
	protected void onResume() {
		barcodeView.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
	  	barcodeView.pause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that did not come from an IntentIntegrator
		// scan, and those go to super at the end.
		IntentResult result = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );

		if (result != null)
			Toast.makeText(this,  result.toString(), Toast.LENGTH_SHORT).show();

		if(result != null) {
			// Null contents means the scan was cancelled without reading a code.
			if(result.getContents() == null) {
				Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, result.getContents(), Toast.LENGTH_SHORT).show();

                // isRequest also stores account_id and request_id as a side effect, and setResult
                // depends on that.
                Boolean isValid = isRequest(result.getContents());
                if (!isValid) {
                    Toast.makeText(this, getString(R.string.QRRong), Toast.LENGTH_SHORT).show();
                    // On invalid content, a new scan starts with the prompt shown and orientation
                    // unlocked.
                    IntentIntegrator integrator = new IntentIntegrator(this);
                    integrator.setPrompt(getString(R.string.QR));
                    integrator.setOrientationLocked(false);
                    integrator.initiateScan();
                } else {
                	// Calls the String overload defined below, not Activity's result setter, to
                	// send the stored ids.
                	setResult(result.getContents());
                    Toast.makeText(this, "ok", Toast.LENGTH_SHORT).show();
                }
            }
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Sends the request_id and account_id that isRequest stored, so isRequest must have returned true
	 * first.
	 */
	public void setResult(String QRResult){
		showCustomDialog();

		try {
            APIHealper apiHealper = new APIHealper();

            // The stored ids fill the last two slots, so they are still "0" if isRequest never
            // succeeded.
            String[] parameters = new String[] { "PayRequest", "get_request_info", request_id, account_id };
            Dictionary<String, Object> requetsParam = apiHealper.getRequestInfosParameters(parameters);

            MainActivity.publicRequest.restfulAPIAsyncRequest(requetsParam, new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json response) throws Exception {
					runOnUiThread(() -> {
                        // The spinner is dismissed on the UI thread before the reply is checked
                        // for an error.
                        String error = LoginActivity.GetError(response.toString());
                        progressDialog.dismiss();
                        if(error != "null"){
                       		LoginActivity.showError(ScanViewActivity.this, error);
                        }else{
                            Toast.makeText(ScanViewActivity.this, response.toString(), Toast.LENGTH_SHORT).show();
                		}
                	});
                }

                @Override
                public void onFailure(String errorMessage) {
                  	progressDialog.dismiss();
					runOnUiThread(() -> {
						LoginActivity.showError(ScanViewActivity.this, errorMessage);
					});
                }
            });
        } catch (Exception err) {
		}
	}

	/**
	 * Creates a new ProgressDialog each time and replaces the field. The window's gravity and size
	 * of 150 by 250 pixels are set after show(), when the window is ready.
	 */
	public void showCustomDialog() {
		this.progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
		this.progressDialog.setCanceledOnTouchOutside(false);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
		progressDialog.getWindow().setGravity(Gravity.CENTER);
		progressDialog.getWindow().setLayout(150, 250);
	}

	/**
	 * Puts both strings in the extras under "js" and "result" and opens PaymentToActivity. This
	 * activity stays open.
	 */
	public void ViewPayment(String js, String result) {
		Bundle mainbundle = new Bundle();
		mainbundle.putString("js", js);
		mainbundle.putString("result", result);
		Intent intent = new Intent(this, PaymentToActivity.class);
		intent.putExtras(mainbundle);
		startActivity(intent);
	}

	/**
	 * For example, {"data":{"QR":{"account_id":"7","request_id":"42"}}} stores "7" and "42" and
	 * returns true. account_id is assigned first, so if request_id is missing it has already
	 * changed while false is returned.
	 */
	public Boolean isRequest( String textString) {
		try {
      		JSONObject data = (new JSONObject(textString)).getJSONObject("data");
			JSONObject qr = data.getJSONObject("QR");
      		account_id = qr.getString("account_id");
      		request_id = qr.getString("request_id");
      		return true;
		} catch (Exception err) {
		}
		return false;
	}
}
