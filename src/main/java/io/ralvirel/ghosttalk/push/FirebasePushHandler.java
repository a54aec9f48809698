/*
 * Sends push notifications by two routes. pushToUsers collects the ids of a thread's other members
 * and calls the "sendPush" Firebase callable function with the sender, thread, message, lifetime
 * and data version. pushToChannels posts one FCM HTTP request per device token, each on its own
 * background task. Both routes are fire-and-forget: the caller gets nothing back, and results and
 * errors are only logged or printed. The handler keeps no state apart from its lazily created
 * shared instance.
 */
package io.ralvirel.ghosttalk.push;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.CommonAsyncTask;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.data.ChatUserData;
import io.ralvirel.ghosttalk.data.MessageData;
import io.ralvirel.ghosttalk.data.ThreadData;
import io.ralvirel.ghosttalk.data.UserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class FirebasePushHandler {
    private static FirebasePushHandler instance;
    /**
     * Creates the instance on first call and returns the same object afterwards.
     */
    public static FirebasePushHandler get() {
        if(instance==null) {
            instance = new  FirebasePushHandler();
        }
        return instance;
    }

    public void pushToUsers(final Context context, ThreadData data, UserData me, MessageData msData) {
        List<String> users = new ArrayList<>();

        // Skips the current user and any member without an id. For example, members {me, A, B with
        // an empty id} give recipients [A].
        for(ChatUserData item : data.users.values()) {
            if(item.isMe()) continue;
            String entityID = item.userData.getID();
            if(StringUtil.isEmpty(entityID)) continue;
            users.add(entityID);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("userID", me.getID());
        params.put("lifeTime", msData.meta.lifeTime);
        params.put("recipients", users);
        params.put("threadID", data.uid);
        params.put("messageID", msData.uid);
        params.put("verNo", Define.DATA_VER);


        DebugLog.d("pushToUsers : " + params);
        // The call is asynchronous, so this method returns before the function runs.
        AppData.get().getFunctions()
                .getHttpsCallable("sendPush")
                .call(params)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // If the call failed, getResult throws inside the continuation; that only
                        // fails the continued task, which nothing observes.
                        String result = (String) task.getResult().getData();
                        DebugLog.d("sendPush : " + result);
                        return result;
                    }
                });
    }

    public void pushToChannels(List<String> channels, final Map<String, String> notification, final Map<String, String> params) {
        // Each token gets an independent task, so the requests may complete in any order.
        for(String token : channels) {
            pushToChannel(token, notification, params);
        }
    }

    private void pushToChannel(final String token, final Map<String, String> notification, final Map<String, String> params) {

        CommonAsyncTask.excuteTask(new CommonAsyncTask.TaskListener() {
            @Override
            public Object doInBackground(Object... args) {
                String url = "https://fcm.googleapis.com/fcm/send";
                MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

                // The body holds the target token, collapse key, Android channel id, the
                // notification map and the data map.
                HashMap<String, Object> m = new HashMap<>();
                m.put("to", token);
                // Messages sharing a collapse key can be merged while undelivered, so a device
                // that was offline may receive only the latest.
                m.put("collapse_key", "kr.co.betools.ghostalk.Message");
                m.put("channel_id", "kr.co.betools.ghostalk.Message");
                m.put("notification", notification);
                m.put("data", params);

                // JSONObject converts the nested notification and data maps into JSON objects.
                JSONObject messageObject = new JSONObject(m);

                String json = messageObject.toString();

                OkHttpClient client = new OkHttpClient();
                RequestBody body = RequestBody.create(MEDIA_TYPE, json);
                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "key=YOUR_FCM_SERVER_KEY")
                        .post(body)
                        .build();

                try {
                    // The response is closed once read, and any failure is only printed, giving a
                    // null result.
                    Response response = client.newCall(request).execute();

                    DebugLog.d("Push response: " + response.toString());
                    response.close();

                    // Returns the response's summary string, not its body; the body is never read.
                    return response.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onPostExecute(Object... result) {
            }
        });

    }

}
