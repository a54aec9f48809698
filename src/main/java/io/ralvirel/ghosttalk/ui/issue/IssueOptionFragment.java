/*
 * Collects a title and a free or paid room choice before an issue is written, then hands both to
 * IssueEditFragment. An empty or whitespace-only title is rejected with a toast. A paid room first
 * compares the user's coins with the room price from AppData: too few coins leads to an alert
 * offering the payment screen, and enough coins leads to a confirmation alert before the editor
 * opens. The free choice opens the editor directly.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.payment.PaymentFragment;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

public class IssueOptionFragment extends CommonFragment {
    private EditText editTitle;
    private CommonImageButton btnFree;
    private CommonImageButton btnPaid;

    public static IssueOptionFragment newInstance() {
        IssueOptionFragment fragment = new IssueOptionFragment();
        return fragment;
    }

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.issue_option_fragment, container, false);
    }

    @Override
    protected void initView(final ViewGroup layoutView) {
        editTitle = layoutView.findViewById(R.id.edit_title);

        btnFree = layoutView.findViewById(R.id.btn_free_room);
        btnPaid = layoutView.findViewById(R.id.btn_paid_room);

        // The two buttons act as a radio pair: each click checks its own button and unchecks the
        // other, so at most one is checked. Free starts checked.
        btnFree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnFree.setChecked(true);
                btnPaid.setChecked(false);
            }
        });
        btnPaid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnPaid.setChecked(true);
                btnFree.setChecked(false);
            }
        });

        btnFree.setChecked(true);

        TextView tvPrice = layoutView.findViewById(R.id.tv_price);
        // The same price is shown here and compared with the user's coins below.
        tvPrice.setText(StringUtil.moneyFormat(AppData.get().getIssueRoomPrice()));

        layoutView.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title is trimmed only for this check; the editor later receives the text as
                // typed, spaces included.
                if(StringUtil.isEmpty(editTitle.getText().toString().trim())) {
                    showToast(getString(R.string.error_issue_no_title));
                    return;
                }

                if(btnPaid.isChecked()) {  // 유료방이면
                    // For example, a price of 500 with 300 coins fails this check. The alert then
                    // offers the payment screen on index 1, the second button, "ok".
                    if(AppData.get().getUserData().meta.coin < AppData.get().getIssueRoomPrice()) {
                        showAlert(getString(R.string.smart_points), getString(R.string.point_charge), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                            @Override
                            public boolean onClick(int index) {
                                if (index == 1) {
                                    activity.addFragment(PaymentFragment.newInstance(), "payment_fragment", false, null);
                                }
                                return true;
                            }
                        });
                        return;
                    }
                    else {
                        // Enough coins means only confirmation is needed. Confirming with index 1
                        // opens the editor with the paid flag read from btnPaid at that moment.
                        showAlert(getString(R.string.smart_points), getString(R.string.issue_paid_confirm), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                            @Override
                            public boolean onClick(int index) {
                                if (index == 1) {
                                    activity.addFragment(IssueEditFragment.newInstance(btnPaid.isChecked(), false, editTitle.getText().toString()), "issue_edit", false, null);
                                }
                                return true;
                            }
                        });
                    }
                }
                else {
                    // btnPaid is unchecked on this branch, so the editor opens in free mode
                    // without any alert.
                    activity.addFragment(IssueEditFragment.newInstance(btnPaid.isChecked(), false, editTitle.getText().toString()), "issue_edit", false, null);
                }
            }
        });
        layoutView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close(false);
            }
        });

        CommonUtil.setOnClickOutside(activity, layoutContent);
    }
}
