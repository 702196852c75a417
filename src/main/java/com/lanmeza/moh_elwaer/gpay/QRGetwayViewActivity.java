/*
 * Shows a payment gateway description as a QR code and lets the user copy its gateway id. The
 * "data" extra is parsed twice: once for the "gateway_id" field and once to re-serialise the whole
 * JSON object. getBitmap turns that text into a 400 by 400 image through ZXing's
 * MultiFormatWriter. The copy handler puts the id on the clipboard and confirms with a dialog
 * sized by doKeepDialog.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONObject;

public class QRGetwayViewActivity extends SuperActivity {
    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Stays null when the "data" extra is not JSON or lacks "gateway_id", because setgetwayid
     * swallows the parse error.
     */
    private String getway_id=null;
    /**
     * Opaque ARGB colours for clear and set QR modules.
     */
    private final static int WHITE = 0xFFFFFFFF;
    private final static int BLACK = 0xFF000000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_qrgetway_view);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        imageView = (ImageView) findViewById(R.id.QRgetwayimage);
        progressBar = (ProgressBar) findViewById(R.id.secondBargetway);
        // The spinner is tinted with a fixed colour and then hidden at once.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#ff083860"),PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        setgetwayid(extras.getString("data"));
        imageView.setImageBitmap(getBitmap(getgatewayjson(extras.getString("data")), 256,400,400));
    }
    public void setgetwayid(String data){
        try {
            JSONObject json=new JSONObject(data);
            getway_id=json.getString("gateway_id");
        }
        catch (Exception ex) {   }
    }

    /**
     * Re-serialises the JSON so the QR holds JSONObject's own text form. Invalid JSON leaves null,
     * which makes encodeAsBitmap return null, so the image view gets no bitmap.
     */
    public String getgatewayjson(String data){
        String qr=null;
        try {
            JSONObject json=new JSONObject(data);
            qr=json.toString();
        }
        catch (Exception ex) {  }
        return qr;
    }

    /**
     * Resizes a shown dialog's window to wrap its content, copying the current attributes first so
     * only width and height change.
     */
    private void doKeepDialog(Dialog dialog){
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
    }
    public void qrgetwaybacklicked(View v) {
        onBackPressed();
    }

    public void copygetwayclicked2(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", getway_id);
        clipboard.setPrimaryClip(clip);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirmation))
                .setMessage(getString(R.string.copy_gate_way))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.okButton), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
        // getButton is read after show(), when the dialog's buttons exist.
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        nbutton.setTextColor(Color.BLACK);
        doKeepDialog(dialog);
    }


    /**
     * A WriterException from encoding is printed and turned into a null bitmap, so callers must
     * accept null.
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
     * Returns null for null contents or when the writer rejects the input with
     * IllegalArgumentException; a character-set hint is added only when guessAppropriateEncoding
     * finds a character outside Latin-1.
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
        // The size comes from the matrix, which can be larger than requested, so the bitmap
        // matches the encoded grid.
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are row-major: with width 400, module (x 5, y 2) lands at index 2*400+5 = 805.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because each row in the array is exactly width pixels.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Any char above 0xFF asks for UTF-8. "é" (0xE9) gives null and ZXing's default, while "€"
     * (0x20AC) gives "UTF-8"; empty text gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }
}
