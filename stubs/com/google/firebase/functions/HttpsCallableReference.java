// Stand-in for Firebase Cloud Functions (client side): one callable. The call is posted to the main thread, where the
// server function in Backend runs against the in-memory database; its task completes there, so listeners run later.
package com.google.firebase.functions;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    public Task<HttpsCallableResult> call(final Object data) {
        final TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        // copied now, as the wire would, so later changes by the caller don't reach the server
        final Object request = Backend.plain(data);
        // There is no network, timeout or retry here, while the real call can also fail with
        // DEADLINE_EXCEEDED or UNAVAILABLE.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    source.setResult(new HttpsCallableResult(Backend.plain(Backend.call(name, request))));
                } catch (FirebaseFunctionsException e) {
                    source.setException(e);
                } catch (RuntimeException e) {
                    FirebaseFunctionsException failure = new FirebaseFunctionsException("INTERNAL", FirebaseFunctionsException.Code.INTERNAL, null);
                    failure.initCause(e);
                    source.setException(failure);
                }
            }
        });
        return source.getTask();
    }
}
