/*
 * Base activity that runs a tag-based fragment stack, detects whether the soft keyboard is open,
 * and offers helpers for bars, toasts, progress dialogs and alerts. Each fragment operation
 * commits its transaction with commitNow and then updates the BackStack, so the last tag in the
 * BackStack always names the fragment treated as current. getCurrentFragment reads that last tag,
 * and pause, resume, close and back handling all act on it. BackStack is created in onCreate, so
 * the fragment methods can only be called after onCreate has run.
 */
package io.ralvirel.ghosttalk.ui.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import io.ralvirel.ghosttalk.GhostTalkApplication;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.ControlUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.ui.main.MainTabFragment;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.ArrayList;
import java.util.List;

public class CommonActivity extends AppCompatActivity {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     */
    protected Handler handler = new Handler();
    /**
     * Set in onCreate, so it is null until then.
     */
    protected GhostTalkApplication application;
    /**
     * Receives keyboard open and close changes from the layout listener registered in onCreate; a
     * null value turns those checks off.
     */
    private ShowKeyboardListener showKeyboardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = (GhostTalkApplication) getApplication();
        // Must exist before any add, show, remove or back call, because each of them reads or
        // writes it.
        backStack = new BackStack();

        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Last state sent to the listener, so that callbacks fire only when the state changes
            // and not on every layout pass.
            private boolean isShow = false;

            @Override
            public void onGlobalLayout() {
                // While no listener is set, isShow is not updated, so the first change seen after
                // setting a listener is judged against the last state that was reported.
                if (showKeyboardListener == null) {
                    return;
                }

                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Point size = new Point();
                wm.getDefaultDisplay().getSize(size);

                boolean show;
                // The keyboard counts as open when the app's display height minus the content view
                // height is above the 150 threshold from ControlUtil.dpToPixel; if that threshold
                // were 450 px, a display height of 1920 and a content height of 1000 give 920, so
                // show is true.
                if (getDisplayHeight() - rootView.getHeight() > ControlUtil.dpToPixel(getContext(), 150)) {
                    show = true;
                } else {
                    show = false;
                }

                if (show != isShow) {
                    isShow = show;
                    if (showKeyboardListener != null) {
                        showKeyboardListener.onShowKeyboardListener(isShow);
                    }
                }
            }
        };

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Works out the same test as the layout listener, but on demand and with no state kept between
     * calls.
     */
    public boolean isShowKeyboard() {
        final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);

        if (getDisplayHeight() - rootView.getHeight() > ControlUtil.dpToPixel(getContext(), 150)) {
            return true;
        } else {
            return false;
        }
    }

    public void showActionBar(boolean show) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * Passing 0 clears every system UI flag on the decor view, while SYSTEM_UI_FLAG_FULLSCREEN
     * hides the status bar.
     */
    public void showStatusBar(boolean show) {
        View view = this.getWindow().getDecorView();
        if (show) {
            view.setSystemUiVisibility(0);
        } else {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    public void setShowKeyboardListener(ShowKeyboardListener showKeyboardListener) {
        this.showKeyboardListener = showKeyboardListener;
    }

    public interface ShowKeyboardListener {
        void onShowKeyboardListener(boolean show);
    }

    /**
     * 스크린 높이 값
     */
    public int getScreenHeight() {
        // Size of the default display in pixels; only the height is returned.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * 앱의 디스플레이 높이값
     */
    public int getDisplayHeight() {
        // For example, a screen height of 2000 and a status bar of 80 give 1920.
        int heightPixels = getScreenHeight();
        int statusBarHeight = getStatusBarHeight();
        return heightPixels - statusBarHeight;
    }

    /**
     * 스테이터스 바의 높이
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's own status bar dimension and returns 0 when the resource id is
        // not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Ordered list of fragment tags, oldest first; the last entry is the current fragment, and the
     * same tag may be stored more than once.
     */
    public class BackStack {
        private ArrayList<String> stackList = new ArrayList<>();

        public void addToStack(String tag) {
            stackList.add(tag);
        }

        public int size() {
            return stackList.size();
        }

        public String get(int i) {
            return stackList.get(i);
        }

        /**
         * Searches from the end, so only the newest copy of a repeated tag is removed; with [main,
         * a, b, a], removing "a" leaves [main, a, b].
         */
        public boolean removeStack(String stack) {
            int cnt = stackList.size();
            if (cnt > 0) {
                for (int i = cnt - 1; i >= 0; i--) {
                    if (stackList.get(i).equals(stack) == true) {
                        stackList.remove(i);
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Returns false and changes nothing when the stack is empty.
         */
        public boolean popStack() {
            int cnt = stackList.size();
            if (cnt > 0) {
                stackList.remove(cnt - 1);
                return true;
            }

            return false;
        }

        /**
         * Returns null for an empty stack, which getCurrentFragment treats as having no current
         * fragment.
         */
        public String getLastStack() {
            String lastStack = null;
            int cnt = stackList.size();
            if (cnt > 0) {
                lastStack = stackList.get(cnt - 1);
            }

            return lastStack;
        }
    }
    protected BackStack backStack;

    /**
     * Uses the alpha_in animation as the enter animation.
     */
    public void addFragment(CommonFragment fragment, String tag, boolean immediate, CommonFragment.FragmentListener listener) {
        addFragment(fragment, tag, immediate, R.anim.alpha_in, listener);
    }

    /**
     * 지정된 .xml 컨테이너에 프래그먼트 추가하기.
     *
     * @param fragment
     */
    public void addFragment(CommonFragment fragment, String tag, boolean immediate, int animId, CommonFragment.FragmentListener listener) {
        if (isDestroyed()) {
            return;
        }

        if (listener != null) {
            fragment.setFragmentListener(listener);
        }

        // Any fragment already holding this tag is dropped at once, with no close callbacks,
        // before the current fragment is paused; if it was on top, the fragment below it is the
        // one that gets paused.
        removeFragment(tag, true);
        puaseFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        int id;
        // Main fragments go into main_container and all others into popup_container.
        if (fragment.isMain() == true) {
            id = R.id.main_container;
        } else {
            id = R.id.popup_container;
        }

        if (!immediate) {
            transaction.setCustomAnimations(animId, R.anim.stay);
        }

        transaction.add(id, fragment, tag);
        // commitNow runs the transaction synchronously, so the new fragment can be found by tag as
        // soon as its tag is pushed on the next line; with [main, a], adding b pauses a and gives
        // [main, a, b].
        transaction.commitNow();
        backStack.addToStack(tag);

        for (int i = 0; i < backStack.size(); i++) {
            DebugLog.d("addFragment : " + i + ", " + backStack.get(i));
        }
    }

    /**
     * 지정된 .xml 컨테이너에 프래그먼트을 보여주기.
     *
     * @param tag
     */
    public boolean showFragment(String tag) {
        if (isDestroyed()) {
            return false;
        }

        final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            return false;
        }

        return showFragment(fragment, tag);
    }

    /**
     * 지정된 .xml 컨테이너에 프래그먼트을 보여주기.
     *
     * @param fragment
     */
    public boolean showFragment(Fragment fragment, String tag) {
        if (fragment == null) {
            return false;
        }

        if (isDestroyed()) {
            return false;
        }

        DebugLog.d("showFragment : " + tag);

        // The old top is paused before its tag is moved, then the target becomes the top and is
        // resumed; with [main, a, b], showing "a" gives [main, b, a].
        puaseFragment();
        backStack.removeStack(tag);

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        final List<Fragment> list = fm.getFragments();
        // Hides every fragment the manager holds, the target included, and then shows only the
        // target in the same transaction.
        for (int i = 0; i < list.size(); i++) {
            transaction.hide(list.get(i));
        }
        transaction.show(fragment).commitNow();

        backStack.addToStack(tag);

        resumeFragment();
        return true;
    }

    /**
     * 지정된 .xml 컨테이너의 프래그먼트 삭제하기.
     *
     * @param fragment
     */
    public boolean removeFragment(CommonFragment fragment, boolean immediate) {
        if (isDestroyed()) {
            return false;
        }

        if (fragment != null) {
            // The tag is read before removal so that the stack entry can still be found
            // afterwards.
            String tag = fragment.getTag();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Only a non-immediate removal runs the exit animation, the listener's onCloseFragment
            // and closeFragment; an immediate removal skips all of them.
            if (!immediate) {
                transaction.setCustomAnimations(R.anim.stay, R.anim.alpha_out);
                if (fragment instanceof CommonFragment) {
                    CommonFragment.FragmentListener listener = fragment.getFragmentListener();
                    if (listener != null) {
                        listener.onCloseFragment(fragment);
                    }

                    fragment.closeFragment();
                }
            }

            transaction.remove(fragment);
            transaction.commitNow();
            backStack.removeStack(tag);
            DebugLog.d("removeFragment : " + backStack.size());
            return true;
        }
        return false;
    }

    /**
     * Hands CommonFragment instances to the overload above; other fragments are removed without
     * callbacks. Returns false when no fragment has the tag.
     */
    public boolean removeFragment(String tag, boolean immediate) {
        if (isDestroyed()) {
            return false;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment == null) {
            return false;
        }

        if (fragment instanceof CommonFragment) {
            return removeFragment((CommonFragment) fragment, immediate);
        }

        if (fragment != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            if (!immediate) {
                transaction.setCustomAnimations(R.anim.stay, R.anim.alpha_out);
            }

            transaction.remove(fragment).commitNow();
            backStack.removeStack(tag);
            DebugLog.d("removeFragment : " + backStack.size());
            return true;
        }

        return false;
    }

    /**
     * Acts on the fragment whose tag is on top of the BackStack, not on whichever fragment is
     * visible.
     */
    public void puaseFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        if (fragment instanceof CommonFragment) {
            ((CommonFragment) fragment).pauseFragment();
        }
        DebugLog.d("puaseFragment : " + fragment.getClass().getSimpleName());
    }

    public void resumeFragment() {
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return;
        }

        if (fragment instanceof CommonFragment) {
            ((CommonFragment) fragment).resumeFragment();
        }
        DebugLog.d("resumeFragment : " + fragment.getClass().getSimpleName());
    }

    /**
     * Resumes the new top only for a non-immediate close; after an immediate close the caller has
     * to resume it.
     */
    public boolean closeFragment(CommonFragment fragment, boolean immediate) {
        DebugLog.d("closeFragment : " + fragment.getClass().getSimpleName());
        CommonUtil.hideKeyboard(getContext(), getCurrentFocus());

        if (removeFragment(fragment, immediate) == true) {
            if (!immediate) {
                resumeFragment();
            }
            return true;
        }
        return false;
    }

    public void closeIntro(CommonFragment fragment) {
    }

    public boolean closeFragment() {
        // Closes the top fragment with animation and callbacks, then resumes the fragment below
        // it.
        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            return false;
        }

        // the main tab fragment is never closed
        boolean bonMainFragment = false;
        if (fragment instanceof MainTabFragment) {
            bonMainFragment = true;
        }

        if (bonMainFragment) {
            return false;
        }

        DebugLog.d("closeFragment : " + fragment.getClass().getSimpleName());

        if (removeFragment(fragment.getTag(), false) == true) {
            resumeFragment();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back handling goes in three steps: the top CommonFragment may consume the press itself,
        // otherwise the top fragment is closed, and only when neither happens does the activity's
        // default back run.
        Fragment fragment = getCurrentFragment();
        if (fragment != null) {
            if (fragment instanceof CommonFragment) {
                if (((CommonFragment) fragment).onBackPressed() == true) {
                    return;
                }
            }
        }

        if (closeFragment() == true) {
            return;
        }

        super.onBackPressed();
    }

    protected Fragment getCurrentFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Returns null when the stack is empty or when the top tag has no fragment in the manager.
        String lastFragment = backStack.getLastStack();
        if (lastFragment == null) {
            return null;
        }

        Fragment fragment = fm.findFragmentByTag(lastFragment);
        return fragment;
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected ProgressDialog progressDialog;

    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        // A dialog that is not showing is replaced by a new one and shown; one that is already
        // showing only gets its message changed.
        if (progressDialog.isShowing() == false) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.setMessage(message);
        }
    }

    public void dismissProgressDialog() {
        // Exceptions from dismissing are caught and logged, so this method never throws to its
        // caller.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
            DebugLog.e(e.getMessage());
        }
    }

    public void showAlert(String title, String message, String positive, String negative, CommonAlert.AlertListener alertListener) {
        Spanned t, m;

        // A null title is passed on as null, while the message is always wrapped.
        if (title != null) {
            t = new SpannableString(title);
        } else {
            t = null;
        }

        m = new SpannableString(message);

        showAlert(t, m, positive, negative, alertListener);
    }

    public void showAlert(Spanned title, Spanned message, String positive, String negative, final CommonAlert.AlertListener alertListener) {
        // Both overloads end here, building the dialog through CommonAlert.create and showing it
        // at once.
        CommonAlert.create(this, title, message, positive, negative, alertListener).show();
    }

    public Context getContext() {
        return CommonActivity.this;
    }
}
