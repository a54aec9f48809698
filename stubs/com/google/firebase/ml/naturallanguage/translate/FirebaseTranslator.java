// Stand-in for Firebase ML on-device translation. No translation model can be had here, so it does
// not translate: translate(text) gives the text marked with the target language, e.g. "[EN] text",
// and downloadModelIfNeeded succeeds at once. Results come later on the main thread.
package com.google.firebase.ml.naturallanguage.translate;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.common.modeldownload.FirebaseModelDownloadConditions;

import java.util.Locale;

public class FirebaseTranslator {
    private final FirebaseTranslatorOptions options;

    public FirebaseTranslator(FirebaseTranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(FirebaseModelDownloadConditions conditions) {
        // The conditions are ignored; the real call downloads only when they hold.
        return later(null);
    }

    public Task<String> translate(String text) {
        String tag = FirebaseTranslateLanguage.languageCodeForLanguage(options.getTargetLanguage());
        return later("[" + String.valueOf(tag).toUpperCase(Locale.ROOT) + "] " + text);
    }

    private static <T> Task<T> later(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}
