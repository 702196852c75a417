/*
 * Checks the first screens a fresh AppHost shows: launching with no stored user lands on
 * LoginActivity with its form visible, and submitting an empty user name opens MessagesActivity.
 * On that screen the texts from host.describe() must include the input-error title, the login
 * label and the empty-user-name message, all read from resources.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchWithNoStoredUserReachesLoginForm() throws Exception {
        AppHost host = new AppHost();
        Activity screen = host.launch();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(host.view("LoginBtn").isShown());
        assertTrue(host.view("UNText").isShown());
    }

    @Test
    public void emptyUserNameOpensInputErrorScreen() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // The activity returned by click is the one now in front, here the message screen.
        Activity screen = host.type("UNText", "").type("PassText", "secret12").click("LoginBtn");
        assertEquals(MessagesActivity.class, screen.getClass());
        // The whole screen's text is also the assertion message, so a failure shows what was
        // displayed.
        String text = host.describe();
        assertTrue(text, text.contains(screen.getString(R.string.input_error)));
        assertTrue(text, text.contains(screen.getString(R.string.login_id)));
        assertTrue(text, text.contains(screen.getString(R.string.username_can_not_be_empty_message)));
    }
}
