/*
 * Provides the base screen for the app's fragments. onCreateView wraps the subclass view from
 * createView in a shared layout and finds its toolbar. initFragment then runs once per view model:
 * it binds CommonViewModel, hides the keyboard and calls initView, initData (which calls
 * refreshData) and setTopTitle, so subclasses override those hooks rather than the lifecycle
 * methods. Child fragments are stacked in layout_container through add, replace, remove and show
 * helpers, and the back key pops them by tag. Dialogs and toasts are sent to the hosting
 * CommonActivity. Invite helpers open a chat, reusing an existing two-person thread when one is
 * found.
 */
package io.ralvirel.ghosttalk.ui.common;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.GhostTalkApplication;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.PrivateThreadData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.PrivateThreadDatabase;
import io.ralvirel.ghosttalk.database.PrivateThreadLiveData;
import io.ralvirel.ghosttalk.database.ThreadLiveData;
import io.ralvirel.ghosttalk.ui.chat.ChatFragment;
import io.ralvirel.ghosttalk.ui.model.ChatViewModel;
import io.ralvirel.ghosttalk.ui.model.CommonViewModel;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply their content through createView and fill it through the init and refresh
 * hooks; they must be hosted by a CommonActivity, because initFragment casts getActivity() to that
 * type.
 */
public class CommonFragment extends Fragment {
    public interface FragmentListener {
        void onCloseFragment(CommonFragment fragment);
    }

    protected Handler handler = new Handler();
    /**
     * Set true by initFragment and resumeFragment, and false by pauseFragment and closeFragment;
     * shows whether this fragment is the one currently in front.
     */
    protected boolean isResume = false;

    /**
     * Local copy of the listener. The copy held in commonData takes priority once the view model
     * exists (see getFragmentListener).
     */
    protected FragmentListener fragmentListener;

    protected CommonViewModel commonData;

    protected CommonActivity activity;
    protected GhostTalkApplication application;
    protected View toolbar;
    /**
     * Container inside common_fragment that receives the subclass view; it is also the view passed
     * to initView.
     */
    protected ViewGroup layoutContent;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.common_fragment, container, false);
        layoutContent = (ViewGroup)rootView.findViewById(R.id.layout_content);

        // When createView returns null, nothing is added, toolbar stays null, and setTopTitle
        // later returns without doing anything.
        View viewChild = createView(inflater, container, savedInstanceState);
        if(viewChild != null) {
            layoutContent.addView(viewChild);
            toolbar = viewChild.findViewById(R.id.toolbar);
            // Initialisation is attempted here and again in onActivityCreated. The isInit flag in
            // commonData lets only the first successful call run the hooks.
            initFragment();
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initFragment();
    }

    protected boolean initViewModel() {
        // The view model is scoped to this fragment, so isInit and the listener live in it rather
        // than in fields of the fragment instance.
        commonData = ViewModelProviders.of(this).get(CommonViewModel.class);
        if(commonData == null) {
            return false;
        }
        // Hands the listener set before initialisation over to the view model, which is the copy
        // getFragmentListener reads from then on.
        commonData.fragmentListener = fragmentListener;
        return true;
    }

    // Fragment init Here
    protected void initFragment() {
        // Returns early when the fragment is not attached, because getActivity() would then give
        // no activity to cast.
        if(!isAdded()) return;
        // On the first call commonData is still null, so this check passes; it stops later calls
        // once isInit has been set.
        if(commonData != null && commonData.isInit) {
            return;
        }

        activity = (CommonActivity)getActivity();
        application = (GhostTalkApplication) activity.getApplication();

        if(!initViewModel()) return;
        CommonUtil.hideKeyboard(activity, activity.getCurrentFocus());
        // The flag is set before the hooks run, so a hook that re-enters initFragment returns at
        // the check above.
        commonData.isInit = true;
        isResume = true;
        initView(layoutContent);
        initData();
        setTopTitle();
    }

    /**
     * Called by a parent's showFragment when this fragment becomes the visible child; it reloads
     * data through refreshData.
     */
    public void resumeFragment() {
        isResume = true;
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
        refreshData();
    }

    public void pauseFragment() {
        isResume = false;
        DebugLog.d(getClass().getSimpleName() + ":pauseFragment : ");
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
    }

    public void closeFragment() {
        isResume = false;
        DebugLog.d(getClass().getSimpleName() + ":closeFragment : ");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        DebugLog.d(getClass().getSimpleName() + ":setUserVisibleHint : " + isVisibleToUser);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d(getClass().getSimpleName() + ":onResume : ");
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.d(getClass().getSimpleName() + ":onPause : ");
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d(getClass().getSimpleName() + ":onStop : ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.d(getClass().getSimpleName() + ":onDestroy : ");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        DebugLog.d(getClass().getSimpleName() + ":onDetach : ");
    }

    /**
     * The base version returns null, meaning no content view; subclasses return their inflated
     * layout.
     */
    protected View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        return null;
    }

    protected void initData() {
        refreshData();
    }

    protected void initView(ViewGroup rootView) {
    }

    protected void refreshData() {
    }

    protected void setTopTitle() {
    }

    public void close(boolean anim) {
        activity.closeFragment(this, anim);
    }

    /**
     * Pops the newest child added through addFragment, whose back-stack entry is named after its
     * tag. Returns false when no child is stacked, so the caller can handle the back key itself.
     */
    public boolean onBackPressed() {
        if(getChildFragmentManager().getBackStackEntryCount() > 0) {
            // The false is passed as the noAnim flag of the three-argument overload, so the
            // alpha_out exit animation plays.
            return removeFragment(getChildFragmentManager().getBackStackEntryAt(
                    getChildFragmentManager().getBackStackEntryCount() - 1).getName(), false);
        }
        return false;
    }

    public void setFragmentListener(FragmentListener listener) {
        fragmentListener = listener;
        if(commonData != null)
            commonData.fragmentListener = listener;
    }

    public FragmentListener getFragmentListener() {
        if(commonData != null)
            return commonData.fragmentListener;
        return fragmentListener;
    }

    public boolean isMain() {
        return false;
    }

    /**
     * commitNow runs the replacement at once and adds no back-stack entry, so onBackPressed does
     * not undo it.
     */
    protected void replaceFragment(CommonFragment fragment, String tag) {
        getChildFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.alpha_in, R.anim.stay)
                .replace(R.id.layout_container, fragment, tag)
                .commitNow();
    }

    protected void addFragment(CommonFragment fragment, String tag) {
        addFragment(fragment, tag, R.anim.alpha_in);
    }

    /**
     * The tag doubles as the back-stack entry name, which is what onBackPressed uses to find the
     * fragment to remove. Only the enter animation is customised; the outgoing views use
     * R.anim.stay.
     */
    protected void addFragment(CommonFragment fragment, String tag, int enterAnim) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(enterAnim, R.anim.stay);
        transaction.add(R.id.layout_container, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    public boolean removeFragment(String tag, boolean anim) {
        return removeFragment(tag, anim, R.anim.alpha_out);
    }

    /**
     * Returns false when no child has the tag. Otherwise it commits the removal and pops one
     * back-stack entry, then returns true. The exit animation applies only when noAnim is false.
     */
    public boolean removeFragment(String tag, boolean noAnim, int exitAnim) {
        FragmentManager manager = getChildFragmentManager();
        Fragment fragment = manager.findFragmentByTag(tag);
        if(fragment != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            if(!noAnim)
                transaction.setCustomAnimations(R.anim.stay, exitAnim);
            transaction.remove(fragment);
            transaction.commit();
            manager.popBackStack();
            return true;
        }
        return false;
    }

    protected boolean showFragment(String tag) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if(fragment == null) {
            return false;
        }
        return showFragment(fragment, tag);
    }

    /**
     * Hides every child of this fragment, the target included, and then shows the target in the
     * same transaction, so only the target ends up visible.
     */
    protected boolean showFragment(Fragment fragment, String tag) {
        if(fragment == null) {
            return false;
        }

        DebugLog.d("showFragment : " + tag);

        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for(int i = 0; i < manager.getFragments().size(); i++) {
            Fragment hide = manager.getFragments().get(i);
            if(hide instanceof CommonFragment) {
                ((CommonFragment)hide).pauseFragment();
            }
            transaction.hide(hide);
        }

        transaction.show(fragment).commit();
        // commit is asynchronous, so resumeFragment runs before the show transaction has actually
        // executed.
        if(fragment instanceof CommonFragment) {
            ((CommonFragment) fragment).resumeFragment();
        }
        return true;
    }

    protected void showToast(String text) {
        if(activity == null) {
            return;
        }
        activity.showToast(text);
    }

    public void showProgressDialog() {
        if (activity == null) {
            return;
        }
        activity.showProgressDialog("Loading...");
        DebugLog.d("showProgressDialog");
    }

    public void showProgressDialog(String message) {
        if (activity == null) {
            return;
        }
        activity.showProgressDialog(message);
        DebugLog.d("showProgressDialog");
    }

    public void dismissProgressDialog() {
        if (activity == null) {
            return;
        }
        activity.dismissProgressDialog();
        DebugLog.d("dismissProgressDialog");
    }

    public void showAlert(String title, String msg, String txtPositive, String txtNegative,
                          CommonAlert.AlertListener listener) {
        if(activity == null) {
            return;
        }
        activity.showAlert(title, msg, txtPositive, txtNegative, listener);
    }

    /**
     * A plain-string title is wrapped in a SpannableString to fit the activity's Spanned overload;
     * a null title is passed on as null.
     */
    public void showAlert(String title, Spanned msg, String txtPositive, String txtNegative,
                          CommonAlert.AlertListener listener) {
        if(activity == null) {
            return;
        }
        SpannableString spanTitle = null;
        if(title != null) {
            spanTitle = new SpannableString(title);
        }

        activity.showAlert(spanTitle, msg, txtPositive, txtNegative, listener);
    }

    /**
     * Uses the app's title text and background colours, centred text and a visible right button.
     */
    public void setTopTitle(String title) {
        setTopTitle(title, getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), true);
    }

    public void setTopTitle(String title, boolean isShowRightButton) {
        setTopTitle(title, getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), isShowRightButton);
    }

    public void setTopTitle(String title, int textColor, int backColor, boolean isShowRightButton) {
        setTopTitle(title, textColor, backColor, Gravity.CENTER, isShowRightButton);
    }

    public void setTopTitle(String title, int textColor, int backColor,
                            int gravity, boolean isShowRightButton) {
        if(toolbar == null)
            return;

        View viewTitle = toolbar.findViewById(R.id.view_toolbar);
        viewTitle.setBackgroundColor(backColor);
        TextView textView = (TextView) toolbar.findViewById(R.id.tv_top_title);
        textView.setText(title);
        textView.setTextColor(textColor);
        textView.setGravity(gravity);
        if(textView != null) {
            textView.setClickable(true);
        }
        else {
            textView.setClickable(false);
        }

        CommonImageButton buttonRight = (CommonImageButton) toolbar.findViewById(R.id.btn_navi_back);
        // Hidden with INVISIBLE, so the button keeps its space in the toolbar layout.
        buttonRight.setVisibility(isShowRightButton? View.VISIBLE : View.INVISIBLE);
        buttonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickHomeButton();
            }
        });
    }

    /**
     * The toolbar button goes through the activity's back handling, not straight to close().
     */
    protected void onClickHomeButton() {
        activity.onBackPressed();
    }

    protected void inviteFriend(UserData userData) {
        List<UserData> listFriend = new ArrayList<>();
        listFriend.add(userData);
        inviteFriend(listFriend);
    }

    /**
     * A single friend reuses an existing private thread with that friend if there is one. Any
     * other list size, including an empty list, always builds a new thread in goChatRoom.
     */
    protected void inviteFriend(List<UserData> listFriend) {
        if(listFriend.size() == 1) {
            final UserData privateFriend = listFriend.get(0);
            final List<UserData> fListFriend = listFriend;
            PrivateThreadDatabase database = PrivateThreadDatabase.get();
            LiveData<Map<String, ThreadLiveData>> threadsLiveData = database.getThreadList();

            // The lookup waits for the thread list when it has not loaded yet.
            if (threadsLiveData.getValue() != null) {
                ThreadLiveData existThread = findExistThread(threadsLiveData.getValue(),
                        privateFriend);
                goChatRoom(existThread, fListFriend);
            } else {
                LiveData<Map<String, ThreadLiveData>> finalThreadsLiveData = threadsLiveData;
                // The observer removes itself on its first call, so the chat opens once even if
                // the thread list changes later.
                threadsLiveData.observe(this, new Observer<Map<String, ThreadLiveData>>() {
                    @Override
                    public void onChanged(@Nullable Map<String, ThreadLiveData> threads) {
                        finalThreadsLiveData.removeObserver(this);
                        ThreadLiveData existThread = findExistThread(
                                finalThreadsLiveData.getValue(), privateFriend);
                        goChatRoom(existThread, fListFriend);
                    }
                });
            }
        }
        else {
            goChatRoom(null, listFriend);
        }
    }

    /**
     * Returns the first thread that has exactly two users, one of them the friend's ID. For
     * example, a thread with users {me, friend} matches, but a group of three that includes the
     * friend does not. Returns null for a null map or when nothing matches.
     */
    protected ThreadLiveData findExistThread(Map<String, ThreadLiveData> list,
                                             UserData privateFriend) {
        if(list == null)
            return null;

        for (ThreadLiveData threadLiveData : list.values()) {
            ThreadData data = (ThreadData) threadLiveData.getValue();
            // users -> included me, friend -> users size should be 2
            if (data.users.size() == 2) {
                // thread is already exist
                if (data.users.containsKey(privateFriend.getID())) {
                    return threadLiveData;
                }
            }
        }
        return null;
    }

    protected void goChatRoom(ThreadLiveData existThread, List<UserData> fListFriend) {
        ThreadLiveData goThread = existThread;
        if(goThread == null) {
            // A new thread is built from the current user and the friend list and wrapped in a
            // PrivateThreadLiveData.
            PrivateThreadData privateThreadData = PrivateThreadData.makeThread(AppData.get().getUserData(), fListFriend);
            goThread = new PrivateThreadLiveData(privateThreadData);
        }
        goChatRoom(goThread);
    }

    protected void goChatRoom(ThreadLiveData goThread) {
        // The thread is handed to the chat screen through the activity-scoped ChatViewModel, so it
        // must be set before ChatFragment is added.
        ChatViewModel chatData = ViewModelProviders.of(activity).get(ChatViewModel.class);
        chatData.threadLiveData = goThread;
        // The close listener is empty, so nothing happens here when the chat is closed.
        activity.addFragment(ChatFragment.newInstance(), "chat", false, new FragmentListener() {
            @Override
            public void onCloseFragment(CommonFragment fragment) {
            }
        });
    }
}
