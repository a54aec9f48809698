/*
 * Collects a phone number, formats it with the CountryInfo that the country spinner holds as its
 * tag, and starts Firebase phone verification with a 60-second timeout. A progress dialog goes up
 * before the request. The three verification callbacks each pick the next step and dismiss that
 * dialog. When a code is sent, the PhoneAuthFragment is pushed with the number and verification
 * id. When the number is verified without a code, the user is signed in directly. When
 * verification fails, the exception text is shown.
 */
package io.ralvirel.ghosttalk.ui.intro;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import io.ralvirel.ghosttalk.R;
import io.ralvirel.ghosttalk.common.util.CommonUtil;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.widget.CommonButton;
import io.ralvirel.ghosttalk.phonenumber.CountryInfo;
import io.ralvirel.ghosttalk.phonenumber.CountryListSpinner;
import io.ralvirel.ghosttalk.phonenumber.PhoneNumberUtils;
import io.ralvirel.ghosttalk.ui.common.CommonFragment;
import java.util.concurrent.TimeUnit;

/**
 * Asks for the phone number, has a verification code sent to it and opens the code entry.
 * Closes itself once the phone is signed in, so the intro checks the sign-in again.
 */
public class PhoneCertFragment extends CommonFragment {
	/**
	 * Holds no selection state of its own here; the Next handler reads the chosen country from its
	 * tag and casts it to CountryInfo.
	 */
	private CountryListSpinner spinnerCountry;
	private EditText editPhone;
	private CommonButton btnNext;

	public static PhoneCertFragment newInstance() {
		return new PhoneCertFragment();
	}

	@Override public View createView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return layoutInflater.inflate(R.layout.intro_phone_cert_fragment, container, false);
	}

	@Override protected void initView(ViewGroup rootView) {
		spinnerCountry = (CountryListSpinner) rootView.findViewById(R.id.spinner_country);
		editPhone = (EditText) rootView.findViewById(R.id.edit_phone);
		btnNext = (CommonButton) rootView.findViewById(R.id.btn_next);

		// Re-evaluates Next on every edit by reading the EditText itself, so Next is enabled
		// exactly when the field holds at least one character.
		editPhone.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnNext.setEnabled(editPhone.getText().length() > 0);
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void afterTextChanged(Editable s) {
			}
		});
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				CommonUtil.hideKeyboard(getContext(), editPhone);

				String number = editPhone.getText().toString();
				// Only digits are counted, so separators and a leading plus don't help: "+82
				// 10-1234-5678" keeps 12 digits and passes, while "010-123" keeps 6 and is
				// rejected with a toast.
				if (number.replaceAll("[^0-9]", "").length() < 8) {
					showToast(getString(R.string.error_phone_number_short));
					return;
				}

				// The raw text, not the digit-only form, is handed to the formatter together with
				// the selected country.
				verifyPhoneNumber(PhoneNumberUtils.format(number, (CountryInfo) spinnerCountry.getTag()));
			}
		});
		// The watcher only fires on changes, so Next must start disabled for the initially empty
		// field.
		btnNext.setEnabled(false);

		CommonUtil.setOnClickOutside(activity, layoutContent);
	}

	private void verifyPhoneNumber(final String phoneNumber) {
		DebugLog.d("verifyPhoneNumber : " + phoneNumber);

		showProgressDialog(getString(R.string.phone_verifing));
		// The activity argument ties the callbacks to the activity's lifecycle.
		PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 60, TimeUnit.SECONDS, activity, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
			@Override public void onCodeSent(@NonNull String verificationId, @NonNull PhoneAuthProvider.ForceResendingToken token) {
				dismissProgressDialog();
				// The "phone_auth" tag is what ProfileSettingFragment later removes when the new
				// sign-in finishes.
				activity.addFragment(PhoneAuthFragment.newInstance(phoneNumber, verificationId), "phone_auth", false, null);
			}

			@Override public void onVerificationCompleted(@NonNull PhoneAuthCredential credential) {
				// verified without a code: sign in and let the intro go on
				FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
					@Override public void onComplete(@NonNull Task<AuthResult> task) {
						// The dialog stays up through the sign-in and is dismissed only when the
						// task completes, just before this screen closes.
						dismissProgressDialog();
						close(false);
					}
				});
			}

			@Override public void onVerificationFailed(@NonNull FirebaseException e) {
				dismissProgressDialog();
				// The error text comes straight from the Firebase exception, with no app string
				// around it.
				showToast(e.getMessage());
			}
		});
	}
}
