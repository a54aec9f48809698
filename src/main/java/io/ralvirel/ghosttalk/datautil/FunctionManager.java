/*
 * Calls Firebase callable functions by name and reports the outcome to a FunctionTaskListener.
 * callFunctionTask passes the raw result data to onComplete. callPriceFunctionTask first reads
 * "totalCoin" and "addedPoint" from a map result: it stores the coin total on the cached user data
 * and shows a toast for a nonzero point change. It then passes the whole HttpsCallableResult. In
 * both methods a failure sends only the exception message to onError.
 */
package io.ralvirel.ghosttalk.datautil;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.functions.HttpsCallableResult;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.common.util.StringUtil;

import java.util.Map;

public class FunctionManager
{
    /**
     * The listener may be null; on success it gets result.getData(), not the result wrapper.
     */
    public static void callFunctionTask(final String url, final Object data, final FunctionTaskListener listener) {
        DebugLog.d("setDatabaseTask : " + url + ", " + data);

        AppData.get().getFunctions().getHttpsCallable(url).call(data).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult result) {
                DebugLog.d("setDatabaseTask success : " + url + " = " + result.getData());
                if (listener != null)
                    listener.onComplete(result.getData());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog.d("setDatabaseTask error : " + url + " = " + e.getMessage());
                if (listener != null)
                    listener.onError(e.getMessage());
            }
        });
    }

    /**
     * The result map is read only when AppData holds user data; otherwise, or when the data is not
     * a map, the call is just logged.
     */
    public static void callPriceFunctionTask(final Context context, final String url, final Object data, final FunctionTaskListener listener) {
        DebugLog.d("callPriceFunctionTask : " + url + ", " + data);

        AppData.get().getFunctions().getHttpsCallable(url).call(data).addOnSuccessListener(new OnSuccessListener<HttpsCallableResult>() {
            @Override
            public void onSuccess(HttpsCallableResult result) {
                if (result.getData() instanceof Map) {
                    Map<String, Object> res = (Map<String, Object>) result.getData();
                    if (AppData.get().getUserData() != null) {
                        long coin = 0;
                        // Both Integer and Long are accepted because a JSON number can decode to
                        // either, depending on its size.
                        if (res.containsKey("totalCoin"))
                        {
                            if (res.get("totalCoin") instanceof Integer)
                            {
                                coin = (Integer)res.get("totalCoin");
                            } else if (res.get("totalCoin") instanceof Long)
                            {
                                coin = (Long)res.get("totalCoin");
                            } else {
                                // A totalCoin of any other type, such as a Double, keeps the
                                // current coin count; the field is written only when the key is
                                // present.
                                coin = AppData.get().getUserData().meta.coin;
                            }

                            AppData.get().getUserData().meta.coin = coin;
                        }

                        long point = 0;
                        if (res.containsKey("addedPoint"))
                        {
                            if (res.get("addedPoint") instanceof Integer)
                            {
                                point = (Integer)res.get("addedPoint");
                            } else if (res.get("addedPoint") instanceof Long)
                            {
                                point = (Long)res.get("addedPoint");
                            }

                            // Example: addedPoint 1200 shows "+" followed by moneyFormat(1200) and
                            // " points"; a negative value gets no "+", and zero or a missing
                            // context shows nothing.
                            if (context != null && point != 0)
                            {
                                String p = (point > 0 ? "+" : "") + StringUtil.moneyFormat(point) + " points";
                                Toast.makeText(context.getApplicationContext(), p, Toast.LENGTH_SHORT).show();
                            }
                        }

                        DebugLog.d("callPriceFunctionTask success : " + url + " = " + point + ", " + coin);
                    } else {
                        DebugLog.d("callPriceFunctionTask success : " + url);
                    }
                } else {
                    DebugLog.d("callPriceFunctionTask success : " + url + " = " + result.getData());
                }

                // The listener receives the HttpsCallableResult itself, unlike callFunctionTask,
                // so callers must call getData() themselves.
                if (listener != null)
                    listener.onComplete(result);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                DebugLog.d("callPriceFunctionTask error : " + url + " = " + e.getMessage());
                if (listener != null)
                    listener.onError(e.getMessage());
            }
        });
    }

    /**
     * No-op defaults so callers override only what they need; neither method here calls
     * onProgress.
     */
    public static class FunctionTaskListener
    {
        public void onError(@Nullable String message) {
        }

        public void onComplete(@Nullable Object obj) {
        }

        public boolean onProgress(@Nullable Uri obj) {
            return true;
        }
    }
}
