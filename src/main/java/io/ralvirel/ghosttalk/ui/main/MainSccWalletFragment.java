/*
 * Shows the wallet screen as four tabs, each with its own child fragment. The first two tabs fetch
 * the user's coin balances from the server before showing their screens. selectTab highlights the
 * chosen tab and routes it. For tabs 0 and 1, goTab runs WalletLogin on a worker thread and posts
 * the JSON reply to the handler. The handler stores the SPAY and SMP entries on MainActivity
 * through SetMySymbol and SetMyCoin, then adds or refreshes that tab's fragment. Tabs 2 and 3 skip
 * the request and switch at once.
 */
package io.ralvirel.ghosttalk.ui.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.tabs.TabLayout;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.scc.SccTab1Fragment;
import io.ralvirel.ghosttalk.ui.scc.SccTab2Fragment;
import io.ralvirel.ghosttalk.ui.scc.SccTab3Fragment;
import io.ralvirel.ghosttalk.ui.scc.SccTab4Fragment;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainSccWalletFragment extends MainTabFragment {

    public static MainSccWalletFragment newInstance() {
        MainSccWalletFragment fragment = new MainSccWalletFragment();
        return fragment;
    }

    /**
     * Set in initView and read by setTabLayout, so setTabLayout must not run before initView.
     */
    protected TabLayout tabLayout;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_scc_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup layout) {

        tabLayout = layout.findViewById(R.id.tab_layout);
        // Fixed mode with fill gravity spreads the four tabs evenly across the width, so none of
        // them scroll.
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // The intro panel starts hidden; the static setInitTab makes it visible again from any
        // view that contains it.
        RelativeLayout top1 = (RelativeLayout) layout.findViewById(R.id.wallet_intro_fragment);
        top1.setVisibility(View.GONE);

        // 탭 동적 추가
        TabLayout.Tab tap1 = tabLayout.newTab().setCustomView(R.layout.custom_tab);
        // The tabs are added in this order, so positions 0 to 3 are the indices that selectTab and
        // the handler switch on.
        tap1.setText("결제하기");
        tap1.setIcon(R.drawable.icon_1);
        tabLayout.addTab(tap1);

        TabLayout.Tab tap2 = tabLayout.newTab().setCustomView(R.layout.custom_tab);
        tap2.setText("나의PAY");
        tap2.setIcon(R.drawable.icon_2);
        tabLayout.addTab(tap2);

        TabLayout.Tab tap3 = tabLayout.newTab().setCustomView(R.layout.custom_tab);
        tap3.setText("충전하기");
        tap3.setIcon(R.drawable.icon_3);
        tabLayout.addTab(tap3);

        TabLayout.Tab tap4 = tabLayout.newTab().setCustomView(R.layout.custom_tab);
        tap4.setText("거래내역");
        tap4.setIcon(R.drawable.icon_4);
        tabLayout.addTab(tap4);

        // 탭 선택 리스너 설정
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // 선택된 탭의 인덱스 가져오기
                int index = tab.getPosition();
                // Tapping a tab lands here with its position; selectTab then highlights it and
                // shows its screen.
                selectTab(index);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // 결제하기 화면 표시
        selectTab(0);
    }

    @Override
    protected void initFragment() {
        super.initFragment();
        if (!commonData.isInit) {

        }
    }

    @Override
    public boolean onBackPressed() {
        // Returning false leaves the back press unhandled, so the caller deals with it.
        return false;
    }

    /**
     * Paints all four tab views with the plain background, then paints the one at index with the
     * active image. It assumes the TabLayout's first child is the strip holding exactly four tab
     * views. The parent of a tab view's first child is the tab view itself, so that view is the
     * one that gets painted.
     */
    protected void setTabLayout(int index) {

            LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));

            for (int i = 0; i < 4; i++) {

                LinearLayout linearLayout = (LinearLayout) tabStrip.getChildAt(i);

                ((LinearLayout) linearLayout.getChildAt(0).getParent())
                        .setBackgroundResource(R.color.colorIssueTabBack);
            }

            // select() fires onTabSelected, which calls selectTab and then this method again.
            // Checking first stops that call from repeating when the tab is already selected.
            if (!tabLayout.getTabAt(index).isSelected()) {
                tabLayout.getTabAt(index).select();
            }

            ((LinearLayout) ((LinearLayout) tabStrip.getChildAt(index)).getChildAt(0).getParent())
                    .setBackgroundResource(R.drawable.img_issues_rooms_tap_act);
    }

    /**
     * Static, so it works on any view tree that contains the intro panel, not only this fragment's
     * own layout.
     */
    public static void setInitTab(View baseView) {
        {
            RelativeLayout top1 = (RelativeLayout) baseView.findViewById(R.id.wallet_intro_fragment);
            top1.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The tab the last goTab call asked for; the worker thread reads it when the reply is ready.
     */
    int tabIndex = 0;

    /**
     * The request runs off the main thread because OkHttp's execute blocks. The result comes back
     * to the main thread through the handler, and the call always returns true.
     */
    protected boolean goTab(int index) {
        tabIndex = index;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // WalletLogin gives an empty string on any failure, so the handler always receives
                // a message, even when the request fails.
                String json = WalletLogin(0);
                Bundle bun = new Bundle();
                // The handler reads the reply back under this same key.
                bun.putString("HTML_DATA", json);

                Message msg = handler.obtainMessage();
                msg.setData(bun);
                // The tab number travels in msg.what. The handler uses it to decide whether to
                // parse the reply and which screen to show.
                msg.what = tabIndex;
                handler.sendMessage(msg);

            }
        };
        thread.start();

        return true;
    }

    //wallet API http의 기본 정보와 지갑정보를 서버로 부터 요청받은 값들을
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Runs on the main thread that created it, so it can touch views and fragments. The
        // isAdded check comes first because calls to activity and the child fragment manager need
        // the fragment to be attached.
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the screen has gone is dropped.
            if (!isAdded()) return;

            if(msg.what == 0 || msg.what == 1 || msg.what == 2 || msg.what == 3) {
                String html = msg.getData().getString("HTML_DATA");
                // An empty reply skips parsing and leaves the stored symbols as they were, but the
                // switch below still shows the screen.
                if (html.length() > 0) {
                    try {
                        JSONObject jObject = new JSONObject(html);
                        String success = jObject.getString("success");
                        if (success.equals("false")) {
                        } else {

                            // Each entry in payload is one coin; only the symbols matched below
                            // are stored.
                            JSONArray jArray = jObject.getJSONArray("payload");
                            int arrCnt = jArray.length();
                            // coin is both the count of stored entries and the next slot index.
                            // For a payload of BTC, SPAY, SMP, SPAY goes into slot 0 and sets
                            // g_PayNo to 0, SMP goes into slot 1, and SetMyCoin receives 2.
                            int coin = 0;
                            for(int ii = 0; ii < arrCnt; ii++) {
                                JSONObject jObj = jArray.getJSONObject(ii);
                                String code = jObj.getString("symbol");
                                if(code.equals("") || code.equals("null") || code == null)
                                    continue;

                                // Fields 0 to 10 are written into the slot in a fixed order. Other
                                // code reading the slots depends on that numbering.
                                if(code.equals("SPAY") || code.equals("SMP")) {

                                    if(code.equals("SPAY")) {
                                        ((MainActivity) activity).g_PayNo = coin;
                                    }

                                    ((MainActivity) activity).SetMySymbol(coin, 0, code);
                                    ((MainActivity) activity).SetMySymbol(coin, 1, jObj.getString("userno"));
                                    ((MainActivity) activity).SetMySymbol(coin, 2, jObj.getString("address"));
                                    ((MainActivity) activity).SetMySymbol(coin, 3, jObj.getString("confirmed"));
                                    ((MainActivity) activity).SetMySymbol(coin, 4, jObj.getString("unconfirmed"));
                                    ((MainActivity) activity).SetMySymbol(coin, 5, jObj.getString("currency_price"));
                                    ((MainActivity) activity).SetMySymbol(coin, 6, jObj.getString("display_decimals"));
                                    ((MainActivity) activity).SetMySymbol(coin, 7, jObj.getString("balance"));
                                    ((MainActivity) activity).SetMySymbol(coin, 8, jObj.getString("balance_evaluated"));
                                    ((MainActivity) activity).SetMySymbol(coin, 9, jObj.getString("regdate"));
                                    ((MainActivity) activity).SetMySymbol(coin, 10, jObj.getString("price_close"));
                                    coin++;

                                }
                            }
                            ((MainActivity) activity).SetMyCoin(coin);
                        }
                    } catch (JSONException e) {
                        // A malformed reply or a missing field stops the parse. Slots already
                        // written stay, and SetMyCoin is not called.
                        e.printStackTrace();
                    }
                }
            }

            // Only tabs 0 and 1 reach this switch through goTab; cases 2 and 3 do nothing because
            // selectTab shows those screens itself.
            switch (msg.what) {
                case 0: // 결제하기 화면로 전환
                    // When showFragment reports false, a new instance is added under this tag.
                    // Otherwise the existing one, found by the same tag, is refreshed with ReF.
                    if( !showFragment("scc_tap1_fragemnt")) {
                        addFragment(SccTab1Fragment.newInstance("new"), "scc_tap1_fragemnt");
                    } else {
                        SccTab1Fragment fragment = (SccTab1Fragment) getChildFragmentManager().findFragmentByTag("scc_tap1_fragemnt");
                        fragment.ReF();
                    }
                    break;
                case 1: // 나의Pay 화면로 전환
                    if( !showFragment("scc_tap2_fragemnt")) {

                        SccTab2Fragment fragment = SccTab2Fragment.newInstance("hot");
                        addFragment(fragment, "scc_tap2_fragemnt");

                    } else {
                        SccTab2Fragment fragment = (SccTab2Fragment) getChildFragmentManager().findFragmentByTag("scc_tap2_fragemnt");
                        fragment.ReF();
                    }
                    break;
                case 2:
                case 3:
                    break;
            }

        }
    };

    /**
     * Only index 0 makes a request: it POSTs the token from MainActivity as a form field to the
     * base URL plus getBalance/. Any other index returns an empty string. This method blocks, so
     * it must run off the main thread, as goTab does.
     */
    @SuppressLint("MissingPermission")
    protected String WalletLogin(int index) {

        String result = "";
        AppData.get().getUserData();

        String URL = ((MainActivity) activity).GetURL();
        if(index == 0) {

            String url = URL + "getBalance/";
            OkHttpClient client = new OkHttpClient();
            Response response = null;

            try {

                String token = ((MainActivity) activity).GetToken();

                FormBody body = new FormBody.Builder()
                        .add("token", token)
                        .build();
                Request request = new Request.Builder().url(url).post(body).build();

                response = client.newCall(request).execute();
                // Only HTTP 200 counts as success, and the raw body is returned as the JSON text;
                // any other code returns an empty string.
                if (response.code() == 200) {
                    result = response.body().string();
                    System.out.println(result);
                } else {
                    response.body().close();
                    return "";
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Network errors also give an empty string, which the handler treats as "nothing
                // to parse".
                return "";
            } finally {
                // no response exists when the call itself failed
                if (response != null) {
                    response.body().close();
                }
            }
        }
        return result;
    }


    // SPAY Tab 화면 표시 처리
    public void selectTab(int index) {

        // The highlight is updated before any screen changes. Tabs 0 and 1 wait for the balance
        // request before switching, while tabs 2 and 3 add or refresh their fragment right away.
        setTabLayout(index);

        if (index == 0) { // 결제하기
            goTab(0);
        }else if (index == 1) { // 나의Pay
            goTab(1);
        } else if (index == 2) { // 충전하기

            if( !showFragment("scc_tap3_fragemnt")) {
                addFragment(SccTab3Fragment.newInstance("wow"), "scc_tap3_fragemnt");
            } else {
                SccTab3Fragment fragment = (SccTab3Fragment) getChildFragmentManager().findFragmentByTag("scc_tap3_fragemnt");
                fragment.ReF();
            }

        } else{

            // This branch also catches any index above 3, not only 3.
            if( !showFragment("scc_tap4_fragemnt")) {
                addFragment(SccTab4Fragment.newInstance("paid"), "scc_tap4_fragemnt");
            } else {
                SccTab4Fragment fragment = (SccTab4Fragment) getChildFragmentManager().findFragmentByTag("scc_tap4_fragemnt");
                fragment.ReF();
            }
        }

    }

}
