/*
 * Holds one user's id, friend nickname and status, plus a nested Meta profile with name, phone,
 * status message, picture, push token and coin. Firebase maps only last_online from the outer
 * object, because every other field and getter carries @Exclude, while Meta's public fields all
 * map. The profile arrives separately through load(), which installs it and sets isLoaded. The
 * profile getters read through meta and return "" when it is null.
 */
package io.ralvirel.ghosttalk.data;

import android.text.TextUtils;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Keys in a snapshot with no matching property are skipped when it is mapped onto this class.
 */
@IgnoreExtraProperties
public class UserData {

    @Exclude public String uid;
    @Exclude public boolean isMe;
    @Exclude public String nick;
    public String last_online;
    @Exclude public String status;

    @Exclude public Meta meta;
    @Exclude boolean isLoaded;
    @Exclude public boolean isFriends;

    /**
     * Firebase's getValue(Class) needs a public no-argument constructor; this one gives an empty
     * uid and phone, with isMe false.
     */
    public UserData() {
        this("");
    }

    public UserData(String uid) {
        this(uid, "", false);
    }

    /**
     * set() does not copy status, so the copy's status stays null and getStatus() reports
     * "friend".
     */
    public UserData(UserData data) {
        set(data);
    }

    public UserData(String uid, String phoneNumber, boolean isMe) {
        this.uid = uid;
        this.isMe = isMe;

        this.last_online = "";
        this.nick = "";
        this.status = "";

        // The constructors that reach here leave meta non-null; load() can later install any
        // value, including null.
        this.meta = new Meta();
        this.meta.phone = phoneNumber;

        this.isLoaded = false;
        this.isFriends = false;
    }

    public void set(UserData data) {
        this.uid = data.uid;
        this.isMe = data.isMe;
        this.last_online = data.last_online;
        this.isFriends = data.isFriends;
        this.nick = data.nick;
        // data.meta must be non-null, since Meta(Meta) reads its fields; the new Meta keeps
        // changes to this copy's profile out of the source.
        this.meta = new Meta(data.meta);
        this.isLoaded = data.isLoaded;
    }

    /**
     * Keeps the given Meta instance itself rather than a copy.
     */
    @Exclude public void load(Meta meta) {
        this.meta = meta;
        isLoaded = true;
    }

    @Exclude public String getID() {
        return uid;
    }

    @Exclude public String getName() { return meta != null ? meta.name : ""; }

    @Exclude public String getPictureURL() {
        return meta != null ? meta.pictureURL : "";
    }

    @Exclude public String getStatusMessage() {
        return meta != null ? meta.statusMessage : "";
    }

    @Exclude public String getPhoneNumber() {
        return meta != null ? meta.phone : "";
    }

    /**
     * Friends show their nickname and everyone else shows the profile name, e.g. isFriends with
     * nick "Bo" gives "Bo" even when meta.name is set.
     */
    @Exclude public String getDisplayName() {
        return isFriends ? nick : getName();
    }

    @Exclude public boolean isMe() { return isMe; }
    @Exclude public boolean isLoaded() { return isLoaded; }

    /**
     * Both null and "" read as "friend".
     */
    @Exclude public String getStatus() {
        return TextUtils.isEmpty(status) ? "friend" : status;
    }

    /**
     * Only null ends the friendship; an empty string still counts as a friend with an empty
     * nickname.
     */
    public void setFriends(String nick) {
        if (nick == null) {
            isFriends = false;
            this.nick = "";
        } else {
            isFriends = true;
            this.nick = nick;
        }
    }

    /**
     * Returns an empty map.
     */
    @Exclude public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        return result;
    }

    /**
     * Holds only the nickname, the one value written for a friend entry.
     */
    @Exclude public Map<String, Object> toFriendMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("nick", nick);
        return result;
    }

    public static class Meta {
        public String name;
        public String phone;
        public String statusMessage;
        public String pictureURL;
        public String pushToken;
        public long coin;

        public Meta() {
            this.name = "";
            this.phone = "";
            this.statusMessage = "";
            this.pictureURL = "";
            this.pushToken = "";
            this.coin = 0;
        }

        public Meta(Meta meta) {
            this.name = meta.name;
            this.phone = meta.phone;
            this.statusMessage = meta.statusMessage;
            this.pictureURL = meta.pictureURL;
            this.pushToken = meta.pushToken;
            this.coin = meta.coin;
        }

        /**
         * Keys match the field names so the map lines up with the mapped form; coin is boxed to
         * Long.
         */
        @Exclude public Map<String, Object> toMap() {
            HashMap<String, Object> result = new HashMap<>();
            result.put("name", name);
            result.put("phone", phone);
            result.put("statusMessage", statusMessage);
            result.put("pictureURL", pictureURL);
            result.put("pushToken", pushToken);
            result.put("coin", coin);
            return result;
        }
    }

}
