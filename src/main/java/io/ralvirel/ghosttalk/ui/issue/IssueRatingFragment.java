/*
 * Shows a rating popup for the issue held in the activity-scoped IssueViewModel. The user picks
 * like, dislike or, only on paid issues, accusation. On OK, an accusation is first checked against
 * the user's coin balance. If the balance is too low, the user is offered the payment screen.
 * Otherwise the charge is confirmed before voting, while like and dislike vote at once. vote()
 * sends the choice to the "voteIssue" server function, copies the returned total into the issue's
 * counters, marks the issue voted, and closes the popup.
 */
package io.ralvirel.ghosttalk.ui.issue;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonImageButton;
import io.ralvirel.ghosttalk.data.IssueData;
import io.ralvirel.ghosttalk.datautil.FunctionManager;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import io.ralvirel.ghosttalk.ui.model.IssueViewModel;
import io.ralvirel.ghosttalk.ui.payment.PaymentFragment;
import io.ralvirel.ghosttalk.ui.popup.CommonAlert;

import java.util.HashMap;
import java.util.Map;

public class IssueRatingFragment extends CommonFragment {
    /**
     * Takes no arguments; all input comes from the shared IssueViewModel at initView time.
     */
    public static IssueRatingFragment newInstance() {
        IssueRatingFragment fragment = new IssueRatingFragment();
        return fragment;
    }

    /**
     * The three buttons behave as one radio group: every click handler below checks one button and
     * unchecks the other two, so at most one is checked at a time.
     */
    private CommonImageButton btnLike;
    private CommonImageButton btnDislike;
    private CommonImageButton btnAccusation;

    @Override
    public View createView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_issue_rating, container, false);
    }

    @Override
    protected void initView(ViewGroup viewGroup) {
        // The ViewModel is fetched from the host activity, so this popup sees the same issue as
        // the screen that opened it; with no issue loaded, initView returns before wiring any
        // listener.
        IssueViewModel viewModel = ViewModelProviders.of(activity).get(IssueViewModel.class);
        if (viewModel == null) return;
        if (viewModel.issueLiveData == null) return;
        if (viewModel.issueLiveData.getValue() == null) return;

        IssueData issueData = viewModel.issueLiveData.getValue();

        this.btnLike = viewGroup.findViewById(R.id.btn_like);
        this.btnDislike = viewGroup.findViewById(R.id.btn_dislike);
        this.btnAccusation = viewGroup.findViewById(R.id.btn_accusation);

        // Each choice is bound twice, on the button and on its surrounding view (view_like,
        // view_dislike, view_accusation), so tapping anywhere in the row selects it.
        this.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLike.setChecked(true);
                btnDislike.setChecked(false);
                btnAccusation.setChecked(false);
            }
        });
        this.btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDislike.setChecked(true);
                btnLike.setChecked(false);
                btnAccusation.setChecked(false);
            }
        });
        viewGroup.findViewById(R.id.view_like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnLike.setChecked(true);
                btnDislike.setChecked(false);
                btnAccusation.setChecked(false);
            }
        });
        viewGroup.findViewById(R.id.view_dislike).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnDislike.setChecked(true);
                btnLike.setChecked(false);
                btnAccusation.setChecked(false);
            }
        });

        // On a free issue, the accusation row's parent container is hidden and no accusation
        // listener is set. Accusation can then never be checked, so OK always takes the direct
        // vote() path.
        if (issueData.paid == true) {
            this.btnAccusation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnAccusation.setChecked(true);
                    btnDislike.setChecked(false);
                    btnLike.setChecked(false);
                }
            });
            viewGroup.findViewById(R.id.view_accusation).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnAccusation.setChecked(true);
                    btnDislike.setChecked(false);
                    btnLike.setChecked(false);
                }
            });

            ((View)viewGroup.findViewById(R.id.view_accusation).getParent()).setVisibility(View.VISIBLE);
        } else {
            ((View)viewGroup.findViewById(R.id.view_accusation).getParent()).setVisibility(View.GONE);
        }

        TextView tvPrice = viewGroup.findViewById(R.id.tv_price);
        // The price appears as a deduction: the formatted accusation price with a minus sign,
        // wrapped in parentheses.
        tvPrice.setText("("+ "-" + StringUtil.moneyFormat(AppData.get().getAccusationPrice())+")");

        viewGroup.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coin check uses strict less-than, so a balance exactly equal to the price is
                // enough. With price 100, a balance of 100 goes to the confirmation alert and 99
                // goes to the charge prompt.
                if (btnAccusation.isChecked() == true) {
                    if (AppData.get().getUserData().meta.coin < AppData.get().getAccusationPrice()) {
                        // The labels are passed as Cancel then ok, and only btnIndex 1 acts,
                        // opening PaymentFragment; any other index just dismisses.
                        showAlert(getString(R.string.smart_points), getString(R.string.point_charge), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                            @Override
                            public boolean onClick(int btnIndex) {
                                if (btnIndex == 1) {
                                    activity.addFragment(PaymentFragment.newInstance(), "payment_fragment", false, null);
                                }
                                return true;
                            }
                        });
                    } else {
                        // Same two-button alert, but accepting here calls vote(), which performs
                        // the paid accusation.
                        showAlert(getString(R.string.smart_points), getString(R.string.issue_paid_accusation), getString(R.string.Cancel), getString(R.string.ok), new CommonAlert.AlertListener() {
                            @Override
                            public boolean onClick(int btnIndex) {
                                if (btnIndex == 1) {
                                    vote();
                                }
                                return true;
                            }
                        });
                    }
                } else {
                    vote();
                }

            }
        });
        viewGroup.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
    }

    /**
     * The vote type is read from the check state. Dislike wins over accusation, and with nothing
     * checked the value falls back to "like".
     */
    private void vote() {
        IssueViewModel viewModel = ViewModelProviders.of(activity).get(IssueViewModel.class);
        if (viewModel == null) return;

        IssueData issueData = viewModel.issueLiveData.getValue();

        String voteType = "like";
        if (btnDislike.isChecked() == true) voteType = "dislike";
        else if (btnAccusation.isChecked() == true) voteType = "accusation";

        // The choice is written to the shared issue object before the server call, so it stays set
        // even if the call fails.
        issueData.vote = voteType;

        Map<String, Object> input = new HashMap<>();
        input.put("verNo", Define.DATA_VER);
        input.put("userID", AppData.get().getUserID());
        input.put("issueID", issueData.uid);
        input.put("isPaid", issueData.paid);
        // The server expects the counter field name, so the type gets "Count" appended, e.g.
        // "dislike" becomes "dislikeCount".
        input.put("voteType", voteType+"Count");

        DebugLog.d("voteIssue : " + input);

        // The progress dialog shown here is dismissed in both callbacks below.
        showProgressDialog();
        FunctionManager.callPriceFunctionTask(getContext(), "voteIssue", input, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(@Nullable Object result) {
                // The response is expected to be a map with voteType and totalCount. The matching
                // counter is replaced by the server's total rather than incremented locally.
                HttpsCallableResult httpsResult = (HttpsCallableResult) result;

                if (httpsResult.getData() instanceof Map) {
                    Map res = (Map) httpsResult.getData();

                    if (res.containsKey("voteType") && res.containsKey("totalCount")) {
                        String resVoteType = (String) res.get("voteType");
                        int totalCount = (Integer) res.get("totalCount");

                        // An unrecognised voteType updates no counter, but the issue is still
                        // marked voted below.
                        if (resVoteType.equals("like")) issueData.meta.likeCount = totalCount;
                        else if (resVoteType.equals("dislike")) issueData.meta.dislikeCount = totalCount;
                        else if (resVoteType.equals("accusation")) issueData.meta.accusationCount = totalCount;

                        DebugLog.d("voteIssue : voteType = " + resVoteType + ", totalCount = " + totalCount);

                        issueData.voted = true;
                    }
                }

                // The popup closes after any successful response, even one lacking the expected
                // keys.
                dismissProgressDialog();
                close(false);
            }

            @Override
            public void onError(@Nullable String errorMsg) {
                // On error the popup stays open with the current selection, so the user can press
                // OK again.
                dismissProgressDialog();
                showToast(errorMsg);
            }
        });
    }

    private void payment() {
        Map<String, Object> input = new HashMap<>();
        input.put("verNo", Define.DATA_VER);
        input.put("userID", AppData.get().getUserID());

        DebugLog.d("buyPaidIssueRoom : " + input);
        AppData.get().getFunctions()
                .getHttpsCallable("buyPaidIssueRoom")
                .call(input)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        String result = "";
                        if (task.getResult().getData() instanceof Map) {
                            Map res = (Map) task.getResult().getData();
                            result = (String) res.get("status");

                            DebugLog.d("buyPaidIssueRoom : " + result);
                        }
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            DebugLog.d("buyPaidIssueRoom error : " + task.getException().getMessage());
                            return;
                        } else if (task.getResult().equals("ok") == false) {
                            DebugLog.d("buyPaidIssueRoom error : " + task.getResult());
                            return;
                        }
                        DebugLog.d("buyPaidIssueRoom success : " + task.getResult());
                        close(false);
                    }
                });
    }

}
