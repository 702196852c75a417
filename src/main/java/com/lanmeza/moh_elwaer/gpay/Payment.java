/*
 * Lets the user either type a gateway ID or scan a QR code, and opens the matching next screen.
 * scanPayclicked launches the ZXing scanner through IntentIntegrator. The scanner's result comes
 * back in onActivityResult, which passes the scanned text to checkCode. checkCode classifies the
 * text with isgateway and isRequest and picks the next screen using isConnectedToInternet, which
 * reports whether any network is in the CONNECTED state.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONObject;

public class Payment extends SuperActivity {
    private EditText gateWayTxt;

    /**
     * isRequest overwrites this with the request_id it parses.
     */
    private String request_id = "0";
    private String account_id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payment);
        hidden =(LinearLayout) findViewById(R.id.hiddin);
        gateWayTxt = (EditText) findViewById(R.id.gateWayTxt);
    }

    public void scanPayclicked(View view) {
        try {
            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.setPrompt(getString(R.string.QR));
            scanIntegrator.setBeepEnabled(false);
            // The scan result is not returned here; it arrives later in onActivityResult.
            scanIntegrator.initiateScan();
        } catch (Exception e) {
            // Any failure starting the scanner is shown as a short toast with the exception text.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go to the default handling.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            String scanContent = scanningResult.getContents();
            // Null contents means the scan ended without a code, for example when the user backs
            // out.
            if (scanContent == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                checkCode(scanContent);
            }
        }else{
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * The typed ID reaches GetwayActivity under "gateway_id", as a scanned gateway code does.
     */
    public void payButtonClicked(View view) {
        String txt = gateWayTxt.getText().toString();
        // The empty check runs before the connectivity check, so an empty field is reported even
        // offline. Text made only of spaces is not empty and passes.
        if (txt.isEmpty()){
            LoginActivity.showError(this,getString(R.string.fill_gateway_text));
        }else {
            if(!isConnectedToInternet()){
                LoginActivity.showError(this , getString(R.string.check_internet));
            }else {
                Bundle bundle = new Bundle();
                bundle.putString("gateway_id", txt);
                Intent intent = new Intent(Payment.this, GetwayActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    public void paymentimage44clicked(View view) {
        // Acts as the screen's back button.
        onBackPressed();
    }
    /**
     * The code must contain gateway_id or be JSON with request_id. Text containing gateway_id goes
     * to GetwayActivity online, other codes go to PaymentToActivity with flag "1", and offline both
     * pass the raw text to UssdActivity.
     */
    private void checkCode(String txt)
    {
        // isgateway runs first, and since || stops at the first true, isRequest only runs (and
        // only sets request_id) for text without "gateway_id". Example: {"request_id":"7"} fails
        // isgateway, passes isRequest and goes to PaymentToActivity.
        if(isgateway(txt) || isRequest(txt))
        {
            if(isgateway(txt))
            {
                if(isConnectedToInternet())
                {
                    try {
                        // If gateway_id appears only in a value and not as a key, the code is
                        // reported as invalid and no screen opens.
                        JSONObject json = new JSONObject(txt);
                        Bundle bundle = new Bundle();
                        // GetwayActivity gets only the gateway_id value, not the rest of the
                        // scanned JSON.
                        bundle.putString("gateway_id", json.getString("gateway_id"));
                        Intent intent = new Intent().setClass(Payment.this, GetwayActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }catch (Exception e)
                    {
                        Toast.makeText(this,getString(R.string.QRRong),Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", txt);
                    Intent intent = new Intent().setClass(Payment.this, UssdActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
            else {
                if(isConnectedToInternet())
                {
                    Bundle bundle = new Bundle();
                    // PaymentToActivity parses request_id and requester_username from this text
                    // itself when flag is "1".
                    bundle.putString("js", txt);
                    bundle.putString("flag", "1");
                    Intent intent = new Intent().setClass(Payment.this, PaymentToActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("result", txt);
                    Intent intent = new Intent().setClass(Payment.this, UssdActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        }
        else
        {
            // Invalid codes reopen the scanner right away. Unlike scanPayclicked, this scan
            // unlocks orientation and does not disable the beep.
            Toast.makeText(this,getString(R.string.QRRong),Toast.LENGTH_SHORT).show();

            IntentIntegrator scanIntegrator = new IntentIntegrator(this);
            scanIntegrator.setPrompt(getString(R.string.QR));
            scanIntegrator.setOrientationLocked(false);
            scanIntegrator.initiateScan();
        }
    }
    public Boolean isRequest(String txt)
    {
        try
        {
            JSONObject json= new JSONObject(txt);
            // Succeeds only when the text parses as a JSON object with a request_id key; any parse
            // or lookup failure returns false.
            request_id = json.getString("request_id");
        }catch (Exception e)
        {
            return false;
        }

        return true;
    }
    public Boolean isgateway(String txt)
    {
        // A plain substring test: any text containing "gateway_id", JSON or not, counts.
        if(txt.contains("gateway_id"))
            return true;
        else
            return false;
    }

    public boolean isConnectedToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true at the first network reporting CONNECTED. A missing ConnectivityManager, a
        // null list or no connected network gives false.
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }
}
