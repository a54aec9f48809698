/*
 * Collects a depositor name and shows a fixed amount for a deposit request, posts them to the
 * server's deposit/ endpoint on a worker thread, and reports the JSON reply in an alert. onClick
 * starts the request only when no request is pending and both fields pass a length check.
 * WalletLogin does the blocking HTTP POST, and its body comes back to the handler in a Message
 * with what 100 under the key HTML_DATA. The mSend flag is set before the thread starts and
 * cleared when the handler gets the reply, so a second tap in between only shows a notice.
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
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DialogSendDeposit extends Dialog implements View.OnClickListener {
    private TextView btn_ok , btn_ok8, btn_cancel;

    private EditText nameEt, wonEt;
    private DecimalFormat decimalFormat = new DecimalFormat("#,###");
    private String result = "";
    /**
     * True from the moment a request thread is started until the handler receives its reply,
     * whatever that reply is; it keeps requests from overlapping.
     */
    boolean mSend = false;
    private Context mContext;
    private int mSelPay = 0;
    /**
     * Amount given by the caller; onCreate formats it into payText.
     */
    private int mPay = 0;

    /**
     * selPay indexes the coin list in WalletLogin, so it must be 0 or 1; pay is the amount shown in
     * payText.
     */
    public DialogSendDeposit(@NonNull Context context, int selPay, int pay) {
        super(context);
        mContext = context;
        mSelPay = selPay;
        mPay = pay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_send_deposit);

        nameEt = findViewById(R.id.editText);

        DecimalFormat myFormatter = new DecimalFormat("###,###");
        // Groups thousands with commas, e.g. 1234567 becomes "1,234,567"; WalletLogin strips these
        // commas again before sending.
        String formattedStringPrice = myFormatter.format(mPay);

        TextView tvpay;
        tvpay = findViewById(R.id.payText);
        tvpay.setText(formattedStringPrice);
        // wonEt points at the same payText view as tvpay, so the amount checked in onClick and
        // sent by WalletLogin is the formatted text set just above.
        wonEt = findViewById(R.id.payText);

        btn_ok = (TextView) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        btn_ok8= (TextView) findViewById(R.id.btn_ok8);
        btn_ok8.setOnClickListener(this);
        btn_cancel = (TextView) findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(this);

        nameEt.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focuses the name field and forces the soft keyboard open so the depositor name can be
        // typed right away.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(){
        public void handleMessage(Message msg){
            if(msg.what == 100){
                // Cleared before parsing, so an empty or unparsable reply still allows a new
                // attempt.
                mSend = false;
                String html = msg.getData().getString("HTML_DATA");
                // WalletLogin returns an empty string on a non-200 status or an IOException, and
                // in that case no alert is shown.
                if(html.length()>0) {
                    JSONObject response = null;
                    try {
                        response = new JSONObject(html);
                        String isSucc = response.getString("success");
                        // Only the exact string "false" counts as failure; any other success value
                        // takes the completion branch. A reply missing success or error throws, is
                        // caught below, and shows nothing.
                        if(isSucc.equals("false")) {
                            JSONObject object = response.getJSONObject("error");
                            String sMessage=object.getString("message");

                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle("error");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alert.setMessage(sMessage);
                            alert.show();

                        }
                        else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                            alert.setTitle("알림");
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the deposit dialog only after the user acknowledges
                                    // the completion alert.
                                    dismiss();
                                }
                            });
                            alert.setMessage("입금신청 완료.");
                            alert.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_ok:
                InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before any check, so the alerts below are not covered by it.
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                // A request is still in flight, so the user gets a retry notice and nothing is
                // sent.
                if(mSend==true) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle("알림");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.setMessage("처리중입니다.\n잠시후 다시 시도해주세요.");
                    alert.show();
                    return;
                }
                // Requires at least 3 characters of name and at least 2 characters of amount text;
                // for example a pay of 5 shows "5" and is rejected, while 50 shows "50" and
                // passes.
                if(nameEt.getText().length()>2 && wonEt.getText().length()>1) {
                    // Set on the UI thread before the worker starts, so a second tap before the
                    // reply arrives hits the guard above.
                    mSend = true;
                    new Thread() {
                        public void run() {
                            // Blocking network call, kept off the UI thread.
                            String html = WalletLogin(100);

                            Bundle bun = new Bundle();
                            bun.putString("HTML_DATA", html);
                            //핸들러에게 전달할 메시지 객체
                            Message msg = handler.obtainMessage();
                            msg.setData(bun);
                            msg.what = 100;
                            handler.sendMessage(msg);
                        }
                    }.start();
                }
                else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                    alert.setTitle("알림");
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    alert.setMessage("입금자와 입금액을 확인해주세요.");
                    alert.show();
                }
                break;
            // Both buttons only hide the keyboard and close without sending.
            case R.id.btn_cancel:
            case R.id.btn_ok8: {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                dismiss();
            }
            break;
        }
    }
    @SuppressLint("MissingPermission")
    protected String WalletLogin(int Mode) {
        AppData.get().getUserData();
        String m_BaseURL = ((MainActivity)mContext).GetURL();

        String html = "";
        if(Mode == 100) {
            String url = m_BaseURL+ "deposit/";
            OkHttpClient client = new OkHttpClient();
            Response mResponse = null;

            try {

                String token=((MainActivity)mContext).GetToken();
                String[] mCoin = {"SPAY","SMP"};
                String seCoin = mCoin[mSelPay];
                // Picks the address slot by (g_PayNo + mSelPay) % 2, e.g. g_PayNo 1 with mSelPay 1
                // gives slot 0, while the coin symbol uses mSelPay alone.
                String addr=((MainActivity)mContext).GetMySymbol((((MainActivity)mContext).g_PayNo+mSelPay)%2,2);
                // Removes grouping commas so "1,234,567" is sent as "1234567".
                String amount = wonEt.getText().toString().replaceAll(",", "");
                FormBody formBody = new FormBody.Builder().add("token", token).add("symbol", seCoin).add("deposit_amount", amount).add("deposit_name", nameEt.getText().toString()).add("address", addr).build();
                Request request = new Request.Builder().url(url).post(formBody).build();
                mResponse = client.newCall(request).execute();
                // Only a 200 reply body is kept; any other status leaves html empty, which the
                // handler ignores.
                if (mResponse.code() == 200) {
                    html = mResponse.body().string();
                    System.out.println(html);
                    mResponse.body().close();
                } else {
                    mResponse.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (mResponse != null) {
                    mResponse.body().close();
                }
            }
        }
        return html;
    }
}
