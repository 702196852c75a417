/*
 * Tests moving money between two of salma22's accounts, the over-balance error, and the chosen
 * source row in a scrolled landscape list. A further test opens the transfer summary directly from
 * an intent. The last test covers MyInfoActivity's copy buttons and the gateway QR. transfer walks
 * the transfer screens from My accounts and returns the dialog text. The tests compare backend
 * balances before and after it, and expect exact changes on success and none on failure.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.math.BigDecimal;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** A10 transfer between two of my accounts (and over the balance), A11 my info and my gateway QR. */
@RunWith(RobolectricTestRunner.class)
public class TransferAndInfoTest {

    /**
     * NCB is salma22's first account and the source of her transfers; JUB is the one listed as the
     * destination.
     */
    private static final String NCB = "NCB-003-0112233-LYD", JUB = "JUB-002-0009876-LYD";
    private final AppHost host = new AppHost();

    /** salma22: My accounts -> menu -> transfer, from her first account to her other one; types the amount and sends. */
    private String transfer(BigDecimal amount) {
        // Each click's return value is the new screen, which the asserts check at each step of the
        // flow.
        BankAccountsTest.myAccounts(host, "salma22", "pass5678");
        host.click("menuBtn");
        assertEquals(TransferFromActivity.class, host.click("transferBtn").getClass());
        host.clickRow("listFrom", 0);
        assertEquals(TransferToActivity.class, host.click("next1").getClass());
        // Only the first 20 characters are checked: "Savings ... 0009876" is 19 characters plus
        // the newline, so the rest of the row is ignored.
        assertEquals("Savings ... 0009876\n", host.row("listTo", 0).substring(0, 20));
        host.clickRow("listTo", 0);
        assertEquals(TransferAmountActivity.class, host.click("next55").getClass());
        // toPlainString keeps the typed amount free of exponent notation.
        host.type("transferamountEditText", amount.toPlainString()).click("nextTrAmount");
        return host.awaitDialog();
    }

    @Test
    public void transferMovesMoneyBetweenMyAccounts() throws Exception {
        BackendServer backend = AppHost.backend();
        BigDecimal from = backend.balance(NCB), to = backend.balance(JUB), amount = new BigDecimal("12.5");
        String dialog = transfer(amount);
        assertTrue(dialog, dialog.contains(host.current().getString(R.string.transferSucc)));
        // Pressing the negative button on the success dialog returns to HomeActivity.
        assertEquals(HomeActivity.class, host.pressDialog(DialogInterface.BUTTON_NEGATIVE).getClass());
        assertEquals(from.subtract(amount), backend.balance(NCB));
        assertEquals(to.add(amount), backend.balance(JUB));
    }

    @Test
    public void transferOverTheBalanceShowsErrorAndMovesNothing() throws Exception {
        BackendServer backend = AppHost.backend();
        BigDecimal from = backend.balance(NCB), to = backend.balance(JUB);
        // One more than the whole balance is always too much, whatever the balance is.
        String dialog = transfer(from.add(BigDecimal.ONE));
        assertTrue(dialog, dialog.contains("Insufficient balance"));
        // After the error the app stays on the amount screen.
        assertEquals(TransferAmountActivity.class, host.current().getClass());
        assertEquals(from, backend.balance(NCB));
        assertEquals(to, backend.balance(JUB));
    }

    /** ahmed01 with a third account, on a phone held sideways: the list scrolls, and the row chosen last is sent. */
    @Test
    @Config(qualifiers = "land")
    public void transferFromTheRowChosenLastInAScrolledList() throws Exception {
        // Links the extra account the test needs before opening My accounts.
        AppHost.backend().approveLink("ahmed01", 2);
        BankAccountsTest.myAccounts(host, "ahmed01", "pass1234");
        host.click("menuBtn");
        host.click("transferBtn");
        host.clickRow("listFrom", 2);
        // Row 2 is chosen first and row 0 last; the intent must carry row 0's account.
        host.clickRow("listFrom", 0);
        host.click("next1");
        // The account sent to the next screen is read from the last started intent.
        assertEquals("JUB-001-0004521-LYD", host.lastIntent().getStringExtra("acc_id_from"));
    }

    @Test
    public void transferSummaryShowsTheSourceAccountAndAmount() {
        // Starts the summary screen directly with its extras; the amount is shown as passed,
        // "2.5", not reformatted.
        host.start(new Intent(AppHost.context(), TransferSummaryActivity.class)
                .putExtra("acc_id_from", NCB).putExtra("amount", "2.5"));
        assertEquals(NCB, ((TextView) host.view("transferfrom2Text")).getText().toString());
        assertEquals("2.5", ((TextView) host.view("amount2Text")).getText().toString());
    }

    @Test
    public void myInfoCopiesEachValueAndShowsGatewayQr() throws Exception {
        AppHost.backend();
        host.login("salma22", "pass5678");
        host.click("skipBtn");
        assertEquals(MyInfoActivity.class, host.click("infoBtn").getClass());
        // The info loads after the screen opens, so the test waits until the user name is shown.
        assertTrue(host.await(() -> ((TextView) host.view("UserName")).getText().toString().equals("salma22")));
        ClipboardManager clipboard = (ClipboardManager) AppHost.context().getSystemService(Context.CLIPBOARD_SERVICE);
        String[][] copies = {{"copyUserNameBtn", "UserName"}, {"copyGatewayIdBtn", "gatewayId"},
                {"copyUssdIdBtn", "ussdgatewayid"}, {"copyCodeBtn", "ussdcode"}};
        for (String[] copy : copies) {
            host.click(copy[0]);
            // The dialog text is both the assertion message and the value checked; the dialog is
            // then dismissed so the next click reaches the screen.
            assertTrue(host.awaitDialog(), host.awaitDialog().contains("copied to the clipboard"));
            host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(((TextView) host.view(copy[1])).getText().toString(),
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
        // After the loop the clipboard holds the last value copied, the USSD code.
        assertEquals("7315", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(QRGetwayViewActivity.class, host.click("viewQrBtn").getClass());
        // Reads the QR the same way PayRequestTest.decode does and parses it as JSON.
        Bitmap qr = ((BitmapDrawable) ((ImageView) host.view("QRgetwayimage")).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        JSONObject data = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());
        assertEquals("salma22", data.getString("user_name"));
        assertEquals("40010002", data.getString("gateway_id"));
        assertEquals("500102", data.getString("ussd_gateway_id"));
        // On the QR screen, copygetway copies the gateway id and confirms it in a dialog.
        host.click("copygetway");
        assertTrue(host.awaitDialog().contains(host.current().getString(R.string.copy_gate_way)));
        assertEquals("40010002", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
