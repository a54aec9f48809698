/*
 * Checks that a PrivateThreadLiveData follows the room record at /v1/threads/<uid>. It is created
 * from a PrivateThreadData that has only the uid set. After the first idle, its value must carry
 * the members, the title and the last message from that record. Three later server writes, to the
 * last message, a member's status and the room name, must then reach the value or metaLiveData.
 */
package io.ralvirel.ghosttalk.database;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static io.ralvirel.ghosttalk.database.DataTestUtil.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Observer;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.PrivateThreadData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadLiveDataTest {

    @Before
    public void setUp() {
        TestApp.reset();
        DataTestUtil.signIn("me", "Me", "+821000000001", 0);
        DataTestUtil.addUser("f1", "Friend", "+821000000002", 0);
        DataTestUtil.addRoom();
    }

    @Test
    public void followsTheRoom() {
        PrivateThreadData threadData = new PrivateThreadData();
        // Only the uid is set; everything else is expected to come from the server.
        threadData.uid = "t1";
        // Observing it forever below gives the live data an active observer; the data is read only
        // after idle.
        PrivateThreadLiveData room = new PrivateThreadLiveData(threadData);
        final int[] changes = new int[1];
        room.observeForever(new Observer<PrivateThreadData>() {
            @Override
            public void onChanged(PrivateThreadData data) {
                changes[0]++;
            }
        });
        idle();

        PrivateThreadData value = room.getValue();
        assertEquals(2, value.users.size());
        assertTrue(value.users.get("me").isMe());
        // The room's name is empty and it is a 1:1 room, yet the title is expected to be "Friend",
        // the profile name of the other member f1.
        assertEquals("Friend", value.getTitle());
        // 2000 is the date in the last message that addRoom wrote.
        assertEquals(2000L, value.lastMessage.getTime());

        // a new last message, a member leaving and a new room name all reach the live data
        int before = changes[0];
        ServerDatabase.set("/v1/threads/t1/lastMessage", map("date", 3000L, "type", "text", "payload", "{\"type\":\"text\",\"content\":\"again\"}", "userID", "me"));
        ServerDatabase.set("/v1/threads/t1/meta/users/f1/status", "leave");
        ServerDatabase.set("/v1/threads/t1/meta/name", "Room");
        // All three writes are delivered by this one idle.
        idle();

        // The test checks only for more changes, not an exact count, since it does not pin how
        // many publications each write causes.
        assertTrue(changes[0] > before);
        assertEquals(3000L, room.getValue().lastMessage.getTime());
        assertEquals("leave", room.getValue().users.get("f1").status);
        // The room name is read from metaLiveData, not from the thread value.
        assertEquals("Room", room.metaLiveData.getValue().name);
    }
}
