package io.ralvirel.ghosttalk.database;

import java.util.List;

/**
 * Loads a list of items one after another on the calling thread: each item is handed to
 * loadData, and the next one starts when its LoadingCompleteListener is called (at once or
 * later). When every item is done, or the list is empty, completeLoad is called once.
 */
public class LoadingTask<T> {

    public interface LoadingCompleteListener<T> {
        void completeLoad(T target);
    }

    public interface LoadingTaskListener<T> {
        void loadData(T target, LoadingCompleteListener<T> listener);
        void completeLoad();
    }

    private final List<T> list;
    private final LoadingTaskListener<T> listener;
    /**
     * Advanced before loadData, so a listener that completes at once moves on to the next item.
     */
    private int index = 0;

    public LoadingTask(List<T> list, LoadingTaskListener<T> listener) {
        this.list = list;
        this.listener = listener;
    }

    /**
     * Runs the list once. A second call continues from the current index rather than starting
     * over.
     */
    public void excute() {
        loadNext();
    }

    private void loadNext() {
        if (index >= list.size()) {
            // An empty list reaches here at once, so completeLoad still runs exactly once.
            listener.completeLoad();
            return;
        }

        T target = list.get(index++);
        listener.loadData(target, new LoadingCompleteListener<T>() {
            @Override
            public void completeLoad(T target) {
                // Call the listener exactly once per item; each call starts the next item. Items
                // that complete at once nest one call deeper each.
                loadNext();
            }
        });
    }
}
