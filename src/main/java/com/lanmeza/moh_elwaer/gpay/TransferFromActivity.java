/*
 * First step of a transfer: lists the accounts from the static MyBankActivity.arrayItems through
 * TransferFromAdapter, which sets the flag of the account the user picks. next1Click looks for the
 * flagged account and passes its id as acc_id_from to TransferToActivity.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

public class TransferFromActivity extends SuperActivity {
    private TransferFromAdapter myAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transfer_from);
        hidden = findViewById(R.id.hiddin);

        ListView listFrom = (ListView) findViewById(R.id.listFrom);


            //add adapter
            myAdapter = new TransferFromAdapter(TransferFromActivity.this,MyBankActivity.arrayItems);
            listFrom.setAdapter(myAdapter);



    }

    public void logoout33Clicked(View view) {
        onBackPressed();

    }

    public void next1Click(View view) {

        String id = null;
        //get the checked item
        for (int i = 0; i < MyBankActivity.arrayItems.size();i++){
            if (MyBankActivity.arrayItems.get(i).flag){
                id = MyBankActivity.arrayItems.get(i).acc_id;
            }
        }

        // With no account chosen the tap does nothing.
        if (id != null) {
            //start the next activty and send values to it
            Bundle bundle = new Bundle();
            bundle.putString("acc_id_from", id);


            Intent intent = new Intent(this, TransferToActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }

    }
}
