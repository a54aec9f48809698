/*
 * Shows a read-only summary of a send: a title name plus a balance and an amount, each followed by
 * a unit chosen from the pay number, and closes on either of its two buttons.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.ralvirel.ghosttalk.R;

public class DialogSendResult extends Dialog implements View.OnClickListener {
    private TextView btn_ok , btn_ok9;

    private String strBalance;
    private String strAmount;
    private int payno;
    private String mName;
    /**
     * Unit text appended to every shown amount; it is chosen in onCreate.
     */
    String unitSuffix = "";

    private Context mContext;
    private TextView TTName;

    public DialogSendResult(@NonNull Context context, String sName, String sBalance, String sAmount, int no) {
        super(context);
        mContext = context;
        mName = sName;
        strBalance = sBalance;
        strAmount = sAmount;
        payno = no;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_result);

        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_ok9= (TextView) findViewById(R.id.btn_ok9);
        btn_ok9.setOnClickListener(this);

        TTName = (TextView)findViewById(R.id.sendt_title);
        TTName.setText(mName);

        // payno 0 selects " POINT" and any other value " PAY", so a balance of "1,000" with payno
        // 1 reads "1,000 PAY".
        if(payno == 0)
            unitSuffix = " POINT";
        else
            unitSuffix = " PAY";

        TextView t1;
        t1 = (TextView)findViewById(R.id.sendt1);
        t1.setText(this.strBalance+unitSuffix);

        TextView t2;
        t2 = (TextView)findViewById(R.id.sendt2);
        t2.setText(this.strAmount+unitSuffix);

        TextView t3;
        t3 = (TextView)findViewById(R.id.sendt3);
        // sendt3 shows strAmount just as sendt2 does.
        t3.setText(this.strAmount+unitSuffix);


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
            // Both buttons only close the dialog.
            case R.id.btn_ok9: {
                dismiss();
            }
            break;
        }
    }
}
