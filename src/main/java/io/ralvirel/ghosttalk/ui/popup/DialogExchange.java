/*
 * Dialog for exchanging an amount of one of the user's coins into another, working on the per-coin
 * table that MainActivity holds by row and field. Two row indexes pick the coins. The coin-list
 * dialog changes them through SELCOIN or SELCOIN2, and SELCOIN() repaints the labels and icons
 * from the table. Confirming checks the typed amount against the paying coin's balance, then a
 * worker thread posts the exchange and hands the reply to the handler as message 100. On success a
 * second worker refetches balances as message 0, which rewrites MainActivity's table and coin
 * count before the completion alert closes the dialog.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogExchange extends Dialog implements View.OnClickListener {
    private Context mContext;
    private TextView btn_ok,btn_ok4;
    private TextView btn_cancel;
    private EditText wonEt;
    /**
     * "#,###" groups thousands and prints no fraction digits, so 1234567 shows as 1,234,567.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("#,###");
    /**
     * Last text the watcher produced; comparing against it lets the watcher recognise the change
     * made by its own setText and not reformat it again.
     */
    private String result = "";
    /**
     * Set before the exchange request starts and cleared when its answer (message 100) arrives,
     * so a second tap in between is refused.
     */
    boolean mSend = false;

    /**
     * Passed on unchanged to each coin list dialog this one opens.
     */
    private int mSelPay = 0;
    private int mPay = 0;
    /**
     * Row in MainActivity's coin table of the coin received, sent as the exchange field; after
     * SELCOIN(int) or SELCOIN2(int) it differs from mCC2 whenever two or more rows exist.
     */
    private int mCC1 = 0;
    /**
     * Row of the coin paid, sent as the symbol field; its balance (field 7) caps the amount that
     * can be confirmed.
     */
    private int mCC2 = 1;

    public DialogExchange(@NonNull Context context, int selpay, int pay) {
        super(context);
        mContext = context;
        mSelPay = selpay;
        mPay = pay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exchange);

        TextWatcher watcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!TextUtils.isEmpty(s.toString()) && !s.toString().equals(result)) {
                    // Commas are stripped before parsing because the field holds the formatted
                    // text; typing a 5 after 1,234 gives 1,2345, parsed as 12345 and shown as
                    // 12,345.
                    result = decimalFormat.format(Double.parseDouble(s.toString().replaceAll(",", "")));
                    // setText re-enters this watcher with text equal to result, which takes the
                    // else branch and writes 0 into the three labels; the label writes below run
                    // after it returns and overwrite those zeros.
                    wonEt.setText(result);
                    // Puts the cursor back at the end after the whole text was replaced.
                    wonEt.setSelection(result.length());

                    TextView v = findViewById(R.id.textView29);
                    v.setText(result);
                    TextView v1 = findViewById(R.id.textView38);
                    v1.setText(result + " KRW");
                    TextView v2 = findViewById(R.id.textView39);
                    v2.setText(result  + " KRW");
                } else {
                    // An emptied field is forgotten too, so typing the same amount again shows it.
                    result = s.toString();
                    TextView v = findViewById(R.id.textView29);
                    v.setText("0");
                    TextView v1 = findViewById(R.id.textView38);
                    v1.setText("0 KRW");
                    TextView v2 = findViewById(R.id.textView39);
                    v2.setText("0 KRW");
                }
            }
        };

        wonEt = findViewById(R.id.editText2);
        wonEt.addTextChangedListener(watcher);

        btn_ok = findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);

        btn_ok4 = findViewById(R.id.btn_ok4);
        btn_ok4.setOnClickListener(this);

        btn_cancel = findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        ImageButton ib = (ImageButton)findViewById(R.id.button12);
        ib.setOnClickListener(this);

        ImageButton ib2 = (ImageButton)findViewById(R.id.button14);
        ib2.setOnClickListener(this);

        ImageButton ib3 = (ImageButton)findViewById(R.id.button15);
        ib3.setOnClickListener(this);

        // Starts from rows 0 and 1 so the two sides differ before the user picks anything.
        mCC1 = 0; mCC2 = 1;
        SELCOIN();

        Handler handler = new Handler();
        // The keyboard request is posted 100 ms later instead of run here, so it happens after
        // onCreate has returned and the dialog is being shown.
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager mgr = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(wonEt, 0);

            }
        }, 100);
    }

    /**
     * Called by the coin list for the paying side: sets mCC2 to the picked row and, if that row
     * was the receiving coin, moves mCC1 one row on, wrapping; with 3 coins, mCC1 = 2 and a pick
     * of 2 give mCC1 = 3 % 3 = 0 and mCC2 = 2.
     */
    void SELCOIN(int mNo) {
        int mCount = ((MainActivity)mContext).GetMyCoin();
        if (mCC1 == mNo) {
            mCC1++;
            mCC1 = mCC1 % mCount;
        }
        mCC2 = mNo;
        SELCOIN();
    }

    /**
     * Mirror of SELCOIN(int) for the receiving side: sets mCC1 to the picked row and pushes mCC2
     * one row on, wrapping, when they collide; with 2 coins, mCC2 = 1 and a pick of 1 give mCC2 =
     * 0 and mCC1 = 1.
     */
    void SELCOIN2(int mNo) {
        int mCount = ((MainActivity)mContext).GetMyCoin();
        if (mCC2 == mNo) {
            mCC2++;
            mCC2 = mCC2 % mCount;
        }
        mCC1 = mNo;
        SELCOIN();
    }

    /**
     * Repaints both sides from MainActivity's table: field 0 is the symbol, used as text and,
     * lowercased, as the drawable name of the icon; field 7 is the balance shown for the paying
     * coin.
     */
    void SELCOIN() {
        TextView v1 = findViewById(R.id.textView24);
        v1.setText(((MainActivity)mContext).GetMySymbol(mCC1,0));
        v1 = findViewById(R.id.textView30);
        v1.setText(((MainActivity)mContext).GetMySymbol(mCC1,0));

        String imgName =  "@drawable/" + ((MainActivity)mContext).GetMySymbol(mCC1,0).toLowerCase();
        int id = findViewById(R.id.imageView15).getResources().getIdentifier(imgName, "drawable", "io.ralvirel.ghosttalk");
        ((ImageView)findViewById(R.id.imageView15)).setImageResource(id);

        // The balance is shown in whole units with thousands separators; DecimalFormat rounds
        // half-even, so 1234567.8 shows as 1,234,568.
        DecimalFormat df = new DecimalFormat("###,###");
        String str = df.format(Double.parseDouble(((MainActivity)mContext).GetMySymbol(mCC2,7)));

        v1 =  findViewById(R.id.textView37);
        v1.setText("출금가능 : "+ str + " " + ((MainActivity)mContext).GetMySymbol(mCC2,0));

        v1 = findViewById(R.id.textView21);
        v1.setText(((MainActivity)mContext).GetMySymbol(mCC2,0));
        v1 = findViewById(R.id.textView28);
        v1.setText(((MainActivity)mContext).GetMySymbol(mCC2,0));

        imgName =  "@drawable/" + ((MainActivity)mContext).GetMySymbol(mCC2,0).toLowerCase();
        id = findViewById(R.id.imageView14).getResources().getIdentifier(imgName, "drawable", "io.ralvirel.ghosttalk");
        ((ImageView)findViewById(R.id.imageView14)).setImageResource(id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The text button and the image button start the same exchange path.
            case R.id.btn_ok:
            case R.id.button12:
                // 확인 API 연동
                String wonStr = wonEt.getText().toString();
                wonStr = wonStr.replace(",","");
                // Stays 0 when the field is empty, which the check below rejects.
                Double paperWon = 0.0;
                Double tradeCount = 0.0;
                if (wonEt.getText().length() > 0) {
                    paperWon = Double.parseDouble(wonStr);
                }
                Double mMyCoin = Double.parseDouble(((MainActivity)mContext).GetMySymbol(mCC2,7));
                // A request still in flight blocks a new one; this alert returns without sending
                // anything.
                if (mSend) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("알림");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setMessage("처리중입니다.\n잠시후 다시 시도해주세요.");
                    builder.show();
                    return;
                } else if (wonEt.getText().length() < 1 || paperWon <= 0 || paperWon > mMyCoin) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("알림");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setMessage("교환 수량을 확인해주세요.");
                    builder.show();
                } else {
                    // Set on the UI thread before the worker starts, so any tap that arrives
                    // before the reply sees it.
                    mSend = true;
                    // The blocking OkHttp call runs on its own thread because network access on
                    // the main thread throws; the reply string crosses back through handler under
                    // the bundle key HTML_DATA.
                    Thread th = new Thread(){
                        @Override
                        public void run() {
                            String mResult = WalletLogin(100);
                            Bundle bun = new Bundle();
                            bun.putString("HTML_DATA", mResult);
                            Message msg = handler.obtainMessage();
                            msg.setData(bun);
                            msg.what = 100;
                            handler.sendMessage(msg);
                        }
                    };
                    th.start();

                }
                break;
            case R.id.btn_cancel:
            case R.id.btn_ok4:
                dismiss();
                break;
            // button14 opens the list for the paying coin (side 0, which ends in SELCOIN);
            // button15 opens it for the receiving coin (side 1, which ends in SELCOIN2).
            case R.id.button14:
                DialogExchangeCoinList mHD = new DialogExchangeCoinList(mContext,mSelPay,this,0);
                mHD.setCancelable(true);
                mHD.show();
                break;
            case R.id.button15:
                DialogExchangeCoinList wHD = new DialogExchangeCoinList(mContext,mSelPay,this,1);
                wHD.setCancelable(true);
                wHD.show();
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reply to the exchange request.
                case 100:
                    mSend = false;
                    String result = msg.getData().getString("HTML_DATA");
                    // WalletLogin returns an empty string on a non-200 status or an IOException;
                    // then nothing is shown and the dialog stays open with mSend cleared.
                    if (result.length() > 0) {
                        try {
                            JSONObject jObj = new JSONObject(result);

                            // getString also returns "false" when the field is a JSON boolean, so
                            // both forms take the error path and show error.message.
                            if (jObj.getString("success").equals("false")) {
                                JSONObject dObj = jObj.getJSONObject("error");
                                String errcode = dObj.getString("message");

                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("error");
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setMessage(errcode);
                                builder.show();
                            } else {
                                // On success the balances are refetched the same way, and the
                                // reply comes back as message 0.
                                Thread th = new Thread(){
                                    @Override
                                    public void run() {
                                        String mResult = WalletLogin(0);
                                        Bundle bun = new Bundle();
                                        bun.putString("HTML_DATA", mResult);
                                        Message msg = handler.obtainMessage();
                                        msg.setData(bun);
                                        msg.what = 0;
                                        handler.sendMessage(msg);
                                    }
                                };
                                th.start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Reply to the balance request.
                case 0:
                    mSend = false;
                    String result1 = msg.getData().getString("HTML_DATA");
                    if (result1.length() > 0) {
                        try {
                            JSONObject jObj = new JSONObject(result1);

                            // A failed balance fetch shows nothing and leaves MainActivity's table
                            // as it was.
                            if (jObj.getString("success").equals("false")) {

                            } else {

                                JSONArray contacts = jObj.getJSONArray("payload");
                                int coin_cnt = 0;
                                int f_count = contacts.length();
                                // Only rows whose symbol is one of the two fixed symbols are kept,
                                // packed from row 0 in payload order; a payload of three entries
                                // whose second is SMP and third is SPAY stores SMP at row 0 and
                                // SPAY at row 1, and sets g_PayNo to 1 and the coin count to 2.
                                for (int Cnt = 0; Cnt < f_count; Cnt++) {
                                    JSONObject c = contacts.getJSONObject(Cnt);
                                    String coin_name = c.getString("symbol");
                                    if (!coin_name.equals("") && !coin_name.equals("null") && coin_name != null) {
                                        if (coin_name.equals("SPAY") || coin_name.equals("SMP")) {
                                            if (coin_name.equals("SPAY")) {
                                                ((MainActivity) mContext).g_PayNo = coin_cnt;
                                            }
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 0, coin_name);
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 1, c.getString("userno"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 2, c.getString("address"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 3, c.getString("confirmed"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 4, c.getString("unconfirmed"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 5, c.getString("currency_price"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 6, c.getString("display_decimals"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 7, c.getString("balance"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 8, c.getString("balance_evaluated"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 9, c.getString("regdate"));
                                            ((MainActivity) mContext).SetMySymbol(coin_cnt, 10, c.getString("price_close"));
                                            // Of the field indexes 0 to 10 set above, the rest of
                                            // the dialog reads 0 for the symbol and 7 for the
                                            // balance.
                                            coin_cnt++;
                                        }
                                    }
                                }
                                ((MainActivity) mContext).SetMyCoin(coin_cnt);

                                // Confirming this alert dismisses the exchange dialog as well.
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("알림");
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                    }
                                });
                                builder.setMessage("교환하기 완료.");
                                builder.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    @SuppressLint("MissingPermission")
    protected String WalletLogin(int mWhat) {
        AppData.get().getUserData();

        String baseUrl = ((MainActivity)mContext).GetURL();

        Response response = null;
        switch(mWhat) {
            case 0: {
                String loginfield = baseUrl + "getBalance/";
                OkHttpClient client = new OkHttpClient();

                try {
                    String token = ((MainActivity) mContext).GetToken();
                    // Balance request: only the session token is posted to getBalance/.
                    FormBody formBody = new FormBody.Builder().add("token", token).build();
                    Request request = new Request.Builder().url(loginfield).post(formBody).build();
                    response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        String resStr = response.body().string();
                        System.out.println(resStr);
                        response.body().close();
                        return resStr;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Closes the body on every path, including a non-200 status whose body was
                    // never read.
                    if (response != null) {
                        response.body().close();
                    }
                }
                break;
            }
            case 100: {
                String loginfield = baseUrl + "exchange/";
                OkHttpClient client = new OkHttpClient();

                try {
                    String token = ((MainActivity) mContext).GetToken();
                    // The amount is read from the field again here and sent with commas stripped,
                    // as the plain number that onClick validated.
                    String wonStr = wonEt.getText().toString();
                    wonStr = wonStr.replace(",", "");
                    // symbol carries the paying coin (mCC2) and exchange the receiving coin
                    // (mCC1).
                    FormBody formBody = new FormBody.Builder()
                            .add("token", token)
                            .add("symbol", ((MainActivity) mContext).GetMySymbol(mCC2, 0))
                            .add("amount", wonStr)
                            .add("exchange", ((MainActivity) mContext).GetMySymbol(mCC1, 0))
                            .build();
                    Request request = new Request.Builder().url(loginfield).post(formBody).build();
                    response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        String resStr = response.body().string();
                        System.out.println(resStr);
                        response.body().close();
                        return resStr;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) {
                        response.body().close();
                    }
                }
                break;
            }
        }
        return "";
    }
}
