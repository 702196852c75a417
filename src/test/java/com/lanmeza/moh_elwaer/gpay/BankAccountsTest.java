/*
 * Covers linking a bank, the My accounts list, statement paging and refresh, and My accounts on an
 * expired session, plus two direct checks of MyDataSet parsing. Transfers are made through
 * OtherPhone in a separate session, so the statement has rows before the app opens it. Rows are
 * read as text with host.row, and rowShowing finds a row by its contents.
 */
package com.lanmeza.moh_elwaer.gpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;
import stubs.host.AppHost;

/** A7 link a bank, A8 my bank accounts, A9 statement pages and refresh, MyBank on an expired session. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountsTest {

    private final AppHost host = new AppHost();

    /** Logs in, skips the bank choice and opens My accounts; waits for its list. */
    static ListView myAccounts(AppHost host, String user, String password) {
        host.login(user, password);
        host.click("skipBtn");
        host.click("myBankBtn");
        ListView list = (ListView) host.view("list1");
        assertTrue(host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    /**
     * Walks the rows while an adapter is present and returns the first index whose text contains
     * the given text, or -1; for example, "Not linked" gives the first bank not yet linked.
     */
    private int rowShowing(String listId, String text) {
        ListView list = (ListView) host.view(listId);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (host.row(listId, i).contains(text)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void linkRequestForAnUnlinkedBankShowsInProcess() throws Exception {
        // The result of AppHost.backend() is not used in this test.
        AppHost.backend();
        host.login("ahmed01", "pass1234");
        assertEquals(ChooseBank.class, host.current().getClass());
        ListView banks = (ListView) host.view("listFrom");
        // Exactly four banks are expected, with the linked Jumhouria Bank in row 0; the bank
        // picked is the first one not linked, named by the first line of its row.
        assertTrue(host.await(() -> banks.getAdapter() != null && banks.getAdapter().getCount() == 4));
        assertEquals("Jumhouria Bank\nLinked\n", host.row("listFrom", 0));
        int row = rowShowing("listFrom", "Not linked");
        assertTrue(host.describe(), row >= 0);
        String bank = host.row("listFrom", row).split("\n")[0];

        // My accounts -> menu -> link bank: ChooseBank as HomeActivity opens it
        host.click("skipBtn");
        host.click("myBankBtn");
        host.click("menuBtn");
        host.click("myBankBigBtn");
        assertEquals(ChooseBank.class, host.current().getClass());
        assertTrue(host.await(() -> ((ListView) host.view("listFrom")).getChildCount() > 0));
        // The list on this screen is a new one, so the bank's row is looked up again by name.
        host.clickRow("listFrom", rowShowing("listFrom", bank));
        host.click("linkAccountBtn");
        String dialog = host.awaitDialog();
        assertTrue(dialog, dialog.contains(host.current().getString(R.string.link_request_message)));
        // The link-request dialog's negative button returns to HomeActivity, from which
        // myBankBigBtn reopens the bank list.
        assertEquals(HomeActivity.class, host.pressDialog(DialogInterface.BUTTON_NEGATIVE).getClass());

        host.click("myBankBigBtn");
        // The bank requested above now reads "In process" on its second line.
        assertTrue(host.describe(), host.await(() -> rowShowing("listFrom", bank + "\nIn process") >= 0));
    }

    @Test
    public void myAccountsShowShortIdTypeAndBalance() throws Exception {
        BackendServer backend = AppHost.backend();
        myAccounts(host, "salma22", "pass5678");
        assertEquals(MyBankActivity.class, host.current().getClass());
        assertEquals(2, ((ListView) host.view("list1")).getAdapter().getCount());
        // Each row shows the type, "... " and the seven digits after the second hyphen, then the
        // backend balance with " LYD"; "NCB-003-0112233-LYD" gives "Current ... 0112233".
        assertEquals("Current ... 0112233\n" + backend.balance("NCB-003-0112233-LYD") + " LYD\n", host.row("list1", 0));
        assertEquals("Savings ... 0009876\n" + backend.balance("JUB-002-0009876-LYD") + " LYD\n", host.row("list1", 1));
    }

    /** ahmed01's transfers between two of his accounts, through the stand-in's API in a session of their own. */
    private static void transfer(String from, String to, String... amounts) throws Exception {
        OtherPhone phone = new OtherPhone("ahmed01", "pass1234");
        for (String amount : amounts) {
            phone.send("private", phone.api.getLocalTransfareParameters(new String[]{"Accounts", "local_transfer", from, to, amount}));
        }
    }

    @Test
    public void statementPagesByTwentyLoadsMoreAndRefreshes() throws Exception {
        BackendServer backend = AppHost.backend();
        String from = "JUB-001-0004521-LYD", account = "JUB-001-0004522-LYD";
        String[] amounts = new String[25];
        // Builds 25 distinct amounts, from i=0 giving "1.001" up to i=24 giving "1.025", so each
        // statement row can be matched to one transfer.
        for (int i = 0; i < amounts.length; i++) {
            amounts[i] = String.format("1.%03d", i + 1);
        }
        transfer(from, account, amounts);
        myAccounts(host, "ahmed01", "pass1234");
        host.clickRow("list1", rowShowing("list1", "0004522"));
        assertEquals(StatementActivity.class, host.current().getClass());
        ListView list = (ListView) host.view("list2");
        // the newest 20 rows and the load-more footer
        assertTrue(host.await(() -> list.getAdapter() != null && list.getCount() == 21));
        assertTrue(host.row("list2", 0), host.row("list2", 0).startsWith("Transfer in\n"));
        // The newest row is the last transfer, 1.025, followed by the account's current balance.
        assertTrue(host.row("list2", 0).endsWith("1.025 LYD\n" + backend.balance(account) + " LYD\n"));

        // Row 20 is the load-more footer; after its stLoad click all 25 transfers appear newest
        // first, so row i holds amounts[24 - i] (row 0 is 1.025, row 24 is 1.001).
        host.scrollTo("list2", 20).findViewById(R.id.stLoad).performClick();
        assertTrue(host.await(() -> list.getCount() > 25));
        for (int i = 0; i < amounts.length; i++) {
            assertTrue(host.row("list2", i), host.row("list2", i).contains("\n" + amounts[amounts.length - 1 - i] + " LYD\n"));
        }

        // After one more transfer of 7.5, pulling to refresh drops back to the first page of 21
        // rows, with the new transfer on top shown as 7.500.
        transfer(from, account, "7.5");
        host.scrollTo("list2", 0);
        host.pull("swiperefresh");
        assertTrue(host.await(() -> list.getCount() == 21 && host.row("list2", 0).contains("\n7.500 LYD\n")));
        String balance = backend.balance(account) + " LYD";
        assertTrue(host.row("list2", 0).endsWith(balance + "\n"));
        // The screen's own balance line must match the new balance too.
        assertTrue(host.await(() -> host.describe().contains("Balance\n" + balance)));
    }

    /** A dataset as MyDataSet reads one: the field names under UserInfo, each row an array. */
    private static MyDataSet accountsDataSet() throws Exception {
        return new MyDataSet(new JSONObject("{\"UserInfo\": {\"datasetinfo\": {\"rowCount\": 1},"
                + " \"fields\": [\"dev_no\", \"bank_account_id\", \"acc_type\", \"balance\"]},"
                + " \"rows\": [[\"d1\", \"JUB-001-0004521-LYD\", \"Current\", \"2500.000\"]]}"));
    }

    @Test
    public void myDataSetListsTheAccountsOfItsArrayRows() throws Exception {
        MyClassList account = accountsDataSet().getArrayItems().get(0);
        // acc_id_short comes out as the seven digits after the second hyphen of
        // "JUB-001-0004521-LYD".
        assertEquals("0004521 Current 2500.000", account.acc_id_short + " " + account.acc_type + " " + account.balance);
    }

    @Test
    public void myDataSetTellsWhetherItHasARowForAKey() throws Exception {
        // d1 is the first field value of the only row; d2 appears nowhere.
        assertTrue(accountsDataSet().hasKey("d1"));
        assertFalse(accountsDataSet().hasKey("d2"));
    }

    @Test
    public void expiredSessionSendsMyAccountsToPasswordReentry() throws Exception {
        BackendServer backend = AppHost.backend();
        host.login("salma22", "pass5678");
        host.click("skipBtn");
        backend.expireSessions();
        host.click("myBankBtn");
        // An expired session on My accounts opens LoginActivity in re-entry form: flag false,
        // username hidden, password shown, and a dialog with SESSION_EXPIRED.
        assertTrue(host.await(() -> host.current() instanceof LoginActivity));
        assertFalse(LoginActivity.flag);
        assertFalse(host.view("UNText").isShown());
        assertTrue(host.view("PassText").isShown());
        assertTrue(host.awaitDialog(), host.awaitDialog().contains(BackendServer.SESSION_EXPIRED));
    }
}
