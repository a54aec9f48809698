/*
 * Reads the current Firebase push token and declares a callback interface for token changes.
 */
package io.ralvirel.ghosttalk.push;

import com.google.firebase.iid.FirebaseInstanceId;

public class InstanceIdService {
    public interface TokenChangeListener {
        public void updated(String token);
    }

    public String token() {
        return FirebaseInstanceId.getInstance().getToken();
    }

}
