/*
 * Checks that AppData maps differently spelled paths to the same server locations. Paths on the
 * user side are expected under /v1, paths given with Define.DATA_COMMON under /common, and neither
 * leading nor trailing slashes nor the boolean flag may change which location is used. Values
 * written with setValue are read back two ways: through single-value listeners on
 * getDatabaseReference, and straight from ServerDatabase. An updateChildren call is then checked
 * the same way.
 */
package io.ralvirel.ghosttalk.database;

import static io.ralvirel.ghosttalk.database.DataTestUtil.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ServerDatabase;
import com.google.firebase.database.ValueEventListener;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.TestApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDataPathTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void slashesAndSyncFlagDoNotMoveAPath() {
        // written the way one caller spells it, read the way another does
        AppData.get().setValue("/users/u1/emoticons/", "x", true, null);
        // This write uses a trailing slash and flag false; the read at 364 uses a leading slash
        // and flag true.
        AppData.get().setValue(Define.DATA_COMMON, "emoticons/best/e1/", "y", false, null);
        final List<Object> read = new ArrayList<>();
        // One listener serves both reads, so the order of values in read shows the order in which
        // the reads were delivered.
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                read.add(dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        AppData.get().getDatabaseReference("users/u1/emoticons", false).addListenerForSingleValueEvent(listener);
        AppData.get().getDatabaseReference(Define.DATA_COMMON, "/emoticons/best/e1", true).addListenerForSingleValueEvent(listener);
        // Both single-value reads stay pending until the main looper runs here.
        idle();

        assertEquals("x", ServerDatabase.get("/v1/users/u1/emoticons"));
        assertEquals("y", ServerDatabase.get("/common/emoticons/best/e1"));
        assertEquals(2, read.size());
        assertEquals("x", read.get(0));
        assertEquals("y", read.get(1));

        final boolean[] done = new boolean[1];
        // Both results are checked: updateChildren must return true, and the callback must report
        // a null error.
        assertTrue(AppData.get().updateChildren("/users/u1/", DataTestUtil.map("last-online", 5L),
                true, (error, ref) -> done[0] = error == null));
        idle();
        assertTrue(done[0]);
        // The key from the map is written below the user path under /v1, just like setValue.
        assertEquals(5L, ServerDatabase.get("/v1/users/u1/last-online"));
    }
}
