/*
 * The start command's entry (see README): starts the backend stand-in where the app's server
 * setting points, launches the app on its Robolectric host from the manifest's launcher, runs the
 * steps given in -Dsteps, and prints each screen it reaches.
 * Steps, separated by ';': "type <view id> <text>", "click <view id>", "tap <onClick handler>"
 * (for a button with no id), "press yes" or "press no" (a dialog's button), "wait" (for the next
 * screen or dialog), "scan <text>" (the scanner's result), "deposit <account id> <amount>" (the
 * bank puts money in), "pay <request id> <requester> <payer> <PIN>" (another user's phone pays),
 * "row <list view id> <position>" (scrolls to a list's row and taps it) and "pull <view id>" (pulls
 * a SwipeRefreshLayout down and lets go).
 */
package stubs.host;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanmeza.framework.utils.http.HttpRequestManager;
import com.lanmeza.moh_elwaer.gpay.APIHealper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/**
 * Runs the -Dsteps script as one JUnit test on a single AppHost and prints the screen after each
 * step that acts on the app. The type, deposit and pay steps print no screen, and a step whose
 * first word is unknown is skipped silently.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = AppHost.backend();
        try {
            AppHost host = new AppHost();
            host.launch();
            System.out.println(host.describe());
            for (String step : System.getProperty("steps", "").split(";")) {
                String[] words = step.trim().split(" ", 3);
                Activity before = host.current();
                switch (words[0]) {
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); continue;
                    case "click": host.click(words[1]); break;
                    case "tap": host.tap(words[1]); break;
                    case "row": host.clickRow(words[1], Integer.parseInt(words[2])); break;
                    case "pull": host.pull(words[1]); break;
                    case "press": host.pressDialog(words[1].equals("yes")
                            ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE); break;
                    case "wait": host.await(() -> AppHost.dialogText() != null || host.current() != before); break;
                    case "scan": host.result(Activity.RESULT_OK,
                            new Intent().putExtra("SCAN_RESULT", step.trim().substring(5))); break;
                    case "deposit": System.out.println("receipt " + backend.deposit(words[1], new BigDecimal(words[2])));
                        continue;
                    case "pay": System.out.println(new HttpRequestManager(null)
                            .createTemplate(System.getProperty("gpay.server") + "/api/public")
                            .restfulAPIRequest(new APIHealper().getPayParameters(
                                    ("PayRequest pay " + step.trim().substring(4)).split(" "))));
                        continue;
                    default: continue;
                }
                System.out.println("> " + step.trim() + "\n" + host.describe());
            }
        } finally {
            backend.stop();
        }
    }
}
