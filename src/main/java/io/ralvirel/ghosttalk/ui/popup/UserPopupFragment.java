/*
 * Shows one user's picture, display name and status message, plus one of two option groups chosen
 * by isMe. newInstance hands the user and the listener over as plain fields, not as arguments. All
 * six buttons share onClickOption. It sends each action button to the matching listener method and
 * dismisses the card when that method returns true. The close button, and any tap while there is
 * no listener, always dismiss the card.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;

/**
 * Profile card of one user with the actions on that user: charge points and edit the profile for
 * me, rename, hide and block for a friend. An action that returns true closes the card.
 */
public class UserPopupFragment extends DialogFragment {

    /**
     * Each method returns whether the card should close; returning false keeps it open, for
     * example while the action shows its own screen on top.
     */
    public interface UserOptionListener {
        boolean onCharge(UserData data);
        boolean onEditProfile(UserData data);
        boolean onRename(UserData data);
        boolean onHide(UserData data);
        boolean onBlock(UserData data);
    }

    /**
     * Held only in fields and not saved with the fragment state.
     */
    private UserData userData;
    private UserOptionListener listener;

    public static UserPopupFragment newInstance(UserData data, UserOptionListener listener) {
        UserPopupFragment fragment = new UserPopupFragment();
        fragment.userData = data;
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme of 0 keeps the default dialog theme and only drops the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // The user and the listener are not kept across a recreation, so a recreated card closes.
        if (userData == null) {
            // The state-loss variant avoids an exception if the state has already been saved while
            // dismissing during creation.
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_popup_fragment, container, false);
        // A recreated card that is closing returns the bare layout without binding any data.
        if (userData == null) {
            return view;
        }

        ImageView imgProfile = view.findViewById(R.id.img_profile);
        Glide.with(this).load(userData.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);
        ((TextView) view.findViewById(R.id.tv_name)).setText(userData.getDisplayName());

        TextView tvMessage = view.findViewById(R.id.tv_message);
        // An empty status hides the row instead of leaving a blank line.
        if (StringUtil.isEmpty(userData.getStatusMessage())) {
            tvMessage.setVisibility(View.GONE);
        }
        else {
            tvMessage.setText(userData.getStatusMessage());
        }

        // my own card offers charge and edit, a friend's card rename, hide and block
        view.findViewById(R.id.view_my_option).setVisibility(userData.isMe() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.view_friend_option).setVisibility(userData.isMe() ? View.GONE : View.VISIBLE);

        // The buttons of both groups are wired; the hidden group's buttons can't be tapped.
        view.findViewById(R.id.btn_charge).setOnClickListener(onClickOption);
        view.findViewById(R.id.btn_edit_profile).setOnClickListener(onClickOption);
        view.findViewById(R.id.btn_rename).setOnClickListener(onClickOption);
        view.findViewById(R.id.btn_hide).setOnClickListener(onClickOption);
        view.findViewById(R.id.btn_block).setOnClickListener(onClickOption);
        view.findViewById(R.id.btn_close).setOnClickListener(onClickOption);
        return view;
    }

    private View.OnClickListener onClickOption = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Defaults to closing, so btn_close, which has no case, and a missing listener both
            // dismiss.
            boolean close = true;
            if (listener != null) {
                switch (v.getId()) {
                    case R.id.btn_charge:
                        close = listener.onCharge(userData);
                        break;
                    case R.id.btn_edit_profile:
                        close = listener.onEditProfile(userData);
                        break;
                    case R.id.btn_rename:
                        close = listener.onRename(userData);
                        break;
                    case R.id.btn_hide:
                        close = listener.onHide(userData);
                        break;
                    case R.id.btn_block:
                        close = listener.onBlock(userData);
                        break;
                }
            }

            // Only a true result, or the default, closes the card.
            if (close) {
                dismiss();
            }
        }
    };
}
