/*
 * Runs the login intro screen: once the layout is ready it checks Google Play Services and the
 * stored sign-in, or opens phone certification. After a user is reported to onComplateLogin, it
 * checks permissions and profile data, signs into a wallet server, and then asks the host activity
 * to close the intro. Each wallet step is a blocking HTTP call in WalletLogin, run on a new Thread
 * whose result string is posted to handler with msg.what equal to the step number; handleMessage
 * parses the JSON and starts the next step. PhoneNum, mPin, iRetry, showIntro and isLoading are
 * the state shared between those threads and the handler, and the chain only advances while
 * showIntro and isLoading are both true. The host activity must be a MainActivity, because the
 * token and wallet rows are stored through casts to it.
 */
package io.ralvirel.ghosttalk.ui.intro;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.popup.DialogPin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 화면 Fragment
 */
public class IntroFragment extends LoginFragment {
    private IntroFragment sInstance; // 화면을 닫을 때 넘겨줄 현재 인스턴스

    // 인트로 애니메이션 적용될 ImageView 리소스 관련
    private RelativeLayout viewAnim;
    /**
     * Only pauseFragment reads this view, and it null-checks it first.
     */
    private ImageView imgAnim;
    private AnimationDrawable drawableLeft;
    private AnimationDrawable drawableRight;
    private ObjectAnimator animLeft;
    private ObjectAnimator animRight;

    /**
     * Set to true by startAnimation once layout finishes; every handler branch requires it before
     * parsing a server reply.
     */
    private boolean showIntro = false;
    private Activity hostActivity;
    /**
     * Same object as hostActivity; it is cast to MainActivity when the PIN dialogs are built, so
     * the host must be a MainActivity.
     */
    private Context mContext;
    /**
     * Flipped once by onComplateLoading so that goMain starts the wallet chain a single time, and
     * checked again in each handler case before acting on a reply.
     */
    private boolean isLoading = false;
    private boolean checkLogin = false;

    /**
     * IntroFragment 인스턴스 생성
     */
    public static IntroFragment newInstance() {
        return new IntroFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false, so the inflated view is returned unattached for the container to
        // add.
        return inflater.inflate(R.layout.intro_fragment, container, false);
    }

    // 뷰 정리 후 레이아웃이 끝나면 인트로 시작
    @Override
    protected void initView(ViewGroup view) {
        // Keeps a reference to this fragment so the handler's final step can pass it to closeIntro
        // from inside the anonymous Handler class.
        sInstance = this;
        hostActivity = this.activity;
        mContext = hostActivity;

        viewAnim = (RelativeLayout) view.findViewById(R.id.view_anim);
        // The intro must wait until the view has been measured and laid out, so the start is
        // deferred to the first global layout pass.
        viewAnim.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // onGlobalLayout fires on every layout pass; removing the listener first makes
                // startAnimation, and with it checkLogin, run only once.
                viewAnim.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // 레이아웃 처리 완료되면 인트로 시작
                startAnimation();
            }
        });
    }

    // 인트로 애니메이션 일시 중지
    @Override
    public void pauseFragment() {
        super.pauseFragment();

        // Stops both the view animation and the frame animation. The cast assumes the ImageView's
        // drawable is an AnimationDrawable, otherwise it throws ClassCastException.
        if (imgAnim != null) {
            imgAnim.clearAnimation();
            ((AnimationDrawable) imgAnim.getDrawable()).stop();
        }
    }

    // Frame 단위의 인트로 애니메이션 현재 위치 구하기
    private int getCurrentFrame(AnimationDrawable animation)
    {
        // Finds the index of the frame now showing by comparing the drawable returned by
        // getCurrent against each frame by reference.
        final Drawable mCurrentDrawable = animation.getCurrent();

        for(int i =0 ; i<animation.getNumberOfFrames(); ++i){
            if(mCurrentDrawable==animation.getFrame(i))
                return i;
        }

        // Reached when no frame matches, so the result is 0 both for the first frame and for a
        // miss.
        return 0;
    }

    private void startAnimation() {
        // Marks the intro as shown before checking login, so that later server replies are allowed
        // through the handler's showIntro test.
        showIntro = true;
        checkLogin();
    }

    @Override
    public boolean onBackPressed() {
        // Closes the whole host activity instead of popping the fragment, and returns true to
        // report the press as handled.
        activity.finish();
        return true;
    }

    // Google Play Service 검사 후 로그인 확인
    private boolean checkLogin() {
        // When Play Services are unavailable, the method stops and returns false. If the problem
        // is user-resolvable, it first shows the library's resolution dialog with request code
        // 1000.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int errorCode = googleAPI.isGooglePlayServicesAvailable(this.activity);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(errorCode))
                googleAPI.getErrorDialog(this.activity, errorCode, 1000).show();
            return false;
        }

        // This local variable hides the showIntro field; it holds the app_init preference, which
        // defaults to "true" when absent, and does not change the field.
        boolean showIntro = CommonUtil.getPrefereceData(getContext(), "app_init", "true").equals("true");
        // An existing sign-in is only reused when app_init is stored as something other than
        // "true"; otherwise phone certification always runs.
        if (!showIntro && checkSignIn())
            return true;

        // Opens phone certification. When it closes, sign-in is retried only if Firebase reports a
        // current user; a null user or a failed checkSignIn both end in onErrorLogin.
        this.activity.addFragment(PhoneCertFragment.newInstance(), "phone_cert", false, new CommonFragment.FragmentListener() {
            @Override
            public void onCloseFragment(CommonFragment fragment) {
                FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

                if (firebaseUser != null) {
                    if (checkSignIn() == false)
                        onErrorLogin("User not found.");
                } else
                    onErrorLogin("User not found.");
            }
        });

        return false;
    }

    @Override
    protected void onComplateLogin(UserData userData) {
        super.onComplateLogin(userData);

        // Stores the number used as social_id and mobile in the wallet requests. For example,
        // "+821012345678" passes the +82 test and becomes "821012345678"; numbers with other
        // prefixes are kept unchanged.
        PhoneNum = userData.getPhoneNumber();
        if(PhoneNum.startsWith("+82")){
            PhoneNum = PhoneNum.replace("+","");
        }

        checkPermission();  // 퍼미션 확인
    }

    @Override
    protected void checkPermissionResult() {
        DebugLog.d("checkPermissionResult : ");

        // A non-null result from checkRequiredPermissions closes the host activity, and no profile
        // or wallet step runs.
        if (this.application.checkRequiredPermissions() != null) {
            activity.finish();
            return;
        }

        // A missing picture URL or name sends the user to profile setup; only a complete profile
        // goes on to initAppData.
        UserData userData = AppData.get().getUserData();
        // 프로필 사진이나 이름이 없는 경우, 프로필 설정 화면으로 이동
        if (StringUtil.isEmpty(userData.getPictureURL()) || StringUtil.isEmpty(userData.getName()))
            this.activity.addFragment(ProfileSettingFragment.newInstance(), "profile_edit", false, null);
        else
            initAppData(false);
    }

    @Override
    protected void onComplateLoading() {
        DebugLog.d("onComplateLoading : ");

        // The progress dialog is dismissed on every call, even though only the first call starts
        // goMain.
        dismissProgressDialog();

        // Guards against a second onComplateLoading starting a parallel wallet chain.
        if (this.isLoading == false) {
            this.isLoading = true;
            goMain();
        }
    }


    /**
     * Empty until onComplateLogin sets it from the user data; the social login and join requests
     * send whatever value it holds then.
     */
    private String PhoneNum = "";
    /**
     * Counts PIN registration prompts. It is only incremented, so a second failed social login
     * shows the failure alert instead of another prompt.
     */
    private int iRetry = 0;

    // 메인으로 이동
    protected boolean goMain() {
        // WalletLogin blocks on network I/O, so it runs on a worker thread. The result comes back
        // to the handler as a message with what 0, which is the social login step.
        Thread thread = new Thread() {
            public void run() {
                String strData = WalletLogin(0);
                Bundle bnd = new Bundle();
                bnd.putString("HTML_DATA", strData);
                // obtainMessage reuses a pooled Message. The reply string travels in the Bundle
                // under HTML_DATA, which each handler case reads back.
                Message msg = handler.obtainMessage();
                msg.setData(bnd);
                msg.what = 0;
                handler.sendMessage(msg);
            }
        };
        thread.start();

        return true;
    }

    // WalletLogin 응답 처리 핸들러
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        // Acts as a state machine keyed by msg.what. Case 0 handles social login: on success it
        // saves the token and starts step 1, and on the first failure it asks for a PIN and starts
        // step 2. Case 2 handles join and returns to step 0, case 1 loads balances and starts step
        // 5, and case 5 closes the intro on success. Handler() binds to the Looper of the thread
        // that constructs the fragment, and the dialogs shown here need that to be the UI thread.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Final step, replying to putMyInfo: the intro is closed only when success is the
                // string "true".
                case 5:
                    String strData = msg.getData().getString("HTML_DATA");     //JSON DATA 획득
                    // WalletLogin returns "" on a non-200 status, an I/O error or an unknown step
                    // number, so an empty reply silently ends the chain here.
                    if (strData.length() > 0) {
                        if (showIntro && IntroFragment.this.isLoading == true) {
                            try {
                                JSONObject json = new JSONObject(strData);

                                String res = json.getString("success");
                                if (res.equals("true")) {
                                    // Hands the saved instance to the activity, which removes the
                                    // intro; no further requests are started after this.
                                    IntroFragment.this.activity.closeIntro(sInstance);
                                } else {
                                    // A false or non-"true" success value shows a fixed failure
                                    // alert and leaves the user on the intro screen.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                    builder.setTitle("로그인 실패");
                                    builder.setMessage("로그인 할수 없습니다.\n확인후 다시 시도해주세요");
                                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Reply to socialJoin. A success value that is not "false" sends the flow back to
                // step 0 to log in with the new account.
                case 2:
                    String strData2 = msg.getData().getString("HTML_DATA");     //JSON DATA 획득
                    if (strData2.length() > 0) {
                        if (showIntro && IntroFragment.this.isLoading == true) {
                            try {
                                JSONObject json = new JSONObject(strData2);

                                String res = json.getString("success");
                                if (res.equals("false")) {
                                    JSONObject err2 = json.getJSONObject("error");
                                    String msg_err = err2.getString("message");

                                    // Only an exact match with this server message is treated as
                                    // "account exists" and retried as a login; any other error
                                    // text is shown to the user.
                                    if(msg_err.equals("이미 가입하셨습니다. 로그인 해주세요!"))
                                    {
                                        // Starts the social login again, so its reply re-enters
                                        // case 0, where iRetry is now 1 and a second failure shows
                                        // the alert rather than another prompt.
                                        Thread thread = new Thread() {
                                            public void run() {
                                                String strData = WalletLogin(0);
                                                Bundle bnd = new Bundle();
                                                bnd.putString("HTML_DATA", strData);
                                                Message msg = handler.obtainMessage();
                                                msg.setData(bnd);
                                                msg.what = 0;
                                                handler.sendMessage(msg);
                                            }
                                        };
                                        thread.start();
                                    } else {
                                        // Displays the server's own error message; the button has
                                        // no listener, so it only closes the dialog.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle("로그인 실패");
                                        builder.setMessage(msg_err);
                                        builder.setPositiveButton("확인", null);
                                        builder.show();
                                    }
                                } else {
                                    Thread thread = new Thread() {
                                        public void run() {
                                            String strData = WalletLogin(0);
                                            Bundle bnd = new Bundle();
                                            bnd.putString("HTML_DATA", strData);
                                            Message msg = handler.obtainMessage();
                                            msg.setData(bnd);
                                            msg.what = 0;
                                            handler.sendMessage(msg);
                                        }
                                    };
                                    thread.start();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Reply to socialLogin, the entry step started by goMain and re-entered from case
                // 2.
                case 0:
                    String strData1 = msg.getData().getString("HTML_DATA");     //JSON DATA 획득
                    if (strData1.length() > 0) {
                        if (showIntro && IntroFragment.this.isLoading == true) {
                            try {
                                JSONObject json = new JSONObject(strData1);

                                String res = json.getString("success");
                                if (res.equals("false")) {
                                    // After one PIN prompt has already been tried, a further login
                                    // failure only shows an alert, so the join flow is offered at
                                    // most once.
                                    if(iRetry >= 1) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setTitle("로그인 실패");
                                        builder.setMessage("로그인 할수 없습니다.\n확인후 다시 시도해주세요");
                                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                    else {
                                        iRetry++;

                                        // Two PIN dialogs are chained: finishing the first opens
                                        // the second, which is built with the first entry, and
                                        // only the second listener starts the join request. Both
                                        // are non-cancelable, so the user cannot back out between
                                        // them.
                                        DialogPin dialog_reg = new DialogPin((MainActivity) mContext);
                                        dialog_reg.setCancelable(false);

                                        dialog_reg.setOnTextEndListener(new DialogPin.OnTextEndListener() {
                                            @Override
                                            public void onTextEnd(String pin1) {

                                                DialogPin dialog_reg2 = new DialogPin((MainActivity) mContext, pin1);
                                                dialog_reg2.setCancelable(false);

                                                dialog_reg2.setOnTextEndListener(new DialogPin.OnTextEndListener() {
                                                    @Override
                                                    public void onTextEnd(String pin2) {
                                                        // Written on the UI thread before the join thread
                                                        // starts; WalletLogin(2) reads it on that thread as
                                                        // the pin form field.
                                                        mPin = pin2;

                                                        Thread thread = new Thread() {
                                                            public void run() {
                                                                String strData = WalletLogin(2);
                                                                Bundle bnd = new Bundle();
                                                                bnd.putString("HTML_DATA", strData);
                                                                Message msg = handler.obtainMessage();
                                                                msg.setData(bnd);
                                                                msg.what = 2;
                                                                handler.sendMessage(msg);
                                                            }
                                                        };
                                                        thread.start();
                                                    }
                                                });

                                                dialog_reg2.show();
                                            }
                                        });

                                        dialog_reg.show();
                                    }

                                } else {
                                    // On success, the payload token is stored in MainActivity,
                                    // because the balance and putMyInfo steps read it back through
                                    // GetToken.
                                    JSONObject payload = json.getJSONObject("payload");
                                    ((MainActivity)activity).SetToken(payload.getString("token"));

                                    Thread thread = new Thread() {
                                        public void run() {
                                            String strData = WalletLogin(1);
                                            Bundle bnd = new Bundle();
                                            bnd.putString("HTML_DATA", strData);
                                            Message msg = handler.obtainMessage();
                                            msg.setData(bnd);
                                            msg.what = 1;
                                            handler.sendMessage(msg);
                                        }
                                    };
                                    thread.start();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                // Reply to getBalance. Each payload entry is a wallet, and only SPAY and SMP
                // entries are copied into MainActivity's symbol slots.
                case 1:
                    String strData5 = msg.getData().getString("HTML_DATA");     //JSON DATA 획득
                    if (strData5.length() > 0) {
                        if (showIntro && IntroFragment.this.isLoading == true) {
                            try {
                                JSONObject json = new JSONObject(strData5);

                                String res = json.getString("success");
                                // A "false" success value ends the chain here, so neither
                                // SetMyCoin nor the putMyInfo step runs.
                                if (res.equals("false")) {
                                    return;
                                }

                                // Wallets are packed into consecutive slots by x, not by their
                                // position y in the array. For payload [BTC, SPAY, SMP], SPAY goes
                                // to slot 0 and SMP to slot 1, g_PayNo becomes 0, and SetMyCoin(2)
                                // runs after the loop.
                                JSONArray search = json.getJSONArray("payload");
                                int x=0;
                                for(int y=0;y<search.length();y++)
                                {
                                    JSONObject wallet_item = search.getJSONObject(y);

                                    String symbol = wallet_item.getString("symbol");

                                    // Entries with a missing, empty or "null" symbol are skipped
                                    // without taking a slot.
                                    if(symbol != null && symbol.equals("") == false && symbol.equals("null") == false) {
                                        if (symbol.equals("SPAY") == true|| symbol.equals("SMP") == true) {
                                            // g_PayNo records which packed slot holds SPAY; if the
                                            // payload has no SPAY, it is not written here.
                                            if (symbol.equals("SPAY") == true) {
                                                ((MainActivity)activity).g_PayNo = x;
                                            }

                                            ((MainActivity) activity).SetMySymbol(x, 0, symbol);
                                            ((MainActivity) activity).SetMySymbol(x,1, wallet_item.getString("userno"));
                                            ((MainActivity) activity).SetMySymbol(x,2, wallet_item.getString("address"));
                                            ((MainActivity) activity).SetMySymbol(x,3, wallet_item.getString("confirmed"));
                                            ((MainActivity) activity).SetMySymbol(x,4, wallet_item.getString("unconfirmed"));
                                            ((MainActivity) activity).SetMySymbol(x,5, wallet_item.getString("currency_price"));
                                            ((MainActivity) activity).SetMySymbol(x,6, wallet_item.getString("display_decimals"));
                                            ((MainActivity) activity).SetMySymbol(x,7, wallet_item.getString("balance"));
                                            ((MainActivity) activity).SetMySymbol(x,8, wallet_item.getString("balance_evaluated"));
                                            ((MainActivity) activity).SetMySymbol(x,9, wallet_item.getString("regdate"));
                                            ((MainActivity) activity).SetMySymbol(x,10, wallet_item.getString("price_close"));

                                            // Each kept wallet fills columns 0 to 10 of slot x
                                            // before x advances, so x ends as the number of kept
                                            // wallets.
                                            x++;
                                        }
                                    }
                                }
                                ((MainActivity) activity).SetMyCoin(x);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // This step sits after the try/catch, so putMyInfo is still sent when
                            // the payload fails to parse as JSON, but not after the early return
                            // for a false success value.
                            Thread thread = new Thread() {
                                public void run() {
                                    String strData = WalletLogin(5);
                                    Bundle bnd = new Bundle();
                                    bnd.putString("HTML_DATA", strData);
                                    Message msg = handler.obtainMessage();
                                    msg.setData(bnd);
                                    msg.what = 5;
                                    handler.sendMessage(msg);
                                }
                            };
                            thread.start();
                        }
                    }
                    break;
            }
        }
        } ;

    public static URL getFinalURL(URL url) {
        try {
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Automatic redirects are turned off so that the 3xx status and its Location header
            // are visible to this method.
            con.setInstanceFollowRedirects(false);
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/62.0.3202.94 Safari/537.36");
            con.addRequestProperty("Accept-Language", "en-US,en;q=0.8");
            con.addRequestProperty("Referer", "https://www.google.com/");
            con.connect();
            int resCode = con.getResponseCode();
            // Any other status, including 307 and 308, ends the walk and returns the current URL.
            if (resCode == HttpURLConnection.HTTP_SEE_OTHER
                    || resCode == HttpURLConnection.HTTP_MOVED_PERM
                    || resCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String Location = con.getHeaderField("Location");
                if (Location.startsWith("/")) {
                    Location = url.getProtocol() + "://"+ url.getHost() + Location;
                }
                con.disconnect();
                return getFinalURL(new URL(Location));
            }
            con.disconnect();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Reached on a non-redirect status or on any exception; after an error, it returns the
        // last URL reached instead of throwing.
        return url;
    }

    /**
     * Empty until the second PIN dialog finishes; only the join request sends it.
     */
    private String mPin = "";

    /**
     * Performs one blocking HTTP request for a wallet step chosen by num: 0 is social login, 1 is
     * balance, 2 is join and 5 is profile update. Each request is built from MainActivity's base
     * URL plus an endpoint path. The method must run off the UI thread and returns the body of a
     * 200 response, or "" for any other status, an IOException or an unlisted num.
     */
    @SuppressLint("MissingPermission")
    protected String WalletLogin(int num) {
        AppData.get().getUserData();


        String phone_number = PhoneNum;

        // The endpoint path is appended to this base string, so GetURL must return a value ending
        // in a path separator.
        String strUrl = ((MainActivity)activity).GetURL();

        if(num == 0) {


            // The getCurrency call uses a client with connection-failure retry turned off. Its
            // body is only printed, and a failure here does not stop the login POST that follows.
            OkHttpClient client = new OkHttpClient
                    .Builder()
                    .retryOnConnectionFailure(false)
                    .build();

            Response response = null;
            try {
                response = client.newCall(new Request
                        .Builder()
                        .url(strUrl+"getCurrency/")
                        .get()
                        .build())
                        .execute();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (response != null) {
                try {
                    final String stringData = response.body().string();
                    System.out.println(stringData);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    response.body().close();
                }
            }


            // Login is a form POST that uses the phone number as the social ID plus fixed device
            // fields; its JSON body goes back to handler case 0.
            strUrl += "socialLogin/";
            OkHttpClient okHttpClient = new OkHttpClient();
            try {
                RequestBody requestBody = new FormBody.Builder()
                        .add("social_id", phone_number)
                        .add("social_name", "mobile")
                        .add("mobile_country_code", "82")
                        .add("uuid", "1234")
                        .add("os", "android")
                        .add("fcm_tokenid","1234")
                        .build();
                Request request = new Request.Builder()
                        .url(strUrl)
                        .post(requestBody)
                        .build();

                response = okHttpClient.newCall(request).execute();
                // Any non-200 status falls through to the empty-string return at the end, so the
                // handler treats it as no reply.
                if (response.code() == 200) {
                    final String stringData = response.body().string();
                    System.out.println(stringData);
                    return stringData;
                }
                else {
                    //Http 통신 실패
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closes the response body whether the request succeeded or not, releasing the
                // connection after string() has been read or skipped.
                if (response != null) {
                    response.body().close();
                }
            }
        } else if(num == 1)
        {
            // The balance request needs the token saved from a successful login; its reply feeds
            // handler case 1.
            strUrl += "getBalance/";
            OkHttpClient okHttpClient = new OkHttpClient();
            Response response = null;
            try {
                String token = ((MainActivity)activity).GetToken();

                RequestBody requestBody = new FormBody.Builder()
                        .add("token", token)
                        .build();
                Request request = new Request.Builder()
                        .url(strUrl)
                        .post(requestBody)
                        .build();

                response = okHttpClient.newCall(request).execute();
                if (response.code() == 200) {
                    final String stringData = response.body().string();
                    System.out.println(stringData);
                    return stringData;
                }
                else {
                    //Http 통신 실패
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
        } else if(num == 2)
        {
            // The join request sends the phone number as both social ID and mobile, the user's
            // name from AppData and the confirmed PIN; its reply feeds handler case 2.
            strUrl += "socialJoin/";
            OkHttpClient okHttpClient = new OkHttpClient();
            Response response = null;
            try {
                RequestBody requestBody = new FormBody.Builder()
                        .add("social_id", phone_number)
                        .add("social_name", "mobile")
                        .add("mobile", phone_number)
                        .add("email", "test@test.com")
                        .add("name", AppData.get().getUserData().meta.name)
                        .add("pin",mPin)
                        .add("uuid", "1234")
                        .add("os", "android")
                        .add("fcm_tokenid","1234")
                        .build();
                Request request = new Request.Builder()
                        .url(strUrl)
                        .post(requestBody)
                        .build();

                response = okHttpClient.newCall(request).execute();
                if (response.code() == 200) {
                    final String stringData = response.body().string();
                    System.out.println(stringData);
                    return stringData;
                }
                else {
                    //Http 통신 실패
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
        } else if(num == 5)
        {
            // Pushes the user's name with the saved token; its reply decides in case 5 whether the
            // intro closes.
            strUrl += "putMyInfo/";
            OkHttpClient okHttpClient = new OkHttpClient();
            Response response = null;
            try {
                String token = ((MainActivity)activity).GetToken();

                RequestBody requestBody = new FormBody.Builder()
                        .add("token", token)
                        .add("name", AppData.get().getUserData().meta.name)
                        .build();
                Request request = new Request.Builder()
                        .url(strUrl)
                        .post(requestBody)
                        .build();

                response = okHttpClient.newCall(request).execute();
                if (response.code() == 200) {
                    final String stringData = response.body().string();
                    System.out.println(stringData);
                    return stringData;
                }
                else {
                    //Http 통신 실패
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (response != null) {
                    response.body().close();
                }
            }
        }
        // The shared fallback for every failed or unrecognized step; the handler's length check
        // turns it into a silent stop.
        String strData = "";
        return strData;
    }

    /**
     * Callback contract with a single no-argument method for reporting that sign-in has finished.
     */
    public interface SignInListener {
        void onCompleteSignIn();
    }

}
