/*
 * Hosts the main screen. onCreate prepares wallet and emoticon state, a Korean-to-English
 * translator and the tab buttons, then shows the intro fragment on first creation only. closeIntro
 * adds the four tab fragments and opens any push parked during the intro by waiting on the thread
 * list until the pushed room appears. A static instance reference lets static entry points scan QR
 * codes and copy text. The activity also passes the web payment result on to the wallet's charge
 * tab and runs in-app coin purchases.
 */
package io.ralvirel.ghosttalk.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;
import com.google.firebase.ml.naturallanguage.FirebaseNaturalLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslateLanguage;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslator;
import com.google.firebase.ml.naturallanguage.translate.FirebaseTranslatorOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.billing.BillingManager;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.PurchaseData;
import io.ralvirel.ghosttalk.database.PrivateThreadDatabase;
import io.ralvirel.ghosttalk.database.ThreadLiveData;
import io.ralvirel.ghosttalk.ui.chat.ChatFragment;
import io.ralvirel.ghosttalk.ui.common.CommonActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.intro.IntroFragment;
import io.ralvirel.ghosttalk.ui.main.MainChatListFragment;
import io.ralvirel.ghosttalk.ui.main.MainFriendListFragment;
import io.ralvirel.ghosttalk.ui.main.MainIssueCategoryFragment;
import io.ralvirel.ghosttalk.ui.main.MainSccWalletFragment;
import io.ralvirel.ghosttalk.ui.model.ChatViewModel;
import io.ralvirel.ghosttalk.ui.model.MainViewModel;
import io.ralvirel.ghosttalk.ui.popup.DialogSend;

public class MainActivity extends CommonActivity {

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this activity, so a
     * newer instance created before the old one is destroyed keeps its reference. The static entry
     * points return early when it is null.
     */
    private static MainActivity sInstance;

    /** main tab tags, in tab order: 0 friends, 1 chats, 2 wallet, 3 issues */
    private static final String[] TAB_TAGS = {"friend_list_fragment", "chat_list_fragment", "scc_wallet_fragment", "issue_category_fragment"};
    /**
     * Parallel to TAB_TAGS: button i shows the fragment tagged TAB_TAGS[i], so both arrays must
     * keep the same order and length.
     */
    private static final int[] TAB_BUTTONS = {R.id.btn_tab_friend, R.id.btn_tab_chat, R.id.btn_tab_wallet, R.id.btn_tab_issue};

    private MainViewModel viewModel;

    // wallet session
    private String mToken = "";
    /**
     * Eight slots of eleven string fields, read and written through SetMySymbol and GetMySymbol.
     * onCreate fills every cell with "0", so reads before any set see "0" rather than null.
     */
    private String[][] mSymbols = new String[8][11];
    private int mCoin = 0;
    /**
     * Index of the slot that GetMySymbol(int) reads as the PAY slot, so it must stay within 0..7.
     */
    public int g_PayNo = 0;
    /**
     * Offset chosen on the pay tab. onActivityResult passes coin (g_PayNo + g_iSelPay) % 2, so
     * g_PayNo 1 with g_iSelPay 1 gives 0, and g_PayNo 1 with g_iSelPay 0 gives 1.
     */
    public int g_iSelPay = 0;
    public boolean g_bPay = false;

    // tabs
    public int g_iSelTab = 0;

    // action emoticon popup
    public boolean g_bPop = false;
    public int g_iPopCount = 0;
    public String g_strPop = "";

    // translation
    public String g_Languge = "ENG";
    /**
     * Created in onCreate, which asks for its model download only on Wi-Fi, so the model can still
     * be absent after start.
     */
    public FirebaseTranslator koreaEnglishTranslator;

    // emoticon display order ("name:..." entries, only the name is matched)
    public List<String> mDefault = new ArrayList<>();
    public List<String> mFree = new ArrayList<>();
    public List<String> mBest2 = new ArrayList<>();
    public List<String> mAction = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        sInstance = this;

        for (String[] symbol : mSymbols) {
            Arrays.fill(symbol, "0");
        }
        SetOrder();

        FirebaseTranslatorOptions options = new FirebaseTranslatorOptions.Builder()
                .setSourceLanguage(FirebaseTranslateLanguage.KO)
                .setTargetLanguage(FirebaseTranslateLanguage.EN)
                .build();
        koreaEnglishTranslator = FirebaseNaturalLanguage.getInstance().getTranslator(options);
        koreaEnglishTranslator.downloadModelIfNeeded(new FirebaseModelDownloadConditions.Builder().requireWifi().build());

        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            final int index = i;
            findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectTab(index);
                }
            });
        }

        viewModel = ViewModelProviders.of(this).get(MainViewModel.class);
        // The view model outlives recreation such as rotation, so the intro and the saved launch
        // intent happen only on first creation, while the fragment manager restores the fragments
        // by itself.
        if (!viewModel.isInitMain) {
            viewModel.isInitMain = true;
            // The launch intent is kept until closeIntro, because a push is opened only once the
            // tabs exist.
            viewModel.startIntent = getIntent();
            addFragment(IntroFragment.newInstance(), "intro", true, null);
        }
    }

    @Override
    protected void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        super.onDestroy();
    }

    @Override
    public void closeIntro(CommonFragment fragment) {
        removeFragment(fragment, true);

        addFragment(MainFriendListFragment.newInstance(), TAB_TAGS[0], true, null);
        addFragment(MainChatListFragment.newInstance(), TAB_TAGS[1], true, null);
        addFragment(MainSccWalletFragment.newInstance(), TAB_TAGS[2], true, null);
        addFragment(MainIssueCategoryFragment.newInstance(), TAB_TAGS[3], true, null);
        findViewById(R.id.layout_main_tab).setVisibility(View.VISIBLE);
        selectTab(0);

        if (viewModel.startIntent != null) {
            // A push saved during the intro is opened once, then cleared so a later closeIntro
            // does not reopen it.
            openPush(viewModel.startIntent);
            viewModel.startIntent = null;
        }
    }

    private void selectTab(int index) {
        g_iSelTab = index;
        for (int i = 0; i < TAB_BUTTONS.length; i++) {
            findViewById(TAB_BUTTONS[i]).setSelected(i == index);
        }
        showFragment(TAB_TAGS[index]);
    }

    public <T extends Fragment> T getTabFragment(Class<T> tabClass, String tag) {
        // Class.cast returns null when no fragment has the tag and throws ClassCastException if
        // the fragment under it is of another type.
        return tabClass.cast(getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // While the intro fragment exists, the intent replaces any parked one and waits for
        // closeIntro.
        if (getSupportFragmentManager().findFragmentByTag("intro") != null) {
            viewModel.startIntent = intent;
        } else {
            openPush(intent);
        }
    }

    /**
     * Opens the chat room named by a push (MessagingService, DefaultBroadcastReceiver).
     */
    private void openPush(Intent intent) {
        final String threadID = intent.getStringExtra("ghosttalk_thread_entity_id");
        // An intent without a thread ID, null or empty, opens nothing.
        if (StringUtil.isEmpty(threadID)) {
            return;
        }
        DebugLog.d("openPush : " + threadID);

        final LiveData<Map<String, ThreadLiveData>> threadList = PrivateThreadDatabase.get().getThreadList();
        // The thread list may still be loading, so the observer checks each published map until
        // one holds the room, and getThreadList starts the load if it has not started. If the room
        // never appears, the observer stays until this activity is destroyed.
        threadList.observe(this, new Observer<Map<String, ThreadLiveData>>() {
            @Override
            public void onChanged(@Nullable Map<String, ThreadLiveData> threads) {
                if (threads == null || !threads.containsKey(threadID)) {
                    return;
                }
                // Removed before opening, so later republishes of the list do not open the chat
                // again.
                threadList.removeObserver(this);

                ChatViewModel chatData = ViewModelProviders.of(MainActivity.this).get(ChatViewModel.class);
                // The room is handed over through the activity-scoped ChatViewModel, set just
                // before the fragment is added.
                chatData.threadLiveData = threads.get(threadID);
                addFragment(ChatFragment.newInstance(), "chat", false, new CommonFragment.FragmentListener() {
                    @Override
                    public void onCloseFragment(CommonFragment fragment) {
                    }
                });
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only for request 1000, and only when checkRequiredPermissions returns null, is the
        // fragment tagged "permission" closed. Any other outcome leaves it open.
        if (requestCode == 1000 && application.checkRequiredPermissions() == null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("permission");
            if (fragment != null) {
                ((CommonFragment) fragment).close(false);
            }
        }
    }

    // wallet

    public String GetURL() {
        // A system property with this name takes precedence over the wallet URL from resources.
        return System.getProperty("ghosttalk.wallet.url", getString(R.string.wallet_url));
    }

    public String GetToken() {
        return mToken;
    }

    public void SetToken(String token) {
        mToken = token;
    }

    public void SetMySymbol(int slot, int field, String value) {
        // slot must be 0..7 and field 0..10, or the array access throws
        // ArrayIndexOutOfBoundsException.
        mSymbols[slot][field] = value;
    }

    public String GetMySymbol(int slot, int field) {
        return mSymbols[slot][field];
    }

    /**
     * A field of the PAY (SPAY) slot.
     */
    public String GetMySymbol(int field) {
        return mSymbols[g_PayNo][field];
    }

    public int GetMyCoin() {
        return mCoin;
    }

    public void SetMyCoin(int coin) {
        mCoin = coin;
    }

    /**
     * Scans a QR code to pay; the scanned address opens DialogSend in its "QR주소" mode (onActivityResult).
     */
    public static void CallJavaFuntion() {
        // Static so that callers without an activity reference can start a scan. With no live
        // instance it does nothing.
        if (sInstance == null) {
            return;
        }
        // The custom capture activity with the orientation unlocked lets the scanner rotate. The
        // scan result comes back through onActivityResult.
        new IntentIntegrator(sInstance).setCaptureActivity(AnyOrientationCaptureActivity.class).setOrientationLocked(false).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            // the web payment is started from this activity, so the charge tab never gets the result itself
            g_bPay = false;
            // The wallet tab is found by the tag closeIntro gave it. The charge fragment inside it
            // may be missing, in which case only the tab switch below happens.
            MainSccWalletFragment wallet = getTabFragment(MainSccWalletFragment.class, TAB_TAGS[2]);
            Fragment charge = wallet.getChildFragmentManager().findFragmentByTag("scc_tap3_fragemnt");
            if (charge != null) {
                charge.onActivityResult(requestCode, resultCode, data);
            }
            // The wallet switches to its tab index 1 whether or not the charge fragment received
            // the result.
            wallet.selectTab(1);
            return;
        }
        // parseActivityResult returns null for request codes that are not the scanner's, and
        // getContents is null when the scan was cancelled.
        IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scan != null && scan.getContents() != null) {
            // pays with the coin shown on the pay tab: PAY is the g_PayNo slot, POINT the other one
            DialogSend dialog = new DialogSend(this, "QR주소", scan.getContents(), (g_PayNo + g_iSelPay) % 2, null);
            // Not cancelable, so the back key and outside taps do not dismiss it.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Buys coin product number store ("1".."5", the charge amounts of the wallet's charge tab), as
     * PaymentFragment does: loads the products, then launches the purchase of the one keyed store.
     */
    public void CallBuy(final String store) {
        // The progress dialog stays until the product list arrives in onPurchasesInfo.
        showProgressDialog("Loading...");

        BillingManager.get().initialize(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {
            }

            @Override
            public void onPurchasesInfo(List<PurchaseData> list) {
                dismissProgressDialog();
                // Launches the product whose item equals store, so store "3" buys the third charge
                // amount. If none matches, the purchase-failed alert is shown.
                for (PurchaseData purchaseData : list) {
                    if (store.equals(purchaseData.item)) {
                        BillingManager.get().purchase(purchaseData.skuDetails, purchaseData.skuDetails.getType());
                        return;
                    }
                }
                showAlert(null, getString(R.string.purchase_failed), null, getString(R.string.ok), null);
            }

            @Override
            public void onCompletePurchase(String result) {
                if ("success".equals(result)) {
                    // After a successful purchase the progress dialog is shown again until
                    // onComplete dismisses it and reports the final result.
                    showProgressDialog("Loading...");
                } else if ("error".equals(result)) {
                    showAlert(null, getString(R.string.purchase_failed), null, getString(R.string.ok), null);
                }
            }

            @Override
            public void onUpdateCoin(long totalCoin) {
                AppData.get().getUserData().meta.coin = totalCoin;
            }

            @Override
            public void onComplete(String result) {
                dismissProgressDialog();
                showAlert(null, getString("success".equals(result) ? R.string.purchase_completed : R.string.purchase_failed), null, getString(R.string.ok), null);
            }
        });
    }

    /**
     * Copies the text to the clipboard.
     */
    public static void CallJavaFuntion2(String text) {
        if (sInstance == null) {
            return;
        }
        // Puts a plain-text clip labelled "GhostTalk" on the clipboard, then shows the copied text
        // as a toast.
        ClipboardManager clipboard = (ClipboardManager) sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("GhostTalk", text));
        sInstance.showToast(text);
    }

    /**
     * Fills the emoticon display order of each category.
     */
    public void SetOrder() {
        // Clearing first lets SetOrder run again without duplicating entries.
        mDefault.clear();
        mFree.clear();
        mBest2.clear();
        mAction.clear();
        mDefault.addAll(Arrays.asList("default_01", "default_02", "default_03", "default_04"));
        mFree.addAll(Arrays.asList("free_01", "free_02", "free_03"));
        mBest2.addAll(Arrays.asList("best_01", "best_02", "best_03"));
        mAction.addAll(Arrays.asList("action_a0", "action_b0"));
    }
}
