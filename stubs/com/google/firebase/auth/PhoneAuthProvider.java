// Stand-in for Firebase Authentication, phone sign-in. No SMS leaves the process:
// verifyPhoneNumber makes a random 6-digit code, keeps it under a new verification id and reports
// onCodeSent; the code can then be read, as the phone's SMS inbox would show it, with
// PhoneAuthProvider.lastSentCode(phoneNumber) (tests and the launch use this).
// FirebaseAuth.signInWithCredential accepts the id with that code once.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom random = new SecureRandom();
    /** verification id -> {phone number, code} */
    private static final Map<String, String[]> pending = new HashMap<>();
    /** phone number -> last code sent to it */
    private static final Map<String, String> inbox = new HashMap<>();

    private PhoneAuthProvider() {
    }

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** The code last "sent" to phoneNumber (E.164), or null if none was. */
    public static synchronized String lastSentCode(String phoneNumber) {
        return inbox.get(phoneNumber);
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        Handler main = new Handler(Looper.getMainLooper());
        if (phoneNumber == null || !phoneNumber.matches("\\+[1-9][0-9]{6,14}")) {
            main.post(() -> callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException(
                    "ERROR_INVALID_PHONE_NUMBER", "Not a phone number in E.164 format: " + phoneNumber)));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        synchronized (PhoneAuthProvider.class) {
            String code = String.format("%06d", random.nextInt(1000000));
            pending.put(verificationId, new String[]{phoneNumber, code});
            inbox.put(phoneNumber, code);
        }
        main.post(() -> callbacks.onCodeSent(verificationId, new ForceResendingToken()));
        // This stub never calls onVerificationCompleted, unlike Firebase, which can verify
        // instantly or read the SMS itself.
        main.postDelayed(() -> callbacks.onCodeAutoRetrievalTimeOut(verificationId), unit.toMillis(timeout));
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        // The resend token and activity are ignored; each call makes a new id and code.
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks);
    }

    /** The phone number the credential verifies; the code is used up. */
    static synchronized String verify(PhoneAuthCredential credential) throws FirebaseAuthInvalidCredentialsException {
        String[] entry = pending.get(credential.verificationId);
        if (entry == null)
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID", "Unknown or used verification id.");
        if (!entry[1].equals(credential.getSmsCode()))
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE", "The verification code is wrong.");
        pending.remove(credential.verificationId);
        return entry[0];
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public void onCodeAutoRetrievalTimeOut(String verificationId) {
        }
    }

    public static class ForceResendingToken {
        ForceResendingToken() {
        }
    }
}
