/*
 * Supplies one ListView row per account, showing the account type, the short id and the formatted
 * balance, and opens StatementActivity for an account when its row is tapped. It keeps the list
 * reference it is given rather than a copy.
 */
package com.lanmeza.moh_elwaer.gpay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MyAdapter extends BaseAdapter {

    private Context con;
    private ArrayList<MyClassList> listItems = new ArrayList<MyClassList>();

    private LayoutInflater itemInflater;

    /*************  CONSTRUCTOR  ****************/
    public MyAdapter(Context con, ArrayList<MyClassList> listItems) {
        this.listItems = listItems;
        this.con = con;
    }

    @Override
    public int getCount() {
        return listItems.size();
    }

    @Override
    public MyClassList getItem(int position) {
        return listItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }


    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        itemInflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call; the recycled convertView is not reused.
        View itemView = itemInflater.inflate(R.layout.my_accounts, null);

        TextView nameText = (TextView) itemView.findViewById(R.id.nameTextl1);
        // The label is the type, then "... ", then the short id; for example type "Savings" with
        // short id "345" gives "Savings ... 345".
        nameText.setText(listItems.get(pos).acc_type + " " +

                "" + "... " +
                "" + listItems.get(pos).acc_id_short);

        TextView detailsText = (TextView) itemView.findViewById(R.id.balanceTextl1);
        // The balance text must parse as a double. It is shown with exactly three decimals
        // followed by the currency string, e.g. "12.5" becomes "12.500".
        DecimalFormat df = new DecimalFormat("0.000");
        detailsText.setText(df.format(Double.parseDouble(listItems.get(pos).balance)) + " " +
                "" + con.getString(R.string.money));


        FrameLayout mainLayout = (FrameLayout) itemView.findViewById(R.id.mainLayout);
        // The tap handler uses the final pos captured for this row. It passes the same label built
        // above, together with the raw balance string, to openProfile.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile(listItems.get(pos).acc_id,
                        listItems.get(pos).acc_type + " " +
                                "" + "... " +
                                listItems.get(pos).acc_id_short ,
                        listItems.get(pos).balance
                        );

            }
        });

        return itemView;
    }

    /**
     * con must be able to start activities; MyBankActivity passes itself as con.
     */
    private void openProfile(String acc_id, String acc_type, String acc_balance) {
        Bundle bundle = new Bundle();
        bundle.putString("acc_id", acc_id);
        bundle.putString("acc_type", acc_type);
        bundle.putString("acc_balance", acc_balance);
        Intent reg = new Intent(con, StatementActivity.class);
        reg.putExtras(bundle);
        con.startActivity(reg);
    }

    private void openProfileInfo(String acc_id) {
        Bundle bundle = new Bundle();
        bundle.putString("acc_id", acc_id);
        Intent reg = new Intent(con, AccountInfoActivity.class);
        reg.putExtras(bundle);
        con.startActivity(reg);
    }

}
