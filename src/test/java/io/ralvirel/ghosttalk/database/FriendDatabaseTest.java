/*
 * Checks the friend list held by FriendDatabase, using a signed-in "me" and one friend f1 whose
 * entry carries only a nick. TestApp.reset nulls the static FriendDatabase field between tests, so
 * each test starts from a cleared field. The first test loads the list through initFriendList,
 * blocks f1 through changeState and then changes f1's status directly on the server. The second
 * test shows that asking for the list is enough to start loading it.
 */
package io.ralvirel.ghosttalk.database;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.UserData;
import io.ralvirel.ghosttalk.datautil.DatabaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendDatabaseTest {

    @Before
    public void setUp() {
        TestApp.reset();
        DataTestUtil.signIn("me", "Me", "+821000000001", 0);
        DataTestUtil.addUser("f1", "Friend", "+821000000002", 0);
        // Only the nick is stored in the friend entry; the profile name "Friend" comes from f1's
        // user record.
        ServerDatabase.set("/v1/users/me/friends/f1/nick", "Buddy");
    }

    @Test
    public void loadsFriendsAndFollowsTheirState() {
        FriendDatabase.get().initFriendList();
        idle();

        assertTrue(FriendDatabase.get().isLoaded.getValue());
        UserData friend = FriendDatabase.get().getFriendList().getValue().get("f1").getValue();
        // The expected "Buddy", rather than "Friend", shows that the nick takes precedence over
        // the profile name.
        assertEquals("Buddy", friend.getDisplayName());
        // setUp writes no status, yet "friend" is expected.
        assertEquals("friend", friend.getStatus());

        // block through the app: the server record changes and the listener gets the user back
        final Object[] result = new Object[1];
        FriendDatabase.get().changeState(friend, "blocked", new DatabaseManager.DatabaseTaskListener() {
            @Override
            public void onComplete(Object obj) {
                result[0] = obj;
            }
        });
        idle();
        // assertSame: the listener must receive the very UserData object from the list, not a
        // copy.
        assertSame(friend, result[0]);
        assertEquals("blocked", ServerDatabase.get("/v1/users/me/friends/f1/status"));

        // a change made elsewhere reaches the list
        ServerDatabase.set("/v1/users/me/friends/f1/status", "hidden");
        idle();
        // The list entry is looked up again, and it must show the value written to the server.
        assertEquals("hidden", FriendDatabase.get().getFriendList().getValue().get("f1").getValue().getStatus());
    }

    @Test
    public void loadsOnFirstAskWithoutInit() {
        // No initFriendList call here; this first request for the list must start the load on its
        // own.
        FriendDatabase.get().getFriendList();
        idle();

        assertTrue(FriendDatabase.get().isLoaded.getValue());
        assertEquals("Buddy", FriendDatabase.get().getFriendList().getValue().get("f1").getValue().getDisplayName());
    }
}
