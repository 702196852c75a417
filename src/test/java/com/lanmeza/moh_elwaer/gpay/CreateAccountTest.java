/*
 * Walks the create-account wizard through AppHost: the national number and phone step, the SMS
 * step whose code is read back from the backend, and the user data step. It also checks the
 * input-error screen that the login and account forms open for bad fields. smsStep and dataStep
 * bring a test to a given step, and expectInputError checks one error screen and closes it. The
 * error-case tables change one field at a time from valid values and pair it with the field and
 * message strings expected.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/**
 * A4-A6 create an account (national number and phone, SMS code, user data), and A18 the
 * input-error screen of the login and account forms. Omar (seed) registers to the end; Fatima's
 * registration is only ever started, so those tests can run in any order and again.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    /**
     * Valid-format values for the invalid cases to vary: "21995118888" drops one digit,
     * "319951188888" changes the first, "092765432" drops the last phone digit, and "0917654321"
     * changes its third.
     */
    private static final String FATIMA = "219951188888", FATIMA_PHONE = "0927654321";

    private final AppHost host = new AppHost();
    private final BackendServer backend = AppHost.backend();

    /** From the login form's "Create account" through the first step, to the SMS step. */
    private Activity smsStep(String nationalNo, String phone) {
        host.launch();
        assertEquals(CreateAccSimActivity.class, host.click("CreateAccBTN").getClass());
        host.type("nIDEdit", nationalNo).type("phoneEdit", phone).tap("OnSimBTNClicked");
        return host.awaitScreen(CreateAccSmsActivity.class);
    }

    private Activity dataStep(String phone) {
        // Typing the last PIN the backend sent to this phone gives the correct code for the
        // current step.
        host.type("pinValueText", backend.lastSmsPin(phone)).tap("nextSmsBTNClick");
        return host.awaitScreen(CreateAccDataActivity.class);
    }

    /** Taps the form's button, expects the input-error screen for the field, and closes it. */
    private void expectInputError(String handler, int field, int message) {
        // The form is captured first so the check after closing can require that exactly the same
        // activity instance comes back.
        Activity form = host.current();
        Activity screen = host.tap(handler);
        assertEquals(MessagesActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.input_error), ((TextView) host.view("title")).getText().toString());
        assertEquals(screen.getString(field), ((TextView) host.view("field")).getText().toString());
        assertEquals(screen.getString(message), ((TextView) host.view("message")).getText().toString());
        assertSame(form, host.tap("closeClicked"));
    }

    private void typeData(String user, String pass, String pass2, String pin, String pin2) {
        host.type("UNameAcc", user).type("PassAcc", pass).type("PassAcc2", pass2).type("PinAcc", pin).type("PinAcc2", pin2);
    }

    @Test
    public void createAccountThenLogIn() {
        // The SMS screen must show the entered phone, and the data screen must show Omar's full
        // name.
        assertEquals(CreateAccSmsActivity.class, smsStep("119920177777", "0947654321").getClass());
        assertTrue(host.describe(), host.describe().contains("0947654321"));
        assertEquals(CreateAccDataActivity.class, dataStep("0947654321").getClass());
        assertTrue(host.describe(), host.describe().contains("Omar Khaled Mustafa Alzuwawi"));
        typeData("omar77", "secret77", "secret77", "246810", "246810");
        host.tap("OnSaveData1BTNClicked");
        assertEquals(AccCreatedActivity.class, host.awaitScreen(AccCreatedActivity.class).getClass());
        assertTrue(host.describe(), host.describe().contains("omar77"));
        assertEquals(LoginActivity.class, host.click("accCreatedLoginBtn").getClass());
        host.type("UNText", "omar77").type("PassText", "secret77").click("LoginBtn");
        assertEquals(ChooseBank.class, host.awaitScreen(ChooseBank.class).getClass());
    }

    @Test
    public void shortOrWrongSmsCodeShowsErrorDialog() {
        smsStep(FATIMA, FATIMA_PHONE);
        Activity screen = host.type("pinValueText", "12345").tap("nextSmsBTNClick");
        // A five-digit code is refused before any request, and the dialog's second line is
        // pinError; the wrong six-digit code is chosen to differ from the real one, so the server
        // answers "Wrong SMS code".
        assertEquals(screen.getString(R.string.pinError), AppHost.dialogText().trim().split("\n")[1]);
        host.pressDialog(DialogInterface.BUTTON_NEGATIVE);
        String wrong = backend.lastSmsPin(FATIMA_PHONE).equals("000000") ? "111111" : "000000";
        host.type("pinValueText", wrong).tap("nextSmsBTNClick");
        String dialog = host.awaitDialog();
        assertTrue(dialog, dialog.contains("Wrong SMS code"));
        assertEquals(CreateAccSmsActivity.class, host.current().getClass());
    }

    @Test
    public void resendAfterCountdownSendsNewCodeCountingFromTen() {
        smsStep(FATIMA, FATIMA_PHONE);
        TextView resend = (TextView) host.view("resendtext");
        assertFalse(resend.isEnabled());
        // The two awaits are joined by ||, so the second one waits again if the first gives up
        // before resend is enabled.
        assertTrue(host.await(resend::isEnabled) || host.await(resend::isEnabled)); // ten seconds
        host.tap("resendBTNClicked");
        assertTrue(host.await(() -> !resend.isEnabled()));
        // Half a second after the resend, the countdown text must end in " 10", which shows it
        // restarted at ten; dataStep then uses the newly sent PIN.
        long sent = System.currentTimeMillis();
        host.await(() -> System.currentTimeMillis() - sent > 500);
        assertTrue(resend.getText().toString(), resend.getText().toString().endsWith(" 10"));
        assertEquals(CreateAccDataActivity.class, dataStep(FATIMA_PHONE).getClass());
    }

    @Test
    public void emptyOrMalformedLoginAndIdentityFieldsOpenInputErrorScreen() {
        host.launch();
        // A username with an empty password opens the error screen for the password field with the
        // empty-field message.
        host.type("UNText", "ahmed01").type("PassText", "");
        expectInputError("onclicked", R.string.password, R.string.username_can_not_be_empty_message);
        host.click("CreateAccBTN");
        int nid = R.string.NationalNum, phone = R.string.phone, empty = R.string.username_can_not_be_empty_message;
        // Each case gives the national number, the phone, and the expected field and message
        // strings.
        Object[][] cases = {
                {"", FATIMA_PHONE, nid, empty}, {"21995118888", FATIMA_PHONE, nid, R.string.NidError},
                {"319951188888", FATIMA_PHONE, nid, R.string.NidError}, {FATIMA, "", phone, empty},
                {FATIMA, "092765432", phone, R.string.phoneError}, {FATIMA, "0917654321", phone, R.string.phoneError}};
        for (Object[] c : cases) {
            host.type("nIDEdit", (String) c[0]).type("phoneEdit", (String) c[1]);
            expectInputError("OnSimBTNClicked", (Integer) c[2], (Integer) c[3]);
        }
    }

    @Test
    public void emptyOrMalformedAccountDataOpenInputErrorScreen() {
        smsStep(FATIMA, FATIMA_PHONE);
        dataStep(FATIMA_PHONE);
        // Each case differs from valid data in one place: "fatim" is too short and "9fatima"
        // starts with a digit; "secret7", "secretsx" and "12345678" are refused as passwords; the
        // second entry of a pair may not match; a five-digit PIN is refused.
        Object[][] cases = {
                {"", "secret77", "secret77", "246810", "246810", R.string.AccUN, R.string.username_can_not_be_empty_message},
                {"fatim", "secret77", "secret77", "246810", "246810", R.string.AccUN, R.string.uNameError},
                {"9fatima", "secret77", "secret77", "246810", "246810", R.string.AccUN, R.string.uNameError},
                {"fatima9", "", "", "246810", "246810", R.string.AccPass, R.string.username_can_not_be_empty_message},
                {"fatima9", "secret7", "secret7", "246810", "246810", R.string.AccPass, R.string.passwordError},
                {"fatima9", "secret77", "secret78", "246810", "246810", R.string.AccPass2, R.string.password_not_match},
                {"fatima9", "secret77", "secret77", "246810", "246811", R.string.pin_number, R.string.pin_not_match},
                {"fatima9", "secret77", "secret77", "24681", "24681", R.string.pin_number, R.string.pin_number_lenght},
                {"fatima9", "secretsx", "secretsx", "246810", "246810", R.string.AccPass, R.string.passwordError},
                {"fatima9", "12345678", "12345678", "246810", "246810", R.string.AccPass, R.string.passwordError}};
        for (Object[] c : cases) {
            // The same form is reused for every case, so all five fields are retyped each time.
            typeData((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            expectInputError("OnSaveData1BTNClicked", (Integer) c[5], (Integer) c[6]);
        }
    }
}
