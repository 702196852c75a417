/*
 * Shows the QR code for one of the user's payment requests and watches until it is paid. onCreate
 * formats the amount, then asks MainActivity.privateRequest for the request's QR data with a
 * get_pay_qr call and renders its "data" object as a QR image. A Timer fires every three seconds
 * on the UI thread. Each tick first checks is_payed, which ViewInfo sets from the previous
 * is_request_payed reply, and then sends a new poll through IsPayed. Once the request is paid, the
 * timer is cancelled and a confirmation dialog leads to RecentRequestsActivity; back and cancel
 * also stop the timer and go there.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.lanmeza.framework.utils.http.IResponseHandler;
import com.lanmeza.utils.datastructure.Json;

import java.text.DecimalFormat;
import java.util.EnumMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class QRViewActivity extends SuperActivity {
    private ImageView imageView;
    private ProgressDialog progressDialog;
    /**
     * Written by ViewInfo and read by the timer tick, both through runOnUiThread, so both touch it
     * on the UI thread.
     */
    private boolean is_payed=false;
    private String request_id,url;
    private FontTextView state;
    /**
     * One Timer per screen; once cancelled it accepts no new tasks, so polling cannot restart in
     * this activity instance.
     */
    final Timer timer = new Timer();
    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qrview);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT",getString(R.string.font_type));
        TextView amountText=(TextView) findViewById(R.id.qrAmounttexet);
        imageView = (ImageView) findViewById(R.id.QRimage);
        state = (FontTextView) findViewById(R.id.state);

        final Bundle extras = getIntent().getExtras();
        // The amount extra must parse as a double: "12.5" shows as "12.500" followed by the
        // currency string, while a missing or non-numeric extra throws here.
        amountText.setText(new DecimalFormat("0.000").format(Double.parseDouble(extras.getString("amount")))+" "+getString(R.string.money));
        request_id=extras.getString("request_id");
        // The spinner is dismissed by either get_pay_qr callback; poll replies never touch it.
        showCustomDialog();
        try{
            APIHealper healper = new APIHealper();
            String[] parameters = new String[]{"PayRequest", "get_pay_qr", request_id};
            MainActivity.privateRequest.restfulAPIAsyncRequest(healper.getPayQrParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json json) throws Exception {
                    runOnUiThread(() ->
                    {
                        progressDialog.dismiss();
                        String issue = LoginActivity.GetError(json.toString());
                        if (issue != "null")
                            LoginActivity.showError(QRViewActivity.this, issue);
                        else{
                            // getJson hands only the reply's "data" object to the encoder. The
                            // state label shows when the "payed" extra is 1, and getInt gives 0
                            // when that extra is absent.
                            imageView.setImageBitmap(getBitmap(getJson(json.toString()), 256, 400, 400));
                            if(extras.getInt("payed")==1){
                                state.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() -> {
                        progressDialog.dismiss();
                        LoginActivity.showError(QRViewActivity.this,errorMessage);
                    });
                }
            });
        }
        catch (Exception ex){

        }
        // Delay 0 and period 3000 ms, so the first poll starts at once. Because a tick reads
        // is_payed before sending the next poll, a paid reply arriving at 1 s is seen on the tick
        // at 3 s, which cancels the timer and shows the dialog.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(is_payed==true) {
                            timer.cancel();
                            new AlertDialog.Builder(QRViewActivity.this)
                                    .setTitle(getString(R.string.confirmation))
                                    .setMessage(getString(R.string.paymentConfirmation))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finishQRActivity();
                                        }
                                    }).show();
                        }
                        IsPayed();
                    }
                });
            }},
               0,3000);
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
     * Sends an is_request_payed query for the current request. The result of
     * LoginActivity.GetError picks between showing an error and passing the reply to ViewInfo, and
     * a failed call shows its message while the timer keeps polling.
     */
    public void IsPayed() {
        try{
            APIHealper healper = new APIHealper();
            String[] parameters = new String[]{"is_request_payed", request_id};
            MainActivity.privateRequest.restfulAPIAsyncRequest(healper.getIsRequestPayedParameters(parameters), new IResponseHandler<Json>() {
                @Override
                public void onSuccess(Json json) throws Exception {
                    runOnUiThread(() -> {
                        String issue = LoginActivity.GetError(json.toString());
                        if (issue != "null")
                            LoginActivity.showError(QRViewActivity.this, issue);
                        else
                            ViewInfo(json.toString());

                    });
                }
                @Override
                public void onFailure(String errorMessage) {
                    runOnUiThread(() ->  LoginActivity.showError(QRViewActivity.this,errorMessage));
                }
            });
        }
        catch (Exception ex){

        }
    }

    /**
     * Every caller cancels the timer first. Pending requests are aborted and only this activity is
     * finished, so earlier screens stay in the back stack.
     */
    private void finishQRActivity() {
        MainActivity.requestManager.abortAllRequests();
        startActivity(new Intent(QRViewActivity.this,RecentRequestsActivity.class));
        finish();
    }
    /**
     * super.onBackPressed is not called: back stops polling, aborts requests and moves to
     * RecentRequestsActivity instead of just popping this screen.
     */
    @Override
    public void onBackPressed() {
        timer.cancel();
        MainActivity.requestManager.abortAllRequests();
        startActivity(new Intent(QRViewActivity.this,RecentRequestsActivity.class));
        finish();
    }

    /**
     * Reads data.DATASET.rows[0].is_payed. A parse error, a missing key or an empty rows array is
     * swallowed and is_payed keeps its last value, so polling simply continues.
     */
    public void ViewInfo(String data){
        try {
            JSONObject json= new JSONObject(data);
            is_payed=json.getJSONObject("data").getJSONObject("DATASET").getJSONArray("rows").getJSONObject(0).getBoolean("is_payed");
        } catch (Exception e) {
        }
    }

    /**
     * Returns the text of the top-level "data" object, or null when the reply lacks it, in which
     * case no QR bitmap is produced.
     */
    public String getJson(String data){
        String qr=null;
        try {
            JSONObject json=new JSONObject(data);
            qr=json.getJSONObject("data").toString();
        } catch (Exception e) { }
        return qr;
    }
    /**
     * Stops polling before showing the message; its OK button leads to finishQRActivity.
     */
    public void showErrorIsPay(Context context, String message) {
        timer.cancel();
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(context)
                .setTitle(getString(R.string.error))
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finishQRActivity();
                    }
                }).show();
        android.widget.Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Color.BLACK);
        doKeepDialog(dialog);
    }

    /**
     * Keeps the dialog's existing window attributes and changes only width and height to wrap
     * content.
     */
    private void doKeepDialog(android.app.Dialog dialog){
        android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Looks for the error text in three places in turn: top-level "error", then data.error, then
     * data.ERROR. For {"data":{"ERROR":"bad pin"}} the first two lookups throw and "bad pin" is
     * returned; if none matches, the string "null" comes back.
     */
    public String GetError(String data){
        String issue="null";
        try {
            JSONObject jsonObject=new JSONObject(data);
            issue=jsonObject.getString("error");
        } catch (Exception e) {
            try {
                JSONObject jsonObject=new JSONObject(data);
                issue=jsonObject.getJSONObject("data").getString("error");
            }
            catch (Exception ex){
                try{
                    JSONObject jsonObject=new JSONObject(data);
                    issue=jsonObject.getJSONObject("data").getString("ERROR");
                }
                catch (Exception e2){}
            }

        }
        return  issue;
    }

    /**
     * Stops polling and replaces this screen with RecentRequestsActivity.
     */
    public void qrCancelImageclicked2(View view) {
        timer.cancel();
        startActivity(new Intent(QRViewActivity.this,RecentRequestsActivity.class));
        finish();
    }

    /**
     * Encoding failures are printed and returned as a null bitmap.
     */
    public static Bitmap getBitmap(String code, int type, int height, int width) {
        Bitmap bitmap;
        try {
            bitmap = encodeAsBitmap(code, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Null contents or input that the writer rejects give null; a UTF-8 hint is added only for
     * characters above 0xFF.
     */
    private static Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat format, int img_height, int img_width) throws WriterException {
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {

            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major pixel array: pixel (x, y) sits at y*width + x, so with width 400 the point
        // (10, 1) is at index 410.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first char above 0xFF, such as "€" (0x20AC); text within Latin-1, or
     * empty text, gives null and no hint.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    private void IsRequestPayed(String url) {
    }
}
