/*
 * Checks that a payment or deposit made outside the app opens ShowNotificationActivity on a
 * logged-in device and fills its fields. loggedIn logs ahmed01 in and waits until AppHost.gnc()
 * reports "device-ahmed01" connected. Each test then triggers an event from outside the UI: an
 * OtherPhone paying a request, or the backend's deposit. It waits for the notification screen and
 * reads its TextViews through shown.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /** Logs ahmed01 in on the app and waits until its notification client is connected. */
    private AppHost loggedIn() {
        AppHost host = new AppHost();
        host.login("ahmed01", "pass1234");
        // The host is returned only after this wait succeeds, so the payment or deposit each test
        // triggers comes after the client is connected.
        assertTrue(host.await(() -> AppHost.gnc().isConnected("device-ahmed01")));
        return host;
    }

    /**
     * Reads the text of the view with this id; the cast fails if that view is not a TextView.
     */
    private String shown(AppHost host, String id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    @Test
    public void paymentByAnotherUserShowsNotification() throws Exception {
        AppHost host = loggedIn();
        // ahmed01's request, made from another device of his, paid by salma22 from hers.
        String qr = new OtherPhone("ahmed01", "pass1234").request("12.5", "lunch", "salma22");
        // The request_id comes from the QR text that request returns, so salma22 pays exactly the
        // request just made.
        new OtherPhone("salma22", "pass5678").pay(new JSONObject(qr).getString("request_id"), "ahmed01", "salma22", "654321");

        assertTrue(host.await(() -> host.current() instanceof ShowNotificationActivity));
        assertEquals("Received Payment", shown(host, "title"));
        // An amount of 12.5 is shown with three decimals, "12.500"; startsWith leaves room for
        // anything after it, such as a currency.
        assertTrue(shown(host, "amount").startsWith("12.500"));
        assertTrue(shown(host, "tID").length() > 0);
        assertTrue(shown(host, "time").length() > 0);
    }

    @Test
    public void depositShowsNotification() throws Exception {
        AppHost host = loggedIn();
        String receipt = AppHost.backend().deposit("JUB-001-0004521-LYD", new BigDecimal("75.5"));

        assertTrue(host.await(() -> host.current() instanceof ShowNotificationActivity));
        assertEquals("Deposit Payment", shown(host, "title"));
        assertTrue(shown(host, "amount").startsWith("75.500"));
        // The receipt that deposit returns must be the value shown as the transaction id.
        assertEquals(receipt, shown(host, "tID"));
    }
}
