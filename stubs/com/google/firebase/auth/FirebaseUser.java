// Stand-in for Firebase Authentication: the signed-in user (phone sign-in only).
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String phoneNumber;

    FirebaseUser(String uid, String phoneNumber) {
        this.uid = uid;
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    /** E.164, as verified. */
    public String getPhoneNumber() {
        return phoneNumber;
    }
}
