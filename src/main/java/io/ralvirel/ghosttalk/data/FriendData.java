/*
 * Friend entry extending UserData with a nickname that, when non-empty, overrides the display
 * name; toMap writes only nick.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import io.ralvirel.ghosttalk.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class FriendData extends UserData {

    public String nick = "";
    @Exclude
    public Long time = 0L;

    public FriendData() {}

    public FriendData(String uid) {
        super(uid);
    }

    public FriendData(String uid, String nick) {
        super(uid);
        this.nick = nick;
    }

    /**
     * Reads a nick only when the source is a FriendData, and always resets time to zero.
     */
    public FriendData(UserData data) {
        super(data);
        if(data instanceof FriendData) {
            this.nick = data.nick;
        }
        this.time = 0L;
    }

    @Override
    @Exclude
    public String getDisplayName() {
        // Falls back to the user's own display name when nick is empty.
        if(!StringUtil.isEmpty(nick)) {
            return nick;
        }
        return super.getDisplayName();
    }

    @Override
    @Exclude
    public Map<String, Object> toMap() {
        Map<String, Object> result = new HashMap<>();
        result.put("nick", nick);
        return result;
    }

}
