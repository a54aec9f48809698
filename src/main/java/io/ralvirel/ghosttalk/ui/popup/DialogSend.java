/*
 * Runs a transfer dialog that shows the balance for one currency slot, takes an amount, asks for a
 * PIN in a DialogPin, and then chains three HTTP calls on worker threads. Each worker calls
 * WalletLogin and posts the reply body to handler under the same code, and handler starts the next
 * step: 103 checks the PIN, 100 sends or creates a share link, and 101 reloads balances. mSend
 * blocks a second OK press while the chain runs. mAcount, mPay, unit and pw are shared between the
 * UI thread and the workers. The last step writes the reduced balance back into MainActivity and
 * opens DialogSendResult.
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
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.chat.CommonChatFragment;
import io.ralvirel.ghosttalk.ui.main.MainSccWalletFragment;

import java.io.IOException;
import java.text.DecimalFormat;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context must be a MainActivity, because the balance, token and URL lookups all cast mContext
 * to it.
 */
public class DialogSend extends Dialog implements View.OnClickListener
{
    /**
     * onClick handles btn_ok7 the same way as btn_cancel: both hide the keyboard and close the
     * dialog.
     */
    private TextView btn_cancel, btn_ok, btn_ok7;
    private EditText mEdit;
    private String mName, mPhone;
    private Context mContext;
    /**
     * Currency slot in MainActivity's symbol table. 0 selects SMP with the POINT unit, and any
     * other value selects SPAY with the PAY unit.
     */
    private int payno;
    /**
     * mAcount is the amount typed and mPay is the balance read once in onCreate. Both start at
     * 0.0, so the OK check fails until a positive amount is entered.
     */
    Double mAcount,mPay;
    /**
     * True from PIN entry until the send reply (code 100) or a rejected PIN (code 103) arrives.
     * While it is true, OK only shows a busy notice.
     */
    boolean mSend;
    private TextView TTName,TTPhone,TTT1,TTT2;
    /**
     * unit is appended to every formatted amount. pw keeps the PIN so the worker threads for codes
     * 103 and 100 can read it after the PIN dialog has closed.
     */
    String unit,pw;
    /**
     * Optional chat fragment. When it is not null, it gets a completion message after a successful
     * send.
     */
    CommonChatFragment mCCC;

    /**
     * Only stores the arguments. name becomes the title and also selects the send endpoint, and
     * Phone is posted as receiver_address.
     */
    public DialogSend(@NonNull Context context, String name, String Phone, int pno, CommonChatFragment CCC)
    {
        super(context);
        mAcount = 0.0;
        mPay = 0.0;
        mSend = false;
        unit = "";
        pw = "";
        mContext = context;
        mName = name;
        mPhone = Phone;
        payno = pno;
        mCCC = CCC;
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_cancel.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_ok7 = (TextView) findViewById(R.id.btn_ok7);
        btn_ok7.setOnClickListener(this);
        TTName = (TextView) findViewById(R.id.sendt_title);
        TTName.setText(mName);
        TTPhone = (TextView) findViewById(R.id.sendt_title2);
        TTPhone.setText(mPhone);
        // The memo field is hidden here, yet WalletLogin still reads its text and sends it as msg.
        View memo = findViewById(R.id.send_memo);
        memo.setVisibility(View.GONE);

        // Index 7 of the slot holds the balance string, the same index case 101 writes back later.
        // parseDouble requires that string to be numeric.
        String oStr = ((MainActivity) mContext).GetMySymbol(payno, 7);
        mPay = Double.parseDouble(oStr);
        // The pattern has no fraction part, so amounts are rounded to whole numbers with grouping.
        // For example, 1234567.6 shows as 1,234,568, and 2.5 rounds half-even to 2.
        DecimalFormat formatter = new DecimalFormat("###,###");
        oStr = formatter.format(mPay);
        if(payno == 0) unit = " POINT"; else unit = " PAY";
        // The same formatted balance goes into three labels.
        TextView T1 = (TextView) findViewById(R.id.sendt1);
        T1.setText(oStr+unit);
        TextView T2 = (TextView) findViewById(R.id.sendt2);
        T2.setText(oStr+unit);
        TextView T3 = (TextView) findViewById(R.id.sendt4);
        T3.setText(oStr+unit);
        TTT1 = (TextView) findViewById(R.id.sendt5);
        TTT2 = (TextView) findViewById(R.id.sendt6);

        mEdit = (EditText) findViewById(R.id.send_cnt);
        mEdit.addTextChangedListener(new TextWatcher() {
            // 입력하기 전
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // 입력되는 텍스트에 변화가 있을 때
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // mAcount is re-parsed on every change so it always mirrors the field. The OK
                // check uses this value instead of re-reading the text.
                if(mEdit.getText().length() > 0) {
                    mAcount = Double.parseDouble(mEdit.getText().toString());
                    DecimalFormat formatter = new DecimalFormat("###,###");
                    String oStr = formatter.format(mAcount);
                    TTT1.setText(oStr+unit);
                    TTT2.setText(oStr+unit);
                }
                else {
                    // An empty field shows a plain 0 with no unit and resets mAcount to 0.0, so OK
                    // will reject it.
                    TTT1.setText("0");
                    TTT2.setText("0");
                    mAcount = 0.0;
                }
            }
            // 입력이 끝났을 때
            public void afterTextChanged(Editable s) {
            }
        });
        // Focuses the amount field and forces the soft keyboard open so typing can start at once.
        mEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.btn_ok:
                InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden through the focused view's window token before any other
                // dialog appears.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                // A send is still in progress, so the user gets only a notice to try again later
                // and no new request starts.
                if(mSend == true) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("알림");
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    builder.setMessage("처리중입니다.\n잠시후 다시 시도해주세요.");
                    builder.show();
                }
                else {
                    // Requires a non-empty amount above 0 and no larger than the balance read in
                    // onCreate. Using !(mPay < mAcount) lets an amount equal to the balance
                    // through, so a full transfer is allowed.
                    if(mEdit.getText().length() > 0 && mAcount > 0 && !(mPay < mAcount)) {
                        // This dialog closes before the PIN dialog opens. Its handler and fields
                        // stay in use, because the PIN listener and the worker threads still
                        // reference this object.
                        dismiss();
                        DialogPin dialog = new DialogPin(mContext);
                        // With cancelable set to false, the back key and outside touches do not
                        // close the PIN dialog.
                        dialog.setCancelable(false);
                        dialog.setOnTextEndListener(new DialogPin.OnTextEndListener() {
                            @Override
                            public void onTextEnd(String text) {
                                // Busy is set before the thread starts, so a quick second OK press
                                // lands in the notice branch.
                                mSend = true;
                                pw = text;
                                // The network call runs off the UI thread. Its reply returns
                                // through handler under code 103, the PIN check.
                                Thread trd = new Thread(){
                                    public void run() {
                                        String rr = WalletLogin(103,pw);
                                        Bundle bun = new Bundle();
                                        bun.putString("HTML_DATA", rr);
                                        Message msg = handler.obtainMessage();
                                        msg.setData(bun);
                                        msg.what = 103;
                                        handler.sendMessage(msg);
                                    }
                                };
                                trd.start();
                            }
                        });
                        dialog.show();
                    }
                    else {
                        // An empty, zero or over-balance amount ends here with a prompt to check
                        // the amount, and nothing is sent.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("알림");
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.setMessage("금액을 확인해주세요.");
                        builder.show();
                    }
                }
                break;
            case R.id.btn_cancel:
            case R.id.btn_ok7:
                // Cancel and btn_ok7 send nothing. They only hide the keyboard and close the
                // dialog.
                imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                dismiss();
                break;
        }
    }

    /**
     * Created without a Looper, so it binds to the thread that constructs this dialog and runs
     * every handleMessage there. Workers only post messages to it, so all dialog and view work
     * happens on that thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    // Busy ends as soon as the send reply arrives, whatever its content.
                    mSend = false;
                    String result = msg.getData().getString("HTML_DATA");
                    // An empty string means WalletLogin got a non-200 status or an IOException. In
                    // that case no parsing, refresh or chat message happens.
                    if(result.length() > 0) {
                        try {
                            JSONObject json = new JSONObject(result);
                            // Any success value other than the literal false counts as success
                            // here, and it starts the balance refresh under code 101.
                            if(!json.getString("success").equals("false")) {
                                Thread trd = new Thread() {
                                    public void run() {
                                        String rr = WalletLogin(101, "");
                                        Bundle bun = new Bundle();
                                        bun.putString("HTML_DATA", rr);
                                        Message msg = handler.obtainMessage();
                                        msg.setData(bun);
                                        msg.what = 101;
                                        handler.sendMessage(msg);
                                    }
                                };
                                trd.start();
                                // The chat message uses the same whole-number format as the
                                // labels. For example, 2500.0 with unit PAY gives "2,500 PAY"
                                // followed by the completion text.
                                if(mCCC != null) {
                                    DecimalFormat formatter = new DecimalFormat("###,###");
                                    String oStr = formatter.format(mAcount);
                                    mCCC.sendsendMsg(oStr + unit + " 보내기 완료");
                                }
                            }
                            else {
                                // On failure, the server's error.message is shown unchanged in an
                                // alert.
                                JSONObject Sjson = json.getJSONObject("error");
                                String oStr = Sjson.getString("message");
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                builder.setTitle("error");
                                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) { }
                                });
                                builder.setMessage(oStr);
                                builder.show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key only prints the stack trace, and the
                            // user sees no alert.
                            e.printStackTrace();
                        }
                    }
                    break;
                case 101:
                    String result5 = msg.getData().getString("HTML_DATA");
                    // Same empty-reply rule as case 100. With no reply, the stored balances, the
                    // result dialog and the dismiss are all skipped.
                    if(result5.length() > 0) {
                        try {
                            JSONObject json = new JSONObject(result5);
                            // A reply whose success is the literal false is ignored silently, with
                            // no alert.
                            if(!json.getString("success").equals("false")) {
                                JSONArray jsonArray = json.getJSONArray("payload");
                                int coinCnt = 0;
                                int arrCnt = jsonArray.length();
                                for(int i = 0;i < arrCnt; i++) {
                                    JSONObject jObj = jsonArray.getJSONObject(i);
                                    String Symbol = jObj.getString("symbol");
                                    if (Symbol.equals("") || Symbol.equals("null") || Symbol == null) continue;
                                    // Only SPAY and SMP entries are stored, packed from index 0 in
                                    // the order they arrive. So coinCnt counts the kept entries, not
                                    // positions in the array, and g_PayNo records where SPAY
                                    // landed.
                                    if (Symbol.equals("SPAY") || Symbol.equals("SMP")) {
                                        //Symbol
                                        if (Symbol.equals("SPAY")) ((MainActivity) mContext).g_PayNo = coinCnt;
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 0, Symbol);
                                        //UserNo
                                        Symbol = jObj.getString("userno");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 1, Symbol);
                                        //Address
                                        Symbol = jObj.getString("address");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 2, Symbol);
                                        //Confirmed
                                        Symbol = jObj.getString("confirmed");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 3, Symbol);
                                        //Unconfirmed
                                        Symbol = jObj.getString("unconfirmed");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 4, Symbol);
                                        //currency_price
                                        Symbol = jObj.getString("currency_price");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 5, Symbol);
                                        //display_decimals
                                        Symbol = jObj.getString("display_decimals");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 6, Symbol);
                                        //balance
                                        Symbol = jObj.getString("balance");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 7, Symbol);
                                        //balance_evaluated
                                        Symbol = jObj.getString("balance_evaluated");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 8, Symbol);
                                        //regdate
                                        Symbol = jObj.getString("regdate");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 9, Symbol);
                                        //price_close
                                        Symbol = jObj.getString("price_close");
                                        ((MainActivity) mContext).SetMySymbol(coinCnt, 10, Symbol);
                                        // The count advances only after all eleven fields are
                                        // stored. For example, a payload of [BTC, SPAY, ETH, SMP]
                                        // puts SPAY in slot 0 with g_PayNo 0 and SMP in slot 1,
                                        // leaving coinCnt at 2.
                                        coinCnt++;
                                    }
                                }
                                ((MainActivity) mContext).SetMyCoin(coinCnt);
                                // The new balance comes from the balance read in onCreate, not
                                // from the refreshed payload. For example, 10000 minus 2500 gives
                                // 7500.0, which is stored in slot payno as the string 7500.0 and
                                // shown as 7,500. It replaces whatever the refresh just wrote at
                                // that index.
                                Double dmSet = mPay - mAcount;
                                ((MainActivity) mContext).SetMySymbol(payno,7,Double.toString(dmSet));
                                DecimalFormat formatter = new DecimalFormat("###,###");
                                String oStr = formatter.format(dmSet);
                                String oStr2 = formatter.format(mAcount);
                                // Dismissing here closes the dialog whether or not the earlier OK
                                // path already did so.
                                dismiss();
                                // When the wallet tab is the current tab, tab 1 of the wallet
                                // fragment is selected.
                                if (((MainActivity) mContext).g_iSelTab == 2)
                                    ((MainActivity) mContext).getTabFragment(MainSccWalletFragment.class, "scc_wallet_fragment").selectTab(1);
                                // The result dialog gets the recipient name, the formatted
                                // remaining balance, the formatted amount and the slot number.
                                DialogSendResult dialog = new DialogSendResult(mContext, mName, oStr, oStr2, payno);
                                dialog.setCancelable(false);
                                dialog.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                // Unlike cases 100 and 101, only the exact string true passes this check.
                case 103: //PinCheckWallet
                    String result2 = msg.getData().getString("HTML_DATA");
                    if(result2.length() > 0) {
                        try {
                            JSONObject json = new JSONObject(result2);
                            if(json.getString("success").equals("true")) {
                                // A PIN the server accepts starts the actual send with the same
                                // stored PIN. Its reply comes back under code 100.
                                Thread trd = new Thread(){
                                    public void run() {
                                        String rr = WalletLogin(100, pw);
                                        Bundle bun = new Bundle();
                                        bun.putString("HTML_DATA", rr);
                                        Message msg = handler.obtainMessage();
                                        msg.setData(bun);
                                        msg.what = 100;
                                        handler.sendMessage(msg);
                                    }
                                };
                                trd.start();
                            }
                            else {
                                // A rejected PIN clears busy so the user can press OK and try
                                // again.
                                mSend = false;
                                try {
                                    // The alert is wrapped in a catch-all, so a failure to show it
                                    // is ignored.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("error");
                                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) { }
                                    });
                                    builder.setMessage("PIN번호가 일치하지 않습니다.\n확인후 다시 시도해주세요.");
                                    builder.show();
                                } catch(Exception e) {}
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Runs a blocking POST on the calling thread, so it is only called from the worker threads.
     * The code picks the endpoint: 100 sends, 101 fetches balances and 103 checks the PIN. It
     * returns the response body only on HTTP 200, and an empty string for any other status, an
     * IOException or an unknown code.
     */
    @SuppressLint("MissingPermission")
    protected String WalletLogin(int iType, String strPin)
    {
        AppData.get().getUserData();
        // The base URL comes from MainActivity, and each branch appends its endpoint path.
        String szURL = ((MainActivity)mContext).GetURL();
        FormBody.Builder builder;
        RequestBody body;

        if(iType == 100) {
            // A recipient titled exactly QR주소 gets a direct send to the address in mPhone. Any
            // other name goes to createShareLink with media set to mobile.
            if (mName.equals("QR주소")) {
                String url = szURL + "send/";
                OkHttpClient client = new OkHttpClient();
                Response response = null;
                try {
                    // The symbol follows payno the same way unit does. The amount is sent with
                    // Double.toString, so 2500 goes out as 2500.0, not as the rounded display
                    // form.
                    builder = new FormBody.Builder()
                            .add("token", ((MainActivity) mContext).GetToken())
                            .add("symbol", (payno == 0 ? "SMP" : "SPAY"))
                            .add("receiver_address", mPhone)
                            .add("pin", strPin)
                            .add("msg", ((EditText) findViewById(R.id.send_memo)).getText().toString())
                            .add("amount", Double.toString(mAcount));
                    body = builder.build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();

                    // execute blocks this worker until the response arrives or an IOException is
                    // thrown.
                    response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        String tt = response.body().string();
                        System.out.println(tt);
                        return tt;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block closes the body whenever a response exists, including
                    // after string() has already read it.
                    if (response != null) response.body().close();
                }
                // Reached on a non-200 status or after an IOException, giving handler the empty
                // string it skips.
                return "";
            }
            else {
                String url = szURL + "createShareLink/";
                OkHttpClient client = new OkHttpClient();
                Response response = null;
                try {
                    // Same fields as the direct send, plus media set to mobile.
                    builder = new FormBody.Builder()
                            .add("token", ((MainActivity) mContext).GetToken())
                            .add("symbol", (payno == 0 ? "SMP" : "SPAY"))
                            .add("media", "mobile")
                            .add("receiver_address", mPhone)
                            .add("pin", strPin)
                            .add("msg", ((EditText) findViewById(R.id.send_memo)).getText().toString())
                            .add("amount", Double.toString(mAcount));
                    body = builder.build();

                    Request request = new Request.Builder()
                            .url(url)
                            .post(body)
                            .build();

                    response = client.newCall(request).execute();
                    if (response.code() == 200) {
                        String tt = response.body().string();
                        System.out.println(tt);
                        return tt;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (response != null) response.body().close();
                }
                return "";
            }
        }
        else if(iType == 101) {
            // The balance refresh sends only the token.
            String url = szURL + "getBalance/";
            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try {
                builder = new FormBody.Builder()
                        .add("token", ((MainActivity) mContext).GetToken());
                body = builder.build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();
                if (response.code() == 200) {
                    // The returned JSON is read in case 101, which expects a success field and a
                    // payload array.
                    String tt = response.body().string();
                    System.out.println(tt);
                    return tt;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) response.body().close();
            }
            return "";
        }
        else if(iType == 103) {
            // The PIN check posts the token and the PIN, and case 103 reads the success field of
            // the reply.
            String url = szURL + "checkPin/";
            OkHttpClient client = new OkHttpClient();
            Response response = null;
            try {
                builder = new FormBody.Builder()
                        .add("token", ((MainActivity) mContext).GetToken())
                        .add("pin", strPin);
                body = builder.build();

                Request request = new Request.Builder()
                        .url(url)
                        .post(body)
                        .build();

                response = client.newCall(request).execute();
                if (response.code() == 200) {
                    String tt = response.body().string();
                    System.out.println(tt);
                    return tt;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) response.body().close();
            }
            return "";
        }
        // Any code other than 100, 101 or 103 sends nothing and returns an empty string.
        return "";
    }
}
