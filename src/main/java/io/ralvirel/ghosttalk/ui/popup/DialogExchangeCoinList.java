/*
 * Picker dialog that lists the symbol of each row in MainActivity's coin table, in row order, so a
 * tapped position equals a table row. The tap closes the list and passes that row back to the
 * DialogExchange that opened it: side 0 goes to SELCOIN, any other side to SELCOIN2.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

public class DialogExchangeCoinList extends Dialog implements View.OnClickListener {
    private Context mContext;
    private TextView btn_cancel;
    ListView listview;
    DialogExchangeCoinListItemViewAdater adapter;
    private DialogExchange mDe;

    /**
     * Stored from the constructor; the list itself is built from MainActivity's table.
     */
    private int payno = 0;
    /**
     * Which side of the exchange the pick applies to, as given by the opener.
     */
    private int mINo = 0;


    public DialogExchangeCoinList(@NonNull Context context, int No, DialogExchange de, int side) {
        super(context);
        mContext = context;
        payno = No;
        mDe = de;
        mINo = side;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exchange_coinlist);
        adapter = new DialogExchangeCoinListItemViewAdater();
        listview = findViewById(R.id.view_recycler);
        listview.setAdapter(adapter);

        int mCount = ((MainActivity)mContext).GetMyCoin();
        for(int i=0;i<mCount;i++) {
            adapter.addItem(getContext(), ((MainActivity)mContext).GetMySymbol(i,0));
        }

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The list is dismissed before the exchange dialog repaints its labels for the new
                // pick.
                dismiss();
                if (mINo == 0) {
                    mDe.SELCOIN(position);
                } else {
                    mDe.SELCOIN2(position);
                }
            }
        });

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                dismiss();
                break;
        }
    }
}
