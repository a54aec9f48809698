/*
 * Loads the default theme list from the common data area and exposes it both as this LiveData's
 * list and through isLoaded. The read produces one ThemeData per child, then LoadingTask resolves
 * each one against the ThemeDatabase cache, registering themes it has not seen. When the task
 * finishes, or the read is empty or fails, completeLoad publishes listData and sets isLoaded to
 * true.
 */
package io.ralvirel.ghosttalk.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.common.util.DebugLog;
import io.ralvirel.ghosttalk.data.ThemeData;

import java.util.ArrayList;
import java.util.List;

public class ThemeListDatabase extends MutableLiveData<List<ThemeData>> {
    /**
     * Filled by the per-theme loader and published as this LiveData's value; it is not cleared
     * here, so each call to load appends to it.
     */
    public List<ThemeData> listData = new ArrayList<>();
    /**
     * Starts false in the constructor and is set true at the end of each load, including empty and
     * failed reads.
     */
    public MutableLiveData<Boolean> isLoaded = new MutableLiveData<>();

    public ThemeListDatabase() {
        isLoaded.setValue(false);
    }

    /**
     * Callers observe the returned flag to know when the list value is ready.
     */
    public MutableLiveData<Boolean> initLoad() {
        load();
        return isLoaded;
    }

    public void load() {
        DatabaseReference ref = AppData.get().getDatabaseReference(Define.DATA_COMMON, "themes/default", true);
        load(ref);
    }

    private void load(Query query) {
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() == null) {
                    completeLoad();
                    return;
                }

                List<ThemeData> list = new ArrayList<>();
                for (DataSnapshot themeSnapshot: dataSnapshot.getChildren()) {
                    ThemeData themeData = themeSnapshot.getValue(ThemeData.class);
                    if (themeData != null) {
                        // The child key becomes the theme name, which is also the lookup key into
                        // ThemeDatabase below.
                        themeData.name = themeSnapshot.getKey();
                        // Inserting at the front reverses the child order: children a, b, c end up
                        // as c, b, a.
                        list.add(0, themeData);
                    }
                }

                loadData(list);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                completeLoad();
            }
        });
    }

    private void loadData(List<ThemeData> list) {
        new LoadingTask<>(list, new LoadingTask.LoadingTaskListener<ThemeData>() {
            @Override
            public void loadData(ThemeData data, LoadingTask.LoadingCompleteListener<ThemeData> listener) {
                // A theme already cached under this name is stored in listData in place of the
                // freshly read one.
                ThemeData themeData = ThemeDatabase.get().getData(data.name);

                DebugLog.d("ThemeListDatabase::loadData : " + data.name + ", " + data.url);

                if (themeData != null) {
                    listData.add(themeData);
                    listener.completeLoad(data);
                }
                else {
                    MutableLiveData<ThemeData> mld = ThemeDatabase.get().loadData(data);
                    // ThemeDatabase.loadData returns a LiveData that already holds the value, so
                    // this observer runs as soon as it is added, removes itself and reports the
                    // theme done.
                    mld.observeForever(new Observer<ThemeData>() {
                        @Override
                        public void onChanged(@Nullable ThemeData themeData) {
                            mld.removeObserver(this);
                            listData.add(data);
                            listener.completeLoad(data);
                        }
                    });
                }
            }

            @Override
            public void completeLoad() {
                // Called by LoadingTask when it finishes; it hands over to the outer completeLoad.
                ThemeListDatabase.this.completeLoad();
            }
        }).excute();
    }

    private void completeLoad() {
        setValue(listData);
        isLoaded.setValue(true);
    }
}
