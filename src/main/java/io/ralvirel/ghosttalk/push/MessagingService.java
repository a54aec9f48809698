/*
 * Receives Firebase messages and token refreshes. onNewToken forwards each new token to
 * TokenChangeConnector. onMessageReceived pulls the title, body, thread id and user id from the
 * data payload, and lets the notification payload's title and body override them. It then starts
 * MainActivity directly: with action "chat" and the thread id when one is present, otherwise with
 * action "topic" and only the title and body.
 */
package io.ralvirel.ghosttalk.push;

import android.app.ActivityManager;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

import java.util.List;
import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    // Override onNewToken to get new token when it changes
    @Override
    public void onNewToken(String s) {
        DebugLog.d("Refreshed token");
        TokenChangeConnector.get().updated(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        DebugLog.d("Received push " + remoteMessage.getData());

        String entityID = remoteMessage.getData().get("ghosttalk_thread_entity_id");
        String userID = remoteMessage.getData().get(Define.USER_ENTITY_ID);

        String title = "";
        String body = "";

        // The data values are read again here, replacing the earlier reads along with the
        // empty-string defaults.
        Map<String, String> data = remoteMessage.getData();
        if(data != null) {
            title = remoteMessage.getData().get("title");
            body = remoteMessage.getData().get("body");
            entityID = remoteMessage.getData().get("ghosttalk_thread_entity_id");
            userID = remoteMessage.getData().get(Define.USER_ENTITY_ID);
        }

        // When a notification payload exists, its title and body win over the data payload's
        // "title" and "body".
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        DebugLog.d("Received push : " + title + ", " + body + ", " + entityID + ", " + userID);

        if(!StringUtil.isEmpty(entityID)) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK is required because the activity is started from a service rather than from
            // an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // MainActivity receives "chat" or "topic" as the action, depending on whether a thread
            // id came with the message.
            intent.setAction("chat");
            intent.putExtra("ghosttalk_thread_entity_id", entityID);
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("topic");
            intent.putExtra("title", title);
            intent.putExtra("body", body);
            startActivity(intent);
        }
    }

    private boolean applicationInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = manager.getRunningAppProcesses();
        boolean isActivityFound = false;

        // Only the first entry of the running-process list is compared with this package name.
        if (services.get(0).processName.equalsIgnoreCase(getPackageName())) {
            isActivityFound = true;
        }
        return isActivityFound;
    }
}
