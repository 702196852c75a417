/*
 * Covers paying through a gateway, either by scanning its QR or by typing its id, and the USSD
 * screen that opens when a payment QR is scanned offline. Phone drives the app, OtherPhone builds
 * the gateway info and the payment request from a second session, and payGateway carries a payment
 * from the gateway form through the PIN screen. Balances are read from BackendServer before and
 * after, so each payment must move exactly its amount or nothing. network() switches every
 * NetworkInfo between disconnected and connected to go offline and back.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** A13 pay a gateway (scanned gateway QR, typed id), A16 the offline USSD screen. */
@RunWith(RobolectricTestRunner.class)
public class GatewayAndUssdTest {

    private final Phone phone = new Phone();

    /** On GetwayActivity: amount, description, then the PIN; the error dialog's texts, or null. */
    private String payGateway(String amount, String description, String pin) {
        phone.type("AmountGateWayEdit", amount).type("DesGatewayEdit", description).click("addReqGatewayBtn")
                .on(GatewayPinNumberActivity.class);
        phone.type("pingetwayValueEdit", pin).click("pinGatewayBtn");
        phone.host.await(() -> AppHost.dialogText() != null || !(phone.top() instanceof GatewayPinNumberActivity));
        return AppHost.dialogText();
    }

    private static void network(NetworkInfo.State state) {
        // Sets the state of every network through its Robolectric shadow so the app sees the
        // device as offline or online.
        ConnectivityManager connectivity = (ConnectivityManager) AppHost.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(state);
        }
    }

    @Test
    public void payerScansGatewayQrOnPaymentScreenAndPays() throws Exception {
        BackendServer backend = AppHost.backend();
        // salma22's gateway QR, as QRGetwayViewActivity encodes her public info
        OtherPhone salmaPhone = new OtherPhone("salma22", "pass5678");
        // salma22's public info is fetched over the "public" channel, and its JSON text is what
        // gets scanned as the gateway QR.
        JSONObject gateway = salmaPhone.send("public",
                salmaPhone.api.getInfoParameters(new String[]{"Accounts", "user_public_info", "salma22", "0"}));
        BigDecimal ahmed = backend.balance(PayRequestTest.AHMED), salma = backend.balance(PayRequestTest.SALMA);
        phone.main("ahmed01", "pass1234").click("payBtn").click("scanPay").scan(gateway.toString()).on(GetwayActivity.class);
        assertEquals(null, payGateway("4.5", "Fuel", "123456"));
        phone.on(PymentConfirmationActivity.class);
        // The confirmation screen shows the amount with three decimals, and exactly 4.5 moves from
        // ahmed01 to salma22.
        assertEquals("4.500 LYD", phone.text("confimAmountText"));
        assertEquals(ahmed.subtract(new BigDecimal("4.5")), backend.balance(PayRequestTest.AHMED));
        assertEquals(salma.add(new BigDecimal("4.5")), backend.balance(PayRequestTest.SALMA));
    }

    @Test
    public void unknownTypedGatewayIsRefused() throws Exception {
        BackendServer backend = AppHost.backend();
        BigDecimal ahmed = backend.balance(PayRequestTest.AHMED);
        // A typed gateway id of 49999999 matches no user; the payment is refused by name and the
        // payer's balance stays unchanged.
        phone.main("ahmed01", "pass1234").click("payBtn").type("gateWayTxt", "49999999").click("payButton")
                .on(GetwayActivity.class);
        String error = payGateway("1", "Test", "123456");
        assertTrue(error, error != null && error.contains("Unknown gateway: 49999999"));
        assertEquals(ahmed, backend.balance(PayRequestTest.AHMED));
    }

    @Test
    public void offlineScanOpensUssdScreenThatDialsAndRetriesOnline() throws Exception {
        // ahmed01 requests 6 for "Bread" from salma22; the returned text is the QR salma22 scans.
        String qr = new OtherPhone("ahmed01", "pass1234").request("6", "Bread", "salma22");
        phone.main("salma22", "pass5678").click("payBtn");
        // The network goes down after the pay screen opens but before the scan, so scanning leads
        // to UssdActivity.
        network(NetworkInfo.State.DISCONNECTED);
        phone.click("scanPay").scan(qr).on(UssdActivity.class);

        phone.click("UssdBtn");
        // UssdBtn must start a call intent for the code "*121#".
        Intent dial = phone.host.lastIntent();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("*121#", dial.getData().getSchemeSpecificPart());

        // TryBtn while offline only shows the conError toast; once online, it opens the request's
        // payment screen with its amount, requester and description.
        phone.click("TryBtn");
        assertEquals(phone.host.current().getString(R.string.conError), ShadowToast.getTextOfLatestToast());
        network(NetworkInfo.State.CONNECTED);
        phone.click("TryBtn").on(PaymentToActivity.class);
        assertTrue(phone.host.await(() -> phone.text("paymentValueText").equals("6.000 LYD")));
        assertEquals("ahmed01", phone.text("paymentUserIdText"));
        assertEquals("Bread", phone.text("paymentDesvalueText"));
    }
}
