/*
 * The start command's entry (see README): starts the backend stand-in where the app's server
 * setting points, launches the app on its Robolectric host from the manifest's launcher, runs the
 * steps given in -Dsteps, and prints each screen it reaches.
 * Steps, separated by ';': "type <view id> <text>", "click <view id>", "wait" (for the next
 * screen or dialog), "scan <text>" (the scanner's result).
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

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
                switch (words[0]) {
                    case "type": host.type(words[1], words.length > 2 ? words[2] : ""); continue;
                    case "click": host.click(words[1]); break;
                    case "wait": host.await(() -> AppHost.dialogText() != null
                            || org.robolectric.Shadows.shadowOf(host.current()).peekNextStartedActivity() != null); break;
                    case "scan": host.result(Activity.RESULT_OK,
                            new Intent().putExtra("SCAN_RESULT", step.trim().substring(5))); break;
                    default: continue;
                }
                System.out.println("> " + step.trim() + "\n" + host.describe());
            }
        } finally {
            backend.stop();
        }
    }
}
