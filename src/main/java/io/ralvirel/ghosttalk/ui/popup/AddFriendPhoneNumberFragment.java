/*
 * Collects a phone number and a country, formats the number with PhoneNumberUtils and passes it to
 * the inherited addFriend flow. initData loads the saved friends' phone numbers once. searchFriend
 * checks that list so a number already added is rejected before any database lookup. The select
 * button opens the country spinner, ok runs the search and cancel closes the popup. When the base
 * class reports a finished add or invite through onCompleteInvite, the input field is cleared.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.FriendData;
import io.ralvirel.ghosttalk.database.FriendDatabase;
import io.ralvirel.ghosttalk.phonenumber.CountryInfo;
import io.ralvirel.ghosttalk.phonenumber.CountryListSpinner;
import io.ralvirel.ghosttalk.phonenumber.PhoneNumberUtils;

import java.util.List;

public class AddFriendPhoneNumberFragment extends CommonAddFriendFragment {

    private CountryListSpinner spinnerCountry;
    private EditText editPhone;

    /**
     * Snapshot taken once in initData and compared with the formatted number. A match needs the
     * stored entries to use the same format that PhoneNumberUtils.format produces.
     */
    private List<String> friendList;


    public static AddFriendPhoneNumberFragment newInstance() {
        return new AddFriendPhoneNumberFragment();
    }


    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_friend_phonenumber_fragment, container, false);
    }


    @Override
    protected void initView(ViewGroup root) {
        spinnerCountry = root.findViewById(R.id.spinner_country);
        editPhone = root.findViewById(R.id.edit_phone);

        root.findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separate select button forwards its click to the spinner's own click
                // handler, so either view opens the country picker.
                spinnerCountry.onClick(spinnerCountry);
            }
        });

        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFriend();
            }
        });

        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
        CommonUtil.showKeyboard(getContext(), editPhone);
    }


    @Override
    protected void initData() {
        friendList = FriendDatabase.get().getFriendsPhoneNumberList();
    }


    private String getPseudoValidPhoneNumber(){
        // The chosen country is read from the spinner's tag, not from a selection index, and is
        // passed to format as it is.
        CountryInfo countryInfo = (CountryInfo) spinnerCountry.getTag();

        String strPhoneNumber = editPhone.getText().toString();
        // Empty input returns null, and searchFriend treats null as a silent stop with no toast.
        if(StringUtil.isEmpty(strPhoneNumber))  return  null;

        String validPhone = PhoneNumberUtils.format(strPhoneNumber, countryInfo);
        return validPhone;
    }


    private void searchFriend(){
        // The length check runs on the raw text before formatting. Typed spaces or dashes count
        // toward the five characters, so "12-34" passes and "1234" shows the short-number toast.
        if(editPhone.getText().toString().length() < 5){
            showToast(getString(R.string.error_phone_number_short));
            return;
        }

        String validPhone = getPseudoValidPhoneNumber();
        if(validPhone == null)  return;

        if(friendList != null && friendList.contains(validPhone)){   // 이미 친구목록에 있다면
            showToast(getString(R.string.error_friend_already_exist));
            return;
        }

        // The keyboard is hidden before the progress dialog appears. The base class dismisses that
        // dialog when the lookup, add or error path ends.
        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());

        showProgressDialog(getString(R.string.friends_add));

        // 친구 추가 요청
        FriendData friendData = new FriendData();
        // Only the phone is set here. The rest of the friend entry comes from the registered
        // user's profile in addFriendInfo.
        friendData.meta.phone = validPhone;
        addFriend(friendData);
    }



    @Override
    protected void onCompleteInvite(FriendData friendData){
        // Called with the invited friend after the invite function succeeds, or with null after a
        // direct add. Either way, only the input is cleared.
        editPhone.setText("");
    }


}
