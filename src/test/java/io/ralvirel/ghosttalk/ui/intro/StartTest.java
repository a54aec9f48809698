package io.ralvirel.ghosttalk.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void newUserSeesIntroThenPhoneNumberScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("intro"));
        TestApp.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("phone_cert") != null);
    }

    @Test
    public void returningUserGoesStraightToTheTabs() {
        TestApp.createUser("+821011112222", "Mina", 100);

        MainActivity activity = TestApp.launchSignedIn("+821011112222");

        assertEquals(0, activity.g_iSelTab);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("friend_list_fragment").isVisible());
        assertTrue(TestApp.visibleTexts(activity.getWindow().getDecorView()).contains("Mina"));
    }
}
