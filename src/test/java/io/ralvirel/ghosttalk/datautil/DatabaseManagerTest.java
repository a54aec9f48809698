/*
 * Checks DatabaseManager's batch helpers. setDatabaseTask takes a list of references and a list of
 * values paired by index. It writes each value in turn, empties both lists and reports "success".
 * getDatabaseTask reads a list of references, empties it and accepts a null listener. Both lists
 * are ArrayList copies, because Arrays.asList returns a fixed-size list that cannot be emptied.
 */
package io.ralvirel.ghosttalk.datautil;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.database.DataTestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void setDatabaseTaskWritesEachInTurn() {
        // a room and my entry for it, as ChatFragment creates them
        DatabaseReference room = AppData.get().getDatabaseReference("/threads", false).push();
        List<DatabaseReference> refs = new ArrayList<>(Arrays.asList(
                AppData.get().getDatabaseReference("/threads/" + room.getKey() + "/meta/name", true),
                AppData.get().getDatabaseReference("/users/me/threads/" + room.getKey() + "/talkWith", true),
                AppData.get().getDatabaseReference("/threads/" + room.getKey() + "/meta/name", true)));
        // The values line up with refs by index: "first" and "second" go to the room name, and
        // "f1" goes to talkWith.
        List<Object> datas = new ArrayList<>(Arrays.<Object>asList("first", "f1", "second"));
        final Object[] result = new Object[1];

        DatabaseManager.setDatabaseTask(refs, datas, new DatabaseManager.DatabaseTaskListener() {
            @Override
            public void onComplete(Object obj) {
                result[0] = obj;
            }
        });
        idle();

        assertEquals("success", result[0]);
        // The caller's lists are emptied as the writes are used up, so they must not be reused
        // afterwards.
        assertTrue(refs.isEmpty() && datas.isEmpty());
        assertEquals("second", ServerDatabase.get("/v1/threads/" + room.getKey() + "/meta/name"));
        assertEquals("f1", ServerDatabase.get("/v1/users/me/threads/" + room.getKey() + "/talkWith"));
    }

    @Test
    public void getDatabaseTaskReadsWithoutListener() {
        ServerDatabase.set("/v1/users/me/meta/name", "Me");
        List<DatabaseReference> refs = new ArrayList<>(Arrays.asList(AppData.get().getDatabaseReference("/users/me/meta", true)));

        // A null listener is accepted; the only result checked is that the list has been drained.
        DatabaseManager.getDatabaseTask(refs, null);
        idle();

        assertTrue(refs.isEmpty());
    }
}
