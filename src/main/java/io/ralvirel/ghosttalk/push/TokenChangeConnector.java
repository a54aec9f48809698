package io.ralvirel.ghosttalk.push;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.UserData;

/**
 * Takes each new push token to the signed-in user's record, so pushes reach this device.
 */
public class TokenChangeConnector {
    private static TokenChangeConnector instance;

    public static TokenChangeConnector get() {
        // Lazy instance without locking.
        if (instance == null) {
            instance = new TokenChangeConnector();
        }
        return instance;
    }

    public void updated(String token) {
        UserData userData = AppData.get().getUserData();
        if (userData == null) {
            // not signed in yet: sign-in asks for the token again (LoginFragment.updatePushToken)
            return;
        }
        DebugLog.d("TokenChangeConnector updated : " + userData.uid);
        // The cached user data is updated too, so it matches the database.
        userData.meta.pushToken = token;
        AppData.get().getDatabaseReference("/users/" + userData.uid + "/meta/pushToken", true).setValue(token);
    }
}
