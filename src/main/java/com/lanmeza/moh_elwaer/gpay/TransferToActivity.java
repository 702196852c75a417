/*
 * Lets the user choose a destination account for a transfer. onCreate reads the source account id
 * from the intent, copies the unflagged accounts from MyBankActivity.arrayItems into arrayTo, and
 * shows them through a TransferFromAdapter. The adapter gets the same list, so next55Click reads
 * the flag on those entries to find the chosen account and forwards both ids to
 * TransferAmountActivity. userNameTo and bankAccTo are static so TransferSummaryActivity can read
 * them; nothing in this class assigns them.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class TransferToActivity extends SuperActivity {

    String acc_id_from = null;

    private TransferFromAdapter myAdapter;
    private ArrayList<MyClassList> arrayTo = new ArrayList<MyClassList>();
    public RelativeLayout base;
    public static String userNameTo;
    public static String bankAccTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ReplaceFont.replaceDefaultFont(this, "DEFAULT",
                getString(R.string.font_type));
        setContentView(R.layout.activity_transfer_to);
        hidden = (LinearLayout) findViewById(R.id.hiddin);
        base = (RelativeLayout) findViewById(R.id.relativeLayoutTransferTo);
        // A tap on the background closes the soft keyboard.
        base.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(base.getWindowToken(), 0);
            }
        });


        // getExtras returns null when the intent carries no extras, so this screen must be started
        // with a bundle or the next line throws NullPointerException.
        Bundle extras = getIntent().getExtras();
        acc_id_from = extras.getString("acc_id_from");


        // arrayTo is filled before the adapter wraps it, so the list has rows on its first draw.
        setDataToarray();
        ListView listTo = (ListView) findViewById(R.id.listTo);
        myAdapter = new TransferFromAdapter(this, arrayTo);
        listTo.setAdapter(myAdapter);
    }

    private void setDataToarray() {

        for (int i = 0; i < MyBankActivity.arrayItems.size(); i++) {
            // Only accounts whose flag is false are copied, and that false flag is copied too, so
            // every row starts unselected.
            if (MyBankActivity.arrayItems.get(i).flag == false) {
                MyClassList c = new MyClassList(MyBankActivity.arrayItems.get(i).acc_id, MyBankActivity.arrayItems.get(i).acc_type,
                        MyBankActivity.arrayItems.get(i).balance, MyBankActivity.arrayItems.get(i).flag);
                arrayTo.add(c);
            }
        }
    }

    public void back1Textclicked(View view) {
        onBackPressed();
    }

    public void backbuttonclicked(View view) {
         onBackPressed();
    }

    public void closetransferTobutton3Clicked(View view) {
        // HomeActivity is started without finishing this screen, so it stays on the back stack.
        startActivity(new Intent(this, HomeActivity.class));
    }

    public void next55Click(View view) {
        String acc_id_to = null;
        // The loop does not stop at the first match, so if several rows are flagged the last one
        // wins; with rows 1 and 3 flagged, row 3's acc_id is sent.
        for (int i = 0; i < arrayTo.size(); i++) {
            if (arrayTo.get(i).flag == true) {
                acc_id_to = arrayTo.get(i).acc_id;
            }
        }
        // When no row is flagged, the click does nothing.
        if (acc_id_to != null) {
            Bundle bundle = new Bundle();
            bundle.putString("acc_id_from", acc_id_from);
            bundle.putString("acc_id_to", acc_id_to);
            Intent intent = new Intent(this, TransferAmountActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }
}
