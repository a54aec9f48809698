/*
 * Shows a top-up screen where the user picks one of two currencies and one of five amounts. The
 * currency is 0 for PAY or 1 for Point, held in MainActivity.g_iSelPay. The chosen amount can then
 * be sent to a deposit dialog, an in-app purchase, a web payment page or an exchange dialog.
 * initView wires every listener and redraws the labels, icon and spinner from g_iSelPay. The two
 * currency images change g_iSelPay and call initView again, and ReF does the same for outside
 * callers. The spinner listener keeps mPay, mStore and mPayCode in step, and the buttons read
 * those fields when they are clicked.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.CustomWebviewActivity;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;
import io.ralvirel.ghosttalk.ui.popup.DialogExchange;
import io.ralvirel.ghosttalk.ui.popup.DialogSendDeposit;

import java.text.DecimalFormat;

public class SccTab3Fragment extends CommonFragment implements CommonListViewAdapter.ListViewInterface {
    /**
     * These defaults equal the spinner's position 0 values, so the buttons already have a
     * consistent amount, store id and pay code before any selection is made.
     */
    private int mPay = 1000;
    private String mStore = "1";
    private String mPayCode = "36";
    private TextView mWon;
    private DecimalFormat myFormatter;
    /**
     * Saved by initView and reused by ReF and the click listeners, so ReF depends on initView
     * having run at least once.
     */
    ViewGroup mParent;

    /**
     * Stores the category under the "category" argument key.
     */
    public static SccTab3Fragment newInstance(String category) {
        final SccTab3Fragment fragment = new SccTab3Fragment();

        final Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.scc_tap3_fragment, container, false);

        return view;
    }

    /**
     * Rebuilds the whole screen from the saved parent, for example after g_iSelPay has been
     * changed from outside.
     */
    public void ReF()
    {
        initView(mParent);
    }


    @Override
    protected void initView(ViewGroup parent) {
        mParent = parent;

        // Selecting the currency already shown returns early, so initView is not rerun and the
        // spinner adapter is not rebuilt when nothing changes.
        parent.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if( ((MainActivity)activity).g_iSelPay == 0 )
                    return;

                ((MainActivity)activity).g_iSelPay = 0;

                mParent.findViewById(R.id.textView101).setVisibility(View.VISIBLE);
                mParent.findViewById(R.id.textView102).setVisibility(View.GONE);

                initView(mParent);
            }
        });
        parent.findViewById(R.id.imageView2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if( ((MainActivity)activity).g_iSelPay == 1 )
                    return;

                ((MainActivity)activity).g_iSelPay = 1;

                mParent.findViewById(R.id.textView101).setVisibility(View.GONE);
                mParent.findViewById(R.id.textView102).setVisibility(View.VISIBLE);

                initView(mParent);
            }
        });

        // Only 0 and 1 are handled here, and the same value picks a row of dataStr below, so
        // g_iSelPay has to stay within 0..1.
        if( ((MainActivity)activity).g_iSelPay == 0) {
            parent.findViewById(R.id.textView101).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.textView102).setVisibility(View.GONE);
            ((TextView) parent.findViewById(R.id.textView4)).setText("충전할 PAY");
            ((TextView) parent.findViewById(R.id.textView5)).setText("PAY");
            ((ImageView) parent.findViewById(R.id.imageView4)).setImageResource(R.drawable.spay);
        }
        else
        if( ((MainActivity)activity).g_iSelPay == 1) {
            parent.findViewById(R.id.textView101).setVisibility(View.GONE);
            parent.findViewById(R.id.textView102).setVisibility(View.VISIBLE);
            ((TextView) parent.findViewById(R.id.textView4)).setText("충전할 Point");
            ((TextView) parent.findViewById(R.id.textView5)).setText("Point");
            ((ImageView) parent.findViewById(R.id.imageView4)).setImageResource(R.drawable.smp);
        }

        mWon = ((TextView)parent.findViewById(R.id.textView13));

        // Row 0 is used for PAY and row 1 for Point. The listener below sets mPay from the
        // position alone, so position 1 gives mPay 2000 whether the label reads "2,000" or
        // "20,000".
        String[][] dataStr = {{"1,000","2,000","5,000","10,000","50,000"},{"10,000","20,000","50,000","100,000","500,000"}};

        Spinner sp = (Spinner)parent.findViewById(R.id.spinner);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(parent.getContext(), android.R.layout.simple_spinner_item, dataStr[((MainActivity)activity).g_iSelPay]);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(arrayAdapter);

        // Groups digits by thousands, so 50000 is shown as "50,000".
        myFormatter = new DecimalFormat("###,###");

        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Each position sets the three values together. For example, position 3 gives pay
                // code "39", amount 10000 and store "4". Any position outside 0..4 keeps the
                // previous values, but the adapter only has five items.
                switch(position) {
                    case 0 :
                        mPayCode = "36";
                        mPay = 1000;
                        mStore = "1";
                        break;
                    case 1 :
                        mPayCode = "37";
                        mPay = 2000;
                        mStore = "2";
                        break;
                    case 2 :
                        mPayCode = "38";
                        mPay = 5000;
                        mStore = "3";
                        break;
                    case 3 :
                        mPayCode = "39";
                        mPay = 10000;
                        mStore = "4";
                        break;
                    case 4 :
                        mPayCode = "40";
                        mPay = 50000;
                        mStore = "5";
                        break;
                }
                // mWon always shows the formatted mPay, not the spinner label.
                String payText = myFormatter.format(mPay);
                mWon.setText(payText);
            }

            public void onNothingSelected(AdapterView<?> parent){
            }
        });

        parent.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receives the current currency and amount. Because it is not cancelable, it can
                // only be closed through its own controls.
                DialogSendDeposit dlg = new DialogSendDeposit(mParent.getContext(), ((MainActivity)activity).g_iSelPay, mPay);
                dlg.setCancelable(false);
                dlg.show();
            }
        });

        // Hands the current store id, "1" to "5", to MainActivity.CallBuy.
        parent.findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)activity).CallBuy(mStore);
            }
        });

        // Sets g_bPay on the activity, then opens CustomWebviewActivity with the url, the pay code
        // chosen in the spinner and the user number as extras.
        parent.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ((MainActivity)activity).g_bPay = true;

                // The user number is taken from MainActivity.GetMySymbol applied to g_PayNo.
                String no=((MainActivity)activity).GetMySymbol( ((MainActivity)activity).g_PayNo, 1 );

                Intent intent = new Intent(activity, CustomWebviewActivity.class);
                intent.putExtra("url", "https://www.app-server.example/lib/WizzAuth/pay-start.php");
                intent.putExtra("code", mPayCode); // 충전할 화폐 코드
                intent.putExtra("userno", no); // 사용자 번호
                // Started through the activity with 1001, the same request code that
                // onActivityResult checks. The result reaches the activity first.
                activity.startActivityForResult(intent, 1001);
            }
        });

        parent.findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        parent.findViewById(R.id.button10).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the deposit dialog, this one can be dismissed with back.
                DialogExchange dlg = new DialogExchange(mParent.getContext(), ((MainActivity)activity).g_iSelPay, mPay);
                dlg.setCancelable(true);
                dlg.show();
            }
        });
    }

    /**
     * Returns a javascript: URL string for loading into a WebView. The script builds a hidden POST
     * form with one input per key of p (app_id, goods_no, userno), submits it and then removes it
     * from the page.
     */
    public String makePostUrl() {
        StringBuilder val = new StringBuilder();
        val.append("javascript:");
        val.append("var to = '").append("http://dev.app-server.example/lib/WizzAuth/pay-start.php").append("';");
        val.append("var p = ");
        val.append("{") ;
        val.append("app_id:'").append("APP_ID_PLACEHOLDER").append("'");
        val.append(",goods_no:").append("'상품번호'") ;
        val.append(", userno:").append("'회원번호'") ;
        val.append("};");

        val.append("var sendForm = document.createElement('form');");
        val.append("sendForm.method='post' ;");
        val.append("sendForm.action = to;");
        // Each key of p becomes a hidden input whose name is the key and whose value is p[k].
        val.append("for (var k in p) {");
        val.append("var inputElement = document.createElement('input') ;");
        val.append("inputElement.setAttribute('type', 'hidden');");
        val.append("inputElement.setAttribute('name', k) ;");
        val.append("inputElement.setAttribute('value', p[k]);") ;
        val.append("sendForm.appendChild(inputElement) ;");
        val.append("}");

        val.append("document.body.appendChild(sendForm) ;");
        val.append("sendForm.submit() ;");
        val.append("document.body.removeChild(sendForm) ;");
         return val.toString();
    }

    @Override
    protected void initFragment() {
        super.initFragment();
        if (!commonData.isInit) {
        }
    }

    @Override
    protected void refreshData() {
        loadData(true);
    }

    private boolean loadData(boolean isRefresh) {

        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType, View.OnClickListener onClickListener) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only request 1001 shows the notice. resultCode and intent are not read, so the same
        // message appears however the payment page ended.
        if(requestCode==1001)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("알림");

            builder.setPositiveButton("확인",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setMessage("결제창에서 복귀");

            builder.show();


        }

        // Reached for every request code, including 1001.
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
