/*
 * Checks the price function path. callPriceFunctionTask with "changeHideTime" must charge the
 * price found at /common/info/price/emoticon in the seeded database. The charge must reach three
 * places: the signed-in user's local coin count, the server record and a toast. The user starts
 * with 1000 coins.
 */
package io.ralvirel.ghosttalk.datautil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.database.ServerDatabase;

import io.ralvirel.ghosttalk.AppData;
import io.ralvirel.ghosttalk.Define;
import io.ralvirel.ghosttalk.TestApp;
import io.ralvirel.ghosttalk.common.util.StringUtil;
import io.ralvirel.ghosttalk.database.DataTestUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FunctionManagerTest {

    @Before
    public void setUp() {
        TestApp.reset();
        DataTestUtil.signIn("me", "Me", "+821000000001", 1000);
    }

    @Test
    public void priceFunctionAppliesTotalCoin() {
        // The price is read from the seeded data, so the expected balance is computed as 1000 -
        // price and not fixed in the test.
        long price = ((Number) ServerDatabase.get("/common/info/price/emoticon")).longValue();
        Map<String, Object> params = new HashMap<>();
        params.put("verNo", Define.DATA_VER);
        params.put("userID", "me");
        final Object[] result = new Object[1];

        FunctionManager.callPriceFunctionTask(RuntimeEnvironment.getApplication(), "changeHideTime", params, new FunctionManager.FunctionTaskListener() {
            @Override
            public void onComplete(Object obj) {
                result[0] = obj;
            }

            @Override
            public void onError(String message) {
                // An error message also ends the wait below; the coin and toast assertions then
                // show whether the call succeeded.
                result[0] = message;
            }
        });
        // idleUntil is used rather than a single idle, so the result may arrive after several
        // looper rounds.
        TestApp.idleUntil(() -> result[0] != null);

        assertNotNull(result[0]);
        // The local UserData and the server record must both hold 1000 - price.
        assertEquals(1000 - price, AppData.get().getUserData().meta.coin);
        assertEquals(1000 - price, ((Number) ServerDatabase.get("/v1/users/me/meta/coin")).longValue());
        // The toast shows the negated price, formatted by moneyFormat, followed by " points".
        assertEquals(StringUtil.moneyFormat(-price) + " points", ShadowToast.getTextOfLatestToast());
    }
}
