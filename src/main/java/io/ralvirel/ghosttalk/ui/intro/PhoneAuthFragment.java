/*
 * Checks the SMS code for a phone number, using the verification id passed in the fragment
 * arguments, and then reuses LoginFragment's sign-in flow. The next button stays disabled until
 * text is entered and rejects codes shorter than six characters. Otherwise it builds a credential
 * and signs in with Firebase: success runs checkSignIn and failure shows the error alert. After
 * login completes, a granted permission set opens profile editing rather than starting data
 * loading.
 */
package io.ralvirel.ghosttalk.ui.intro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;

import java.util.Timer;
import java.util.TimerTask;

public class PhoneAuthFragment extends LoginFragment {
	private EditText editNumber;
	private TextView tvTime;
	private CommonButton btnNext;

	private String verificationId;
	private String phoneNumber;

	private Timer timer;
	private TimerTask timerTask;
	private int remainTime = 60;

	public static PhoneAuthFragment newInstance(String phoneNumber, String verificationId) {
		Bundle args = new Bundle();
		args.putString("verificationId", verificationId);
		args.putString("phoneNumber", phoneNumber);

		PhoneAuthFragment fragment = new PhoneAuthFragment();
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The arguments are read here, before initView runs, so the phone number is ready to be
	 * formatted into the description text.
	 */
	@Override public View createView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		if (getArguments() != null) {
			phoneNumber = getArguments().getString("phoneNumber");
			verificationId = getArguments().getString("verificationId");
		}

		return layoutInflater.inflate(R.layout.intro_phone_auth_fragment, container, false);
	}

	@Override protected void initView(ViewGroup rootView) {
		editNumber = (EditText) rootView.findViewById(R.id.edit_number);
		// The watcher uses btnNext, which is assigned later in initView and then disabled.
		// Clearing the text disables the button again.
		editNumber.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnNext.setEnabled(editNumber.getText().length() > 0);
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});

		((TextView)rootView.findViewById(R.id.tv_phone)).setText(String.format(getString(R.string.phone_auth_desc_2), StringUtil.phoneFormat(phoneNumber)));
		tvTime = (TextView) rootView.findViewById(R.id.tv_time);
		tvTime.setText(String.format(getString(R.string.phone_auth_desc_3), remainTime));

		btnNext = (CommonButton) rootView.findViewById(R.id.btn_next);
		rootView.findViewById(R.id.btn_previous).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				close(false);
			}
		});
		rootView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				CommonUtil.hideKeyboard(getContext(), editNumber);

				String number = editNumber.getText().toString();

				// For example, a five-digit entry shows the short-number toast, and no progress
				// dialog or sign-in request follows.
				if (number.length() < 6) {
					showToast(getString(R.string.error_number_short));
					return;
				}

				showProgressDialog(getString(R.string.phone_verifing));
				PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, number);
				signIn(credential);
			}
		});
		btnNext.setEnabled(false);

		CommonUtil.setOnClickOutside(activity, layoutContent);
	}

	private void signIn(@NonNull PhoneAuthCredential credential) {
		FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
			@Override public void onComplete(@NonNull Task<AuthResult> task) {
				// On success the Firebase current user is set, and checkSignIn reads its phone
				// number and uid from there.
				if (task.isSuccessful()) {
					task.getResult().getUser();
					checkSignIn();
				} else {
					if (task.getException() instanceof FirebaseAuthInvalidCredentialsException)
						;// The verification code entered was invalid;

					// Every failure, including an invalid code, shows the exception message in the
					// error alert, which also dismisses the verifying dialog.
					onErrorLogin(task.getException().getMessage());
				}
			}
		});
	}

	/**
	 * super stores the user first; the verifying dialog is then dismissed before the permission
	 * flow starts.
	 */
	@Override protected void onComplateLogin(UserData userData) {
		super.onComplateLogin(userData);
		dismissProgressDialog();
		// check permission
		checkPermission();
	}

	/**
	 * Replaces the base behaviour: there is no picture or name check and no data loading here.
	 * Missing permissions still finish the activity, and granted ones always open profile editing.
	 */
	@Override protected void checkPermissionResult() {
		if (application.checkRequiredPermissions() != null) { // no permission
			activity.finish();
		} else {
			// open ProfileEdit
			activity.addFragment(ProfileSettingFragment.newInstance(), "profile_edit", false, new FragmentListener() {
				@Override public void onCloseFragment(CommonFragment fragment) {
				}
			});
		}
	}
}
