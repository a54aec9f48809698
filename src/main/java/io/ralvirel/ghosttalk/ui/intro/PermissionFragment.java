/*
 * Shows explanations for the telephone, storage, contact and SMS permissions, each in a
 * collapsible panel that starts collapsed and is toggled by its own button. The allow button asks
 * the application which required permissions are still missing. If none are missing it closes the
 * fragment; otherwise it requests them from the system with request code 1000. After the system
 * dialog, pressing allow again with nothing missing closes the fragment.
 */
package io.ralvirel.ghosttalk.ui.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.widget.CollasingView;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class PermissionFragment extends CommonFragment {

    public static PermissionFragment newInstance() {
        PermissionFragment fragment = new PermissionFragment();

        return fragment;
    }

    @Override public View createView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.intro_permission_fragment, container, false);
    }

    @Override protected void initView(ViewGroup rootView) {
        // One listener serves all four toggle buttons. It flips the button's checked state, then
        // expands the matching panel when the button is now checked and collapses it otherwise. An
        // unknown id only flips the state.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                CommonImageButton btn = (CommonImageButton) view;
                btn.setChecked(!btn.isChecked());

                if (btn.getId() == R.id.btn_telephone_desc) {
                    toggleView(layoutContent.findViewById(R.id.view_telephone_desc), btn.isChecked());
                } else if (btn.getId() == R.id.btn_storage_desc) {
                    toggleView(layoutContent.findViewById(R.id.view_storage_desc), btn.isChecked());
                } else if (btn.getId() == R.id.btn_contact_desc) {
                    toggleView(layoutContent.findViewById(R.id.view_contact_desc), btn.isChecked());
                } else if (btn.getId() == R.id.btn_sms_desc) {
                    toggleView(layoutContent.findViewById(R.id.view_sms_desc), btn.isChecked());
                }
            }
        };
        
        ((CollasingView) rootView.findViewById(R.id.view_telephone_desc)).collapse(false);
        ((CollasingView) rootView.findViewById(R.id.view_storage_desc)).collapse(false);
        ((CollasingView) rootView.findViewById(R.id.view_contact_desc)).collapse(false);
        ((CollasingView) rootView.findViewById(R.id.view_sms_desc)).collapse(false);

        rootView.findViewById(R.id.btn_telephone_desc).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btn_storage_desc).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btn_contact_desc).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btn_sms_desc).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.btn_allow).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // A null array means every required permission has been granted, so the screen can
                // close without asking the system again.
                String[] permissions = application.checkRequiredPermissions();

                if (permissions == null)
                    granedPermission();
                else
                    ActivityCompat.requestPermissions(getActivity(), permissions, 1000);
            }
        });
    }

    /**
     * The view must be a CollasingView for the cast; the button's new checked state picks expand
     * or collapse.
     */
    private void toggleView(View view, boolean isOpen) {
        CollasingView descView = (CollasingView) view;

        if (isOpen)
            descView.expand(true);
        else
            descView.collapse(true);
    }

    private void granedPermission() {
        close(false);
    }
}
