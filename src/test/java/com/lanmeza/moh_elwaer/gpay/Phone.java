/*
 * Wraps one AppHost as the user of this device, with steps that return the Phone so calls can be
 * chained. Every step calls top first, which closes any ShowNotificationActivity that a push
 * stacked over the screen, so clicks and reads hit the screen the test expects. on waits for a
 * given screen class, and row looks up list positions by text. main and home log in and walk to
 * fixed starting screens.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import stubs.host.AppHost;

/**
 * The app's user on the device, in AppHost's steps. A payment or deposit pushed to the device opens
 * ShowNotificationActivity over whatever shows, at any time: each step first closes those, as the user would.
 */
final class Phone {

    final AppHost host = new AppHost();

    /** The screen in front, after closing the notification screens over it. */
    Activity top() {
        // Loops because several notifications can stack; closing one shows the one below, which
        // may be another notification.
        while (host.follow() instanceof ShowNotificationActivity) {
            host.click("closeNotification");
        }
        return host.current();
    }

    /** Waits (bounded) until this screen is in front. */
    Activity on(Class<? extends Activity> screen) {
        // The assertion message is host.describe(), so a timeout reports what the screen showed.
        assertTrue(host.describe(), host.await(() -> top().getClass() == screen));
        return top();
    }

    Phone click(String id) {
        top();
        host.click(id);
        return this;
    }

    Phone type(String id, String text) {
        top();
        host.type(id, text);
        return this;
    }

    String text(String id) {
        top();
        return ((TextView) host.view(id)).getText().toString();
    }

    /** Hands the scanned text back to the screen that opened the scanner. */
    Phone scan(String text) {
        top();
        // The scanned text goes back under the "SCAN_RESULT" extra with RESULT_OK.
        host.result(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        return this;
    }

    /** Waits (bounded) for a dialog; its texts, or null. */
    String dialog() {
        return host.awaitDialog();
    }

    /** The position of the first row of the list that shows the text, or -1. */
    int row(String list, String text) {
        top();
        ListView view = (ListView) host.view(list);
        // A list with no adapter yet has no rows and gives -1; the match is a substring, so the
        // first row containing the text wins.
        for (int i = 0; view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            if (host.row(list, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    Phone clickRow(String list, int position) {
        top();
        host.clickRow(list, position);
        return this;
    }

    /** Logs in, skips the bank choice: MainActivity. */
    Phone main(String user, String password) throws Exception {
        AppHost.backend();
        host.login(user, password);
        // After login, skipBtn passes the bank choice; the step then waits for MainActivity.
        click("skipBtn").on(MainActivity.class);
        return this;
    }

    /** MainActivity, then My accounts and its menu: HomeActivity. */
    Phone home(String user, String password) throws Exception {
        // Builds on main, so home also logs in first.
        main(user, password).click("myBankBtn").click("menuBtn").on(HomeActivity.class);
        return this;
    }
}
