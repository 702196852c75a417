/*
 * Drives the app's login, password re-entry and logout screens through AppHost against a
 * BackendServer fetched before each test. home() brings a test to the main screen after logging in
 * and skipping the bank choice; reenterPassword and assertLoggedOut are the shared end checks. A
 * test reaches the re-entry screen in one of two ways: it resets MainActivity.isNow to imitate a
 * cold start, or it expires the backend sessions before opening My bank.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** A1 log in, A2 password re-entry, A3 log out from its three places. */
@RunWith(RobolectricTestRunner.class)
public class AccountAccessTest {

    private final AppHost host = new AppHost();
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        backend = AppHost.backend();
    }

    /** Logs ahmed01 in through the form and skips ChooseBank to the home screen. */
    private Activity home() {
        // Logging in with the right password always lands on ChooseBank first; skipBtn then leads
        // to the home screen that this method returns.
        assertEquals(ChooseBank.class, host.login("ahmed01", "pass1234").getClass());
        return host.click("skipBtn");
    }

    /** Types the password on the re-entry screen and expects the bank accounts screen. */
    private void reenterPassword() {
        // The re-entry screen is LoginActivity with the username field and LoginBtn hidden, so the
        // password is sent through loginicon instead, and success is the accounts screen listing
        // account 0004521.
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(host.view("UNText").isShown());
        assertFalse(host.view("LoginBtn").isShown());
        host.type("PassText", "pass1234").click("loginicon");
        assertEquals(MyBankActivity.class, host.awaitScreen(MyBankActivity.class).getClass());
        assertTrue(host.describe(), host.await(() -> host.describe().contains("0004521")));
    }

    private void assertLoggedOut(Activity screen) {
        assertEquals(LoginActivity.class, screen.getClass());
        // Logging out must remove these three preference keys and bring back the full form, with
        // LoginBtn shown and an empty username.
        for (String key : new String[] {"user", "name", "lastLogin"}) {
            assertFalse(key, MainActivity.myShared.contains(key));
        }
        assertTrue(host.view("LoginBtn").isShown());
        assertEquals("", ((EditText) host.view("UNText")).getText().toString());
    }

    @Test
    public void loginOpensChooseBankThenHomeWithName() {
        Activity screen = host.login("ahmed01", "pass1234");
        assertEquals(ChooseBank.class, screen.getClass());
        assertTrue(host.await(() -> host.describe().contains("Jumhouria Bank")));
        assertEquals(MainActivity.class, host.click("skipBtn").getClass());
        assertTrue(host.describe(), host.describe().contains("Ahmed Mohamed Ali Alsharif"));
    }

    @Test
    public void loginClosesItsProgressDialog() {
        host.login("ahmed01", "pass1234");
        assertTrue(host.await(() -> host.describe().contains("Jumhouria Bank")));
        // After the bank list has loaded, no ProgressDialog that was shown may still be showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void wrongPasswordShowsErrorDialog() {
        host.launch();
        // A wrong password brings up the server's error text in a dialog and leaves the full login
        // form in place.
        host.type("UNText", "ahmed01").type("PassText", "pass9999").click("LoginBtn");
        String dialog = host.awaitDialog();
        assertTrue(dialog, dialog.contains("Wrong username or password"));
        assertEquals(LoginActivity.class, host.current().getClass());
        assertTrue(host.view("LoginBtn").isShown());
    }

    @Test
    public void myBankAfterColdStartAsksForPasswordAgain() {
        home();
        assertEquals(MainActivity.class, host.launch().getClass());
        MainActivity.isNow = false; // as in a new process
        // The session count taken before the tap is what the wait below compares against.
        int sessions = backend.sessionCount();
        host.tap("myBankClicked");
        // myBankClicked also logs out on the server; its reply must land before the new login's
        assertTrue(host.await(() -> backend.sessionCount() < sessions));
        reenterPassword();
    }

    @Test
    public void expiredSessionOnMyBankAsksForPasswordAgain() {
        home();
        // Expiring the sessions makes the next My bank request fail; the app must show
        // SESSION_EXPIRED and open the re-entry screen.
        backend.expireSessions();
        host.tap("myBankClicked"); // MyBankActivity, which gets the error
        assertEquals(LoginActivity.class, host.awaitScreen(LoginActivity.class).getClass());
        assertTrue(AppHost.dialogText(), AppHost.dialogText().contains(BackendServer.SESSION_EXPIRED));
        reenterPassword();
    }

    @Test
    public void logoutFromMainScreen() {
        home();
        host.tap("mainLogooutButtonClicked");
        // Logout only goes ahead once its confirmation dialog's positive button is pressed.
        host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(host.awaitScreen(LoginActivity.class));
    }

    @Test
    public void logoutFromMenuScreen() {
        home();
        host.tap("myBankClicked");
        // From My bank, menuClicked opens HomeActivity, where outclicked starts the same confirmed
        // logout.
        assertEquals(HomeActivity.class, host.tap("menuClicked").getClass());
        host.tap("outclicked");
        host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(host.awaitScreen(LoginActivity.class));
    }

    @Test
    public void logoutFromPasswordReentryScreen() {
        home();
        backend.expireSessions();
        host.tap("myBankClicked");
        Activity reentry = host.awaitScreen(LoginActivity.class);
        host.tap("logoutloginbuttonClicked");
        host.pressDialog(DialogInterface.BUTTON_POSITIVE);
        // Waits until host.follow() returns a screen other than the re-entry instance, then checks
        // that the current screen is a fresh, logged-out form.
        assertTrue(host.await(() -> host.follow() != reentry));
        assertLoggedOut(host.current());
    }
}
