/*
 * Tests payment requests end to end between ahmed01 and salma22, including the error paths.
 * OtherPhone creates or pays requests straight through the backend, while Phone drives this
 * device's screens. Balances read from BackendServer before and after each payment check that
 * money moved by exactly the amount, or did not move at all when an error was shown. payWithPin is
 * shared by every test that pays. decode turns a QR bitmap back into its text with ZXing.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** A12 pay a scanned request, A14 my requests (add, QR, paid), A15 incoming requests, and their error paths. */
@RunWith(RobolectricTestRunner.class)
public class PayRequestTest {

    /**
     * AHMED receives the payments, and SALMA's account pays them.
     */
    static final String AHMED = "JUB-001-0004521-LYD", SALMA = "NCB-003-0112233-LYD"; // the accounts they pay from and into

    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh Phone and AppHost.
     */
    private final Phone phone = new Phone();

    /** On PaymentToActivity or PinNumberActivity: types the PIN and sends it; the error dialog's texts, or null. */
    private String payWithPin(String pin) {
        // Only PaymentToActivity needs the pay button to reach the PIN screen; after a wrong PIN
        // the test is already on the PIN screen and types straight away.
        if (phone.top() instanceof PaymentToActivity) {
            phone.click("paymentBtn");
        }
        // Keeps the screen that is current just after sending, so the wait below can tell when it
        // is replaced.
        Activity pinScreen = phone.type("pinValueText", pin).click("pinNumberButton").host.current();
        // A wrong PIN or a refused request shows a dialog, while a success moves to another screen
        // with no dialog; so the return value is null on success.
        phone.host.await(() -> AppHost.dialogText() != null || phone.top() != pinScreen);
        return AppHost.dialogText();
    }

    @Test
    public void payerScansRequestOnMainScreenAndPaysWithPin() throws Exception {
        BackendServer backend = AppHost.backend();
        String qr = new OtherPhone("ahmed01", "pass1234").request("12.5", "Books", "salma22");
        // Balances are read after the request is made but before it is paid, so only the payment's
        // change is measured.
        BigDecimal ahmed = backend.balance(AHMED), salma = backend.balance(SALMA);
        // The QR text goes back to the scanner that scanBtn opened on MainActivity.
        phone.main("salma22", "pass5678").click("scanBtn").scan(qr).on(PaymentToActivity.class);
        // The payee fields can fill after the screen opens, so the test waits on the user id
        // before reading the rest.
        assertTrue(phone.host.await(() -> phone.text("paymentUserIdText").equals("ahmed01")));
        assertEquals("Ahmed Mohamed Ali Alsharif", phone.text("paymentUserText"));
        assertEquals("12.500 LYD", phone.text("paymentValueText"));
        assertEquals("Books", phone.text("paymentDesvalueText"));

        assertNull(payWithPin("654321"));
        phone.on(PymentConfirmationActivity.class);
        assertEquals("Ahmed Mohamed Ali Alsharif", phone.text("confimUsernameText"));
        assertEquals("12.500 LYD", phone.text("confimAmountText"));
        // assertEquals on BigDecimal compares scale as well as value; for example, 100.00 plus
        // 12.5 gives 112.50, so the backend must report that same scale.
        assertEquals(ahmed.add(new BigDecimal("12.5")), backend.balance(AHMED));
        assertEquals(salma.subtract(new BigDecimal("12.5")), backend.balance(SALMA));
    }

    @Test
    public void requesterAddsRequestShowsItsQrAndSeesItPaid() throws Exception {
        // nanoTime makes the description unique, so the row lookups find this request and not one
        // left in the backend by an earlier test.
        String description = "Dinner " + System.nanoTime();
        phone.home("ahmed01", "pass1234").click("paymentRequestBtn").on(RecentRequestsActivity.class);
        phone.click("addRequest").type("addRequestAmountEdit", "7.25").type("addRequestDesEdit", description)
                .type("addRequestPayerEdit", "salma22").click("addRequestBtn").on(QRViewActivity.class);
        assertEquals("7.250 LYD", phone.text("qrAmounttexet"));
        ImageView image = (ImageView) phone.host.view("QRimage");
        // The QR image is set after the screen opens, so the test waits for a drawable before
        // reading it.
        assertTrue(phone.host.await(() -> image.getDrawable() != null));
        // Decodes the shown QR back into JSON to check who it names as requester.
        JSONObject qr = new JSONObject(decode(((BitmapDrawable) image.getDrawable()).getBitmap()));
        assertEquals("ahmed01", qr.getString("requester_username"));

        // back in the list it shows unpaid, and its row opens its QR again
        phone.click("qrCancelImage").on(RecentRequestsActivity.class);
        assertTrue(phone.host.await(() -> phone.row("listReq", description) >= 0));
        // The paid and not-paid labels come from resources, so the checks follow the app's own
        // strings.
        String notPaid = phone.host.current().getString(R.string.notpaid), paid = phone.host.current().getString(R.string.paid);
        assertTrue(phone.host.row("listReq", phone.row("listReq", description)).contains(notPaid));
        phone.clickRow("listReq", phone.row("listReq", description)).on(QRViewActivity.class);

        // the payer pays on their phone: the poll shows the paid dialog; OK goes back to the list
        new OtherPhone("salma22", "pass5678").pay(qr.getString("request_id"), "ahmed01", "salma22", "654321");
        // The payment happens on the other phone, so the paid dialog shown here must come from
        // this screen noticing it.
        String dialog = phone.dialog();
        assertTrue(dialog, dialog != null && dialog.contains(phone.host.current().getString(R.string.paymentConfirmation)));
        phone.host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        phone.on(RecentRequestsActivity.class);
        // A row's text is the description, then the amount, each followed by a newline; the row
        // must also show the paid label.
        assertTrue(phone.host.await(() -> phone.row("listReq", description + "\n7.250 LYD\n") >= 0
                && phone.host.row("listReq", phone.row("listReq", description)).contains(paid)));
    }

    @Test
    public void requestListsOfflineStopTheirSpinnerOnOpeningAndOnAPull() throws Exception {
        phone.home("ahmed01", "pass1234");
        // Marks the default network inactive in Robolectric's ConnectivityManager shadow, so both
        // lists open offline.
        shadowOf((ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        // Each pair is the button that opens a list and the id of that list's SwipeRefreshLayout.
        for (String[] list : new String[][] {{"paymentRequestBtn", "RecReqpullToRefresh"}, {"inRequestBtn", "pullToRefresh"}}) {
            phone.click(list[0]);
            SwipeRefreshLayout spinner = (SwipeRefreshLayout) phone.host.view(list[1]);
            // Offline, the spinner must be stopped both after opening and after a pull; each time
            // the dialog shown is dismissed with its negative button.
            assertFalse(spinner.isRefreshing());
            phone.host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
            phone.host.pull(list[1]);
            assertFalse(spinner.isRefreshing());
            phone.host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
            // Goes back to HomeActivity so the next list opens from the same place.
            phone.host.current().onBackPressed();
            phone.on(HomeActivity.class);
        }
    }

    @Test
    public void payerPaysAnIncomingRequestAfterAWrongPin() throws Exception {
        BackendServer backend = AppHost.backend();
        new OtherPhone("ahmed01", "pass1234").request("3.75", "Taxi", "salma22");
        BigDecimal ahmed = backend.balance(AHMED), salma = backend.balance(SALMA);
        phone.home("salma22", "pass5678").click("inRequestBtn").on(InRequestActivity.class);
        assertTrue(phone.host.await(() -> phone.row("inReqListReq", "ahmed01") >= 0));
        // Other tests may have left requests from ahmed01, so it is position 0 that proves this
        // one is listed first.
        assertEquals(0, phone.row("inReqListReq", "ahmed01\n3.750 LYD")); // the newest comes first
        phone.clickRow("inReqListReq", 0).on(PaymentToActivity.class);
        assertEquals("3.750 LYD", phone.text("paymentValueText"));
        assertEquals("Taxi", phone.text("paymentDesvalueText"));

        // A wrong PIN must leave both balances untouched; the dismissed dialog leaves the PIN
        // screen, which payWithPin then uses directly.
        String error = payWithPin("111111");
        assertTrue(error, error != null && error.contains("Wrong PIN"));
        assertEquals(ahmed, backend.balance(AHMED));
        phone.host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(payWithPin("654321"));
        phone.on(PymentConfirmationActivity.class);
        assertEquals(ahmed.add(new BigDecimal("3.75")), backend.balance(AHMED));
        assertEquals(salma.subtract(new BigDecimal("3.75")), backend.balance(SALMA));
    }

    @Test
    public void alreadyPaidRequestScannedOnHomeScreenIsRefused() throws Exception {
        BackendServer backend = AppHost.backend();
        String qr = new OtherPhone("ahmed01", "pass1234").request("2.5", "Coffee", "salma22");
        // The request is paid before this phone scans it, so the later attempt must be refused.
        new OtherPhone("salma22", "pass5678").pay(new JSONObject(qr).getString("request_id"), "ahmed01", "salma22", "654321");
        BigDecimal salma = backend.balance(SALMA);
        // This time the scan starts from HomeActivity's own scan button.
        phone.home("salma22", "pass5678").click("scanHomeBtn").scan(qr).on(PaymentToActivity.class);
        assertTrue(phone.host.await(() -> phone.text("paymentValueText").equals("2.500 LYD")));
        String error = payWithPin("654321");
        assertTrue(error, error != null && error.contains("This request has already been paid"));
        // The refused payment takes nothing from the payer.
        assertEquals(salma, backend.balance(SALMA));
    }

    @Test
    public void codeThatIsNotARequestOnPaymentScreenAsksForAnotherScan() throws Exception {
        // The scanned JSON has no request fields, so Payment must stay in front.
        phone.main("salma22", "pass5678").click("payBtn").click("scanPay").scan("{\"shop\":\"Corner store\"}");
        assertEquals(Payment.class, phone.top().getClass());
        assertEquals(phone.host.current().getString(R.string.QRRong), ShadowToast.getTextOfLatestToast());
        // The scanner is started again for a result after the wrong code.
        assertNotNull(shadowOf(phone.host.current()).getNextStartedActivityForResult()); // the scanner, again
    }

    /**
     * Copies the ARGB pixels row by row, with a stride of w, into a luminance source for ZXing;
     * decode throws if no QR code is found.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
