/*
 * Loads the current profile from AppData's UserData into the picture, name and status fields, and
 * lets a picked photo replace the picture preview. Saving takes one or two asynchronous steps. The
 * picture is uploaded only when a new one was picked, and then name, status and pictureURL are
 * written together with one updateChildren call. The in-memory UserData.Meta is changed only after
 * that write succeeds, and only then does onCompleteSave run. That keeps the local copy from
 * getting ahead of the database, and lets subclasses react only to a completed save.
 */
package io.ralvirel.ghosttalk.ui.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DateUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.ImagePicker;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.datautil.StorageManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Edits my profile: name, status message and picture in /users/{me}/meta. A picked picture is
 * uploaded first and its download URL becomes pictureURL. Subclasses decide what follows a save
 * through onCompleteSave.
 */
public class ProfileEditFragment extends CommonFragment {

    private ImageView imgProfile;
    private EditText editName;
    private EditText editStatus;

    /**
     * Null until a photo is picked and decoded; null tells saveProfile to keep the current
     * pictureURL.
     */
    private Bitmap pictureBitmap;

    public static ProfileEditFragment newInstance() {
        return new ProfileEditFragment();
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.profile_edit_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup root) {
        UserData userData = AppData.get().getUserData();

        imgProfile = root.findViewById(R.id.img_profile);
        Glide.with(this).load(userData.getPictureURL()).apply(RequestOptions.circleCropTransform()).into(imgProfile);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Must stay equal to the request code checked in onActivityResult.
                startActivityForResult(ImagePicker.getPickPhotoIntent(getContext()), 3005);
            }
        });

        editName = root.findViewById(R.id.edit_name);
        editName.setText(userData.getName());
        editStatus = root.findViewById(R.id.edit_status);
        editStatus.setText(userData.getStatusMessage());

        root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
    }

    @Override
    protected void setTopTitle() {
        setTopTitle(getString(R.string.profile_edit_title), getResources().getColor(R.color.colorTitleText),
                getResources().getColor(R.color.colorTitleBack), 3, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other requests, cancelled picks and results without a uri.
        if (requestCode != 3005 || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }

        Uri uri = data.getData();
        // A decode that returns null leaves the preview untouched and sets the bitmap to null, so
        // saving keeps the stored URL.
        pictureBitmap = ImagePicker.getImageFromUri(getContext(), uri, false);
        if (pictureBitmap != null) {
            Glide.with(this).load(pictureBitmap).apply(RequestOptions.circleCropTransform()).into(imgProfile);
        }
    }

    private void saveProfile() {
        final String name = editName.getText().toString().trim();
        final String statusMessage = editStatus.getText().toString().trim();
        // A name is required; the status message may be empty.
        if (StringUtil.isEmpty(name)) {
            showToast(getString(R.string.error_profile_no_name));
            return;
        }

        CommonUtil.hideKeyboard(getContext(), activity.getCurrentFocus());
        showProgressDialog();

        // Without a new picture the current URL is written back unchanged, so the picture stays
        // the same.
        if (pictureBitmap == null) {
            saveMeta(name, statusMessage, AppData.get().getUserData().getPictureURL());
            return;
        }

        // My user id plus a timestamp gives each saved picture its own file under "profiles/".
        String fileName = "profiles/" + AppData.get().getUserID() + "_" + DateUtil.getTimeStamp() + ".jpg";
        StorageManager.updateImageTask(fileName, pictureBitmap, new StorageManager.StorageTaskListener() {
            @Override
            public void onError(@Nullable String message) {
                dismissProgressDialog();
                showToast(getString(R.string.error_profile_edit) + " " + message);
            }

            @Override
            public void onComplete(@Nullable Object obj) {
                // The upload result's string form is stored as the new pictureURL.
                saveMeta(name, statusMessage, obj.toString());
            }
        });
    }

    private void saveMeta(final String name, final String statusMessage, final String pictureURL) {
        Map<String, Object> meta = new HashMap<>();
        meta.put("name", name);
        meta.put("statusMessage", statusMessage);
        meta.put("pictureURL", pictureURL);

        // All three fields go in one update, so name, status and picture change together, and
        // other meta children are kept.
        AppData.get().updateChildren("/users/" + AppData.get().getUserID() + "/meta", meta, true, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError databaseError, @NonNull DatabaseReference databaseReference) {
                dismissProgressDialog();
                if (databaseError != null) {
                    showToast(getString(R.string.error_profile_edit) + " " + databaseError.getMessage());
                    return;
                }

                // Mirrors the written values into the cached profile so screens reading AppData
                // show the change without reloading.
                UserData.Meta myMeta = AppData.get().getUserData().meta;
                myMeta.name = name;
                myMeta.statusMessage = statusMessage;
                myMeta.pictureURL = pictureURL;
                DebugLog.d("saveProfile : " + databaseReference.toString());
                onCompleteSave();
            }
        });
    }

    /**
     * Runs once the profile is written. The profile editor just closes.
     */
    protected void onCompleteSave() {
        // ProfileSettingFragment overrides this to close the sign-in screens instead.
        close(false);
    }
}
