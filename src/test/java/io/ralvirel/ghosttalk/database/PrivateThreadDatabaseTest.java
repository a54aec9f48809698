/*
 * Checks that PrivateThreadDatabase publishes the signed-in user's room list and keeps it up to
 * date. setUp builds the room t1 and "me"'s entry for it, which has an unread count of 0. The test
 * loads the list and observes it forever, capturing every map that is published. It then checks
 * three things on the server side: a new unread count, an added room t2 and the removal of t1's
 * entry. Each one must show up in a newly published map.
 */
package io.ralvirel.ghosttalk.database;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static io.ralvirel.ghosttalk.database.DataTestUtil.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Observer;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.PrivateThreadData;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateThreadDatabaseTest {

    @Before
    public void setUp() {
        TestApp.reset();
        DataTestUtil.signIn("me", "Me", "+821000000001", 0);
        DataTestUtil.addUser("f1", "Friend", "+821000000002", 0);
        DataTestUtil.addRoom();
        // This is "me"'s own entry for room t1 under the user path, separate from the room record
        // that addRoom writes.
        ServerDatabase.set("/v1/users/me/threads/t1", map("talkWith", "f1", "joinTime", 1000L, "unreadCount", 0L));
    }

    @Test
    public void unreadCountReachesTheList() {
        // A one-element array, so the observer can hand back the latest published map.
        final Map<?, ?>[] published = new Map<?, ?>[1];
        PrivateThreadDatabase.get().initThreadList();
        // observeForever needs no lifecycle owner, so onChanged runs on every publication.
        PrivateThreadDatabase.get().getThreadList().observeForever(new Observer<Map<String, ThreadLiveData>>() {
            @Override
            public void onChanged(Map<String, ThreadLiveData> map) {
                published[0] = map;
            }
        });
        idle();

        assertTrue(PrivateThreadDatabase.get().isLoaded.getValue());
        ThreadLiveData room = (ThreadLiveData) published[0].get("t1");
        assertEquals(0L, ((PrivateThreadData) room.getValue()).unreadCount);
        // addThread, given a room already in the list, must return the live data the list already
        // holds rather than a second one.
        assertSame(room, PrivateThreadDatabase.get().addThread((PrivateThreadData) room.getValue()));

        // the server counts a new message for me: the list is published again with the count
        published[0] = null;
        // published[0] was cleared just before, so a non-null map after idle shows that the list
        // was published again.
        ServerDatabase.set("/v1/users/me/threads/t1/unreadCount", 3L);
        idle();
        assertEquals(3L, ((PrivateThreadData) ((ThreadLiveData) published[0].get("t1")).getValue()).unreadCount);

        // a room I am invited to appears, a room I leave disappears
        ServerDatabase.set("/v1/threads/t2", map("meta", map("creationDate", 5000L, "creatorID", "f1", "group", true,
                "users", map("me", map("status", "member"), "f1", map("status", "owner")))));
        // The entry for t2 has invitedBy and no talkWith; t2 is a group room owned by f1.
        ServerDatabase.set("/v1/users/me/threads/t2", map("invitedBy", "f1", "joinTime", 5000L));
        // Writing null removes "me"'s entry for t1.
        ServerDatabase.set("/v1/users/me/threads/t1", null);
        idle();
        // After t2 is added and t1 removed, the map holds exactly one room.
        assertEquals(1, published[0].size());
        assertTrue(published[0].containsKey("t2"));
    }
}
