/*
 * Shows a friend's own name as a label and preloads the field with the name currently displayed
 * for that friend. On OK it writes the trimmed nick to that friend's entry under my user.
 * updateChildren changes only the "nick" child and leaves the entry's other fields alone. On
 * success the progress dialog goes away and the popup closes. On failure a toast shows the
 * database message and the popup stays open so the user can try again.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

/**
 * Renames a friend for me: the nick in /users/{me}/friends/{uid}/nick, shown instead of the
 * friend's own name.
 */
public class NicknameEditFragment extends CommonFragment {

    private EditText editNick;

    /**
     * The uid, name and displayed name are copied into the arguments, which are the only source of
     * these values once the popup is open.
     */
    public static NicknameEditFragment newInstance(UserData data) {
        NicknameEditFragment fragment = new NicknameEditFragment();
        Bundle bundle = new Bundle();
        bundle.putString("uid", data.getID());
        bundle.putString("name", data.getName());
        // getDisplayName seeds the field, so an existing nick, or otherwise the friend's name,
        // appears for editing.
        bundle.putString("nick", data.getDisplayName());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nickname_edit_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup root) {
        ((TextView) root.findViewById(R.id.tv_name)).setText(getArguments().getString("name"));

        editNick = root.findViewById(R.id.edit_nick);
        editNick.setText(getArguments().getString("nick"));

        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNickname();
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
    }

    @Override
    protected void setTopTitle() {
        setTopTitle(getString(R.string.nickname_edit_title), getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), 3, true);
    }

    private void saveNickname() {
        // An empty nick falls back to the friend's own name, as when the friend was added.
        String nick = editNick.getText().toString().trim();
        // A field left empty or holding only spaces, for example "   ", stores the friend's name
        // as the nick.
        if (TextUtils.isEmpty(nick)) {
            nick = getArguments().getString("name");
        }

        showProgressDialog();
        // The friend's entry sits under my own user id, so the nick is visible only to me.
        String path = "/users/" + AppData.get().getUserID() + "/friends/" + getArguments().getString("uid");
        // Merges just the "nick" key into the entry instead of replacing the whole friend node.
        AppData.get().getDatabaseReference(path, true).updateChildren(StringUtil.toMap("nick", nick), new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                dismissProgressDialog();
                // On failure the popup stays open with the typed text, so saving can be retried.
                if (databaseError != null) {
                    showToast(getString(R.string.error_nickname_edit) + " " + databaseError.getMessage());
                    return;
                }

                DebugLog.d("saveNickname : " + databaseReference.toString());
                close(false);
            }
        });
    }
}
