/*
 * Loads the user's recent transactions for both currencies from the server and lists them.
 * initView makes a fresh SccTransViewAdater, binds it to the ListView and starts a worker thread.
 * The thread runs WalletLogin, a blocking OkHttp POST, and posts the JSON text to handler together
 * with the adapter it was started for. handler runs on the Looper of the thread that built the
 * fragment. It parses payload and adds one row per transaction, keeping incoming types positive
 * and negating all others. textView10 stays visible until at least one transaction arrives.
 */
package io.ralvirel.ghosttalk.ui.scc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.common.CommonListViewAdapter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SccTab4Fragment extends CommonFragment  implements CommonListViewAdapter.ListViewInterface{
    /**
     * Saved for ReF and for handler, which hides textView10 through it.
     */
    ViewGroup mParent;
    /**
     * The adapter currently bound to the list. Replies are matched against this field.
     */
    SccTransViewAdater adapter;
    ListView listview;

    public static SccTab4Fragment newInstance(String category) {
        final SccTab4Fragment fragment = new SccTab4Fragment();

        final Bundle args = new Bundle();
        args.putString("category", category);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.scc_tap4_fragment, container, false);

        return view;
    }

    public void ReF()
    {
        initView(mParent);
    }

    @Override
    protected void initView(ViewGroup parent) {
        mParent = parent;

        // Every initView call creates a new, empty adapter, and a reply meant for an earlier one is
        // dropped, so a refresh does not add duplicate rows.
        adapter = new SccTransViewAdater();
        listview = (ListView) parent.findViewById(R.id.listview11) ;
        listview.setAdapter(adapter);

        parent.findViewById(R.id.textView101).setVisibility(View.VISIBLE);
        parent.findViewById(R.id.textView102).setVisibility(View.GONE);

        // Shown at the start of every load. Only a non-empty payload hides it again.
        mParent.findViewById(R.id.textView10).setVisibility(View.VISIBLE);

        // The request runs off the UI thread because OkHttp's execute blocks until the response
        // arrives.
        new Thread() {
            // Captures the adapter at the moment the thread is created. A later initView replaces
            // the field but not this copy, which lets the handler recognise stale replies.
            SccTransViewAdater rows = adapter;

            public void run() {
                String html = WalletLogin(((MainActivity)activity).g_iSelPay );

                Bundle in = new Bundle();
                in.putString("HTML_DATA", html);

                Message msg = handler.obtainMessage();
                msg.setData(in);
                // g_iSelPay is read again here, so it can differ from the value passed to
                // WalletLogin. The handler only processes 0 and 1.
                msg.what = ((MainActivity)activity).g_iSelPay;
                msg.obj = rows;
                handler.sendMessage(msg);
            }
        }.start();

    }

    /**
     * Converts a seconds timestamp to "yyyy-MM-dd HH:mm:ss" in GMT+9. For example, "0" gives
     * "1970-01-01 09:00:00". Long.parseLong throws NumberFormatException for non-numeric text.
     */
    private static String getTimestampToDate(String timestamp) {
        //string으로 되어있는 타임스탬프 값을 확인합니다.
        long convert = Long.parseLong(timestamp);

        //long형 타입으로 형변환을 하고, 1000을 곱해.
        long convertTimestamp = convert * 1000L;

        Date date = new Date(convertTimestamp);
        SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sfd.setTimeZone(TimeZone.getTimeZone("GMT+9"));
        return sfd.format(date);
    }

    /**
     * Built without a Looper argument, so it is bound to the thread that creates the fragment.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // A reply that comes after the screen has gone, or after a newer request, is dropped.
            if (!isAdded() || msg.obj != adapter) return;

            switch( msg.what )
            {
                case 0 :
                case 1 :
                    // An empty string, which WalletLogin returns on any failure, skips parsing and
                    // leaves the list empty.
                    String jsonString = msg.getData().getString("HTML_DATA");
                    if( jsonString.length() > 0 ) {

                        try {

                            JSONObject jsonObject = new JSONObject(jsonString);
                            // A missing "success" key throws JSONException, which is caught below.
                            // Any value other than the text "false", including a boolean false
                            // read as text, counts as success.
                            if( !jsonObject.getString("success").equals("false") )
                            {
                                JSONArray payload = jsonObject.getJSONArray("payload");

                                int size = payload.length();
                                if( size > 0)
                                {
                                    mParent.findViewById(R.id.textView10).setVisibility(View.GONE);
                                }

                                // Each entry needs from_name, to_name, regtime, txn_type_str,
                                // symbol and amount. A missing key throws and ends the loop, so
                                // rows already added stay in the list without notifyDataSetChanged
                                // being called.
                                for( int i=0; i < size; i++ )
                                {
                                    JSONObject txn = payload.getJSONObject(i);
                                    // Builds the row title from both names. For example, "A" and
                                    // "B" give "보내는사람:A / 받는사람:B". An empty to_name leaves the
                                    // trailing " / " in place.
                                    String from = "";
                                    if( txn.getString("from_name").length() > 0 )
                                    {
                                        from += "보내는사람:";
                                        from += txn.getString("from_name");
                                        from += " / ";
                                    }
                                    if( txn.getString("to_name").length() > 0 )
                                    {
                                        from += "받는사람:";
                                        from += txn.getString("to_name");
                                    }

                                    getTimestampToDate(txn.getString("regtime"));

                                    // regtime is in seconds, so it is multiplied as a long by
                                    // 1000. The date ("MM-dd") and time ("HH:mm") use the device
                                    // time zone and become desc1 and desc2.
                                    java.util.Date timesplit = new java.util.Date(txn.getLong("regtime") *1000);
                                    SimpleDateFormat sdfm = new SimpleDateFormat("MM-dd", Locale.getDefault());
                                    SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm", Locale.getDefault());

                                    String m_m = sdfm.format(timesplit);
                                    String m_h = sdfh.format(timesplit);

                                    // Only these two types keep a positive amount. The sign later
                                    // picks the amount colour in the adapter.
                                    if( txn.getString("txn_type_str").equals("입금") || txn.getString("txn_type_str").equals("받기"))
                                    {
                                        adapter.addItem(getContext(), from, txn.getString("txn_type_str"), m_m, m_h, txn.getString("symbol"), txn.getInt("amount"), 0);
                                    }
                                    else
                                    {
                                        adapter.addItem(getContext(), from, txn.getString("txn_type_str"), m_m, m_h, txn.getString("symbol"), -txn.getInt("amount"), 0);
                                    }
                                }
                                // Called once, after all rows are added.
                                adapter.notifyDataSetChanged();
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
    protected String WalletLogin(int iPay ) {

        AppData.get().getUserData();

        String appURL = ((MainActivity)activity).GetURL();


        if( iPay == 0 || iPay == 1 ) {


            String getURL = appURL + "getTransactionList/";

            OkHttpClient client = new OkHttpClient();

            Response response = null;

            try {

                String tok=((MainActivity)activity).GetToken();

                // Both symbols are always requested, so one list mixes both currencies whatever
                // iPay is.
                FormBody formBody = new FormBody.Builder()
                        .add("token", tok).add("symbol", "SPAY,SMP")
                        .add("rows", "50").build();

                Request request = new Request.Builder().url(getURL) // WEB URL
                        .post(formBody).build();

                response = client.newCall(request).execute();


                if (response.code() == 200) { // Successful
                    String responseBody = response.body().string();
                    System.out.println(responseBody);

                    response.body().close();

                    return responseBody;

                } else {

                    response.body().close();

                    return "";

                }

            } catch (IOException e) {

                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.body().close();
                }

            }
        }

        return "";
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
}
