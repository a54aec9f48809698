/*
 * Runs the add-friend sequence that subclasses start with addFriend. It looks the number up under
 * /searchIndex. If the number belongs to the user, it stops. If it is registered, it loads that
 * user's profile and writes it under the current user's friends node. If it is unknown, it checks
 * today's invite record and offers an SMS invite. The four-argument sendSMS stores the friend and
 * invite reference in fields, and the activity result for request 3100 then passes them to the
 * invite cloud function. onCompleteInvite is the hook subclasses override.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.FriendData;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.database.UserDatabase;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CommonAddFriendFragment extends CommonFragment {


    /**
     * Set only by the four-argument sendSMS and read by onCompleteSendSMS. While either field is
     * null, the completion step returns without doing anything.
     */
    private FriendData inviteFriend;
    private DatabaseReference inviteRef;

    private int sendIndex = 0;
    private int sendCount = 0;

    public static CommonAddFriendFragment newInstance() {
        return new CommonAddFriendFragment();
    }



    protected void addFriend(FriendData friendData){

        // The index is keyed by the phone string itself, so the caller must pass the number
        // already in the stored format.
        String phonePath = "/searchIndex/" + friendData.getPhoneNumber();
        DatabaseReference ref = AppData.get().getDatabaseReference(phonePath, false);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // The dialog is dismissed before checkInvite, because that branch may show a toast
                // or an alert instead of ending in a write.
                if(dataSnapshot.getValue() == null){    // 가입된 사람이 아니면
                    dismissProgressDialog();
                    checkInvite(friendData);
                    return;
                }

                String uid = (String) dataSnapshot.child("uid").getValue();

                // 본인인지 체크
                if(AppData.get().getUserData().getID().equals(uid)){ // 본인이면
                    // Adding your own number is reported with the same generic error text as a
                    // failed add.
                    showToast(getString(R.string.error_add_friend));
                    dismissProgressDialog();
                    return;
                }

                // 가입된 사람이면
                getFriendData(uid);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                dismissProgressDialog();
                showToast(getString(R.string.error_add_friend));
            }
        });

    }


    protected void checkInvite(final FriendData friendData){

        //  /users/{uid}/invitee/{phoneNumber}/inviteTime

        String invitePath = "/users/" + AppData.get().getUserData().uid + "/invitee/"+friendData.getPhoneNumber();
        DatabaseReference ref = AppData.get().getDatabaseReference(invitePath, true);

        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {


                if(dataSnapshot.getValue() != null){
                    long lastInviteTimeMillis = dataSnapshot.child("inviteTime").getValue(Long.class);
                    DebugLog.d("checkInvite : " + friendData.getPhoneNumber() + ", " + lastInviteTimeMillis);

                    // isToday uses the device's local calendar day. An invite recorded at 23:59
                    // does not block one sent at 00:01.
                    if(DateUtils.isToday(lastInviteTimeMillis)){    // 당일에 초대를 보낸적이 있다면...
                        showToast(getString(R.string.invite_aleady));
                        return;
                    }
                }

                inviteFriend(friendData);
                ////////////////////
                //외부 문자열 저장 테스트
                System.currentTimeMillis();

                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/android/data/SmartTalk";
                File file = new File(rootPath);

                //폴더 없다면 생성
                if(!file.exists())
                    file.mkdir();

                //파일 출력
                try{
                    FileOutputStream fos = new FileOutputStream(rootPath+"/sd_file.dat");
                    DataOutputStream dos = new DataOutputStream(fos);

                    //쓰기
                    dos.writeInt(200);
                    dos.writeUTF("외부 문자열");

                    //출력
                    dos.flush();
                    dos.close();
                } catch (IOException e){
                    e.printStackTrace();
                }

                //파일 읽기
                try{
                    FileInputStream fis = new FileInputStream(rootPath+"/sd_file.dat");
                    DataInputStream dis = new DataInputStream(fis);

                    //리드
                    dis.readInt();
                    dis.readUTF();

                    //닫기
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

                // If the invite record can't be read, the daily limit isn't checked and the invite
                // prompt is shown anyway.
                inviteFriend(friendData);
            }
        });
    }



    protected void inviteFriend(final FriendData friendData){

        // In CommonAlert, cancel reports index 0 and ok reports index 1. The dialog closes after
        // either, whatever the listener returns.
        showAlert(null, getString(R.string.invite_friend_sms), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
            @Override
            public boolean onClick(int nButtonIndex) {
                if(nButtonIndex == 1){    // 확인 버튼
                    String message = CommonAddFriendFragment.this.getString(R.string.invite_sms_message);
                    message += "\nhttps://play.google.com/store/apps/details?id=io.smcc.ghosttalk";

                    // The two-argument sendSMS opens the SMS app with startActivity, so this path
                    // reaches neither onActivityResult nor the invite function.
                    sendSMS(friendData.getPhoneNumber(), message);
                }

                return true;
            }
        });

    }


    protected void sendSMS(String phoneNumber, String message){

        // ACTION_SENDTO with an sms: URI opens a messaging app addressed to the number, and the
        // sms_body extra pre-fills the text for the user to send.
        Uri smsUri = Uri.parse("sms:" + phoneNumber + ";");
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", message);
        activity.startActivity(intent);
    }


    /**
     * Each call overwrites the stored friend and reference, so only the latest invite is reported
     * when the result returns.
     */
    protected void sendSMS(String phoneNumber, String message, final FriendData friendData, DatabaseReference inviteRef){


        this.inviteFriend = friendData;
        this.inviteRef = inviteRef;


        Uri smsUri = Uri.parse("sms:" + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsUri);
        intent.putExtra("sms_body", message);
        // Request code 3100 must match the check in onActivityResult, which routes the return to
        // onCompleteSendSMS.
        startActivityForResult(intent, 3100);
    }


    protected void onCompleteSendSMS(){
        if(this.inviteFriend == null || this.inviteRef == null)   return;

        showProgressDialog();

        // 클라우드 함수로 초대 요청
        Map<String, Object> param = new HashMap<>();
        param.put("verNo", Define.DATA_VER);
        param.put("userID", AppData.get().getUserID());
        param.put("phoneNumber", inviteFriend.getPhoneNumber());
        // inviteID is the key of inviteRef, the last segment of its path, not the full path.
        param.put("inviteID", inviteRef.getKey());

        FunctionManager.callPriceFunctionTask(getContext(), "invite", param, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object data) {
                // Reads the inviteFriend field when the call completes, so it reports whatever
                // friend is stored at that moment.
                onCompleteInvite(inviteFriend);
                dismissProgressDialog();
            }

            @Override
            public void onError(@Nullable String message) {
                dismissProgressDialog();
                // The function's error text is shown as it is, with no fallback string.
                showToast(message);
            }
        });
    }


    /**
     * Default no-op. It receives the invited friend, or null after a direct add, so overrides must
     * accept null.
     */
    protected void onCompleteInvite(FriendData friendData){}




    protected void getFriendData(String uid){

        // One-shot: the observer removes itself on the first value, so later profile updates do
        // not write the friend entry again.
        UserDatabase.get().getUserData(uid).observe(CommonAddFriendFragment.this, new Observer<UserData>() {
            @Override
            public void onChanged(@Nullable UserData userData) {
                UserDatabase.get().getUserData(uid).removeObserver(this);

                if(userData == null){
                    showToast(getString(R.string.error_add_friend));
                    dismissProgressDialog();
                    return;
                }

                // Uses the account name when nick is empty, so the stored friend entry always has
                // a nick.
                if(TextUtils.isEmpty(userData.nick))    userData.nick = userData.getName();

                // 나의 친구정보에 추가
                addFriendInfo(userData);
            }
        });
    }



    protected void addFriendInfo(final UserData userData){

        // Keyed by the friend's uid, so adding the same user again replaces the single entry
        // instead of creating a duplicate.
        String detailPath = "/users/" + AppData.get().getUserData().uid + "/friends/" + userData.uid;   // 친구 정보 업데이트
        DatabaseReference ref = AppData.get().getDatabaseReference(detailPath, true);

        ref.setValue(userData.toFriendMap(), (error, databaseReference) -> {
            if (error != null) {
                showToast(getString(R.string.error_add_friend) + " " + error.getMessage());
                dismissProgressDialog();
            } else {
                // Write was successful!
                DebugLog.d("addFriend : " + databaseReference.toString());
                showToast(getString(R.string.success_add_friend));

                // A direct add has no invite, so the hook receives null.
                onCompleteInvite(null);
                dismissProgressDialog();
            }
        });
    }




    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code isn't checked, so the invite call runs even if the user left the SMS app
        // without sending.
        if (requestCode == 3100) {      // 문자 발송 완료 후에

            onCompleteSendSMS();
        }
    }
}
