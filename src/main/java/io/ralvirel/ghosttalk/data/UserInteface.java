/*
 * Declares the read view of a user (id, names, phone, picture, status text, self flag) and a map
 * form for writes, all excluded from Firebase mapping.
 */
package io.ralvirel.ghosttalk.data;

import com.google.firebase.database.Exclude;

import java.util.Map;

public interface UserInteface {

    @Exclude public String getID();
    @Exclude public String getName();
    @Exclude public String getPhoneNumber();
    @Exclude public boolean isMe();
    @Exclude public String getDisplayName();
    @Exclude public String getPictureURL();
    @Exclude public String getStatusMessage();

    @Exclude public Map<String, Object> toMap();

}
