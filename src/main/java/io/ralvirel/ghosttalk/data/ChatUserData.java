/*
 * Links a user id and a chat status to an optional loaded UserData and forwards profile reads to
 * it, giving empty strings or false until one is set. uid and userData carry the Firebase Exclude
 * annotation, so status is the only field written, and toMap likewise holds just status.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

public class ChatUserData {

    @Exclude
    public String uid = "";
    public String status = "";

    @Exclude
    public UserData userData = null;

    public ChatUserData() {
    }

    public ChatUserData(String uid, String status) {
        this.uid = uid;
        this.status = status;
    }

    public ChatUserData(UserData userData, String status) {
        // Needs a non-null userData, since its uid is read directly.
        this.uid = userData.uid;
        this.status = status;
        this.userData = userData;
    }

    /**
     * Replaces the linked user and takes its uid, leaving status as it was.
     */
    public void set(UserData userData) {
        this.uid = userData.uid;
        this.userData = userData;
    }

    @Exclude
    public boolean isLoaded() {
        // Not loaded until a user is linked; after that the user's own flag decides.
        if(userData == null) {
            return false;
        }
        return userData.isLoaded();
    }

    @Exclude
    public String getID() {
        return uid;
    }

    @Exclude
    public String getName() {
        if(userData != null) {
            return userData.getName();
        }
        return "";
    }

    @Exclude
    public String getPictureURL() {
        if(userData != null) {
            return userData.getPictureURL();
        }
        return "";
    }

    @Exclude
    public String getStatusMessage() {
        if(userData != null) {
            return userData.getStatusMessage();
        }
        return "";
    }

    @Exclude
    public String getPhoneNumber() {
        if(userData != null) {
            return userData.getPhoneNumber();
        }
        return "";
    }

    @Exclude
    public String getDisplayName() {
        if(userData != null) {
            return userData.getDisplayName();
        }
        return "";
    }

    @Exclude
    public boolean isMe() {
        if(userData != null) {
            return userData.isMe();
        }
        return false;
    }

    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        return result;
    }

}
