/*
 * Checks how EmoticonListDatabase loads two lists. The shared NEW list follows the order list that
 * MainActivity provides. The MY list comes from the signed-in user's emoticons, sorted by date.
 * MainActivity is not launched here; it is constructed directly, and SetOrder is called only to
 * fill its order lists. Both loads are started first, and a single idle then delivers their data.
 */
package io.ralvirel.ghosttalk.database;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static io.ralvirel.ghosttalk.database.DataTestUtil.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.data.EmoticonData;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmoticonListDatabaseTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        DataTestUtil.signIn("me", "Me", "+821000000001", 0);
        // Built with new and not through Robolectric, so no lifecycle callbacks run; the test
        // reads only mFree after SetOrder.
        activity = new MainActivity();
        activity.SetOrder();
    }

    private static List<String> names(List<EmoticonData> list) {
        List<String> names = new ArrayList<>();
        for (EmoticonData data : list) {
            names.add(data.name);
        }
        return names;
    }

    @Test
    public void categoriesFollowTheirOrder() {
        // a shared category keeps MainActivity's order and drops what the order doesn't list
        ServerDatabase.set("/common/emoticons/free/free_99", map("type", "png", "url", "file:///x.png", "date", 1L));
        EmoticonListDatabase free = new EmoticonListDatabase();
        // Each load is passed the activity, which the test uses here only as the source of the
        // order.
        free.initLoad(EmoticonListDatabase.NEW, activity);
        // my recent emoticons come newest first
        ServerDatabase.set("/v1/users/me/emoticons", map(
                "free_01", map("type", "png", "url", "file:///a.png", "date", 1000L),
                "free_02", map("type", "png", "url", "file:///b.png", "date", 3000L),
                "free_03", map("type", "png", "url", "file:///c.png", "date", 2000L)));
        EmoticonListDatabase my = new EmoticonListDatabase();
        my.initLoad(EmoticonListDatabase.MY, activity);
        // Neither list is loaded until the main looper runs at this point.
        idle();

        assertTrue(free.isLoaded.getValue() && my.isLoaded.getValue());
        // free_99 is not in mFree, so the equality also shows that it was left out.
        assertEquals(activity.mFree, names(free.getValue()));
        // The dates are 3000, 2000 and 1000, which gives the order free_02, free_03, free_01,
        // newest first.
        assertEquals(Arrays.asList("free_02", "free_03", "free_01"), names(my.getValue()));
    }
}
