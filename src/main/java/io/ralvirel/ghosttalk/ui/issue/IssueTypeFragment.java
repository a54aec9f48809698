/*
 * Shows a chooser between a free and a paid room, built from two buttons that work as a pair.
 * Tapping one checks it and unchecks the other. Free starts selected, so exactly one option is
 * checked from the start. Cancel closes the popup without a result.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

public class IssueTypeFragment extends CommonFragment {
    public static IssueTypeFragment newInstance() {
        IssueTypeFragment fragment = new IssueTypeFragment();
        return fragment;
    }

    private CommonImageButton btnFree;
    private CommonImageButton btnPaid;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_type_fragment, container, false);
    }

    @Override
    protected void initView(ViewGroup viewGroup) {
        this.btnFree = viewGroup.findViewById(R.id.btn_free_room);
        this.btnPaid = viewGroup.findViewById(R.id.btn_paid_room);

        // Each handler sets both buttons explicitly, keeping the pair mutually exclusive whatever
        // the prior state.
        this.btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnFree.setChecked(true);
                btnPaid.setChecked(false);
            }
        });
        this.btnPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnPaid.setChecked(true);
                btnFree.setChecked(false);
            }
        });

        viewGroup.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        viewGroup.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });

        // This runs after the listeners are attached and sets the initial choice to free.
        btnFree.setChecked(true);
    }

}
