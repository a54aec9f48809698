// Stand-in for Firebase Authentication: holds the signed-in user of this process (in memory).
// Phone sign-in checks the code kept by PhoneAuthProvider; the uid is derived from the phone
// number, so the same number always gets the same uid.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                String phone = PhoneAuthProvider.verify(credential);
                FirebaseUser user = new FirebaseUser(uidFor(phone), phone);
                synchronized (this) {
                    currentUser = user;
                }
                source.setResult(new AuthResult(user));
            } catch (FirebaseAuthInvalidCredentialsException e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** 28 characters: "u" and 27 hex digits of the phone number's SHA-256. */
    static String uidFor(String phone) {
        try {
            StringBuilder sb = new StringBuilder("u");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(phone.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
