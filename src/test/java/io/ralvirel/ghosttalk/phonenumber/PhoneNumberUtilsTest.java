/*
 * Checks how PhoneNumberUtils turns typed phone numbers into one compact international form. The
 * country comes either from the SIM country of the Robolectric device or from a Locale passed
 * through getCountryInfo. Text with no digit gives null.
 */
package io.ralvirel.ghosttalk.phonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberUtilsTest {

    @Test
    public void nationalNumbersBecomeTheSignedInFormWithoutTrunkZero() {
        Context context = RuntimeEnvironment.getApplication();
        // The SIM country is set before the two calls that take only the context, so the national
        // number resolves against Korea, as the +82 results expect.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("kr");

        assertEquals("+821012345678", PhoneNumberUtils.formatUsingCurrentCountry("010-1234-5678", context));
        assertEquals("+821012345678", PhoneNumberUtils.formatUsingCurrentCountry("+82 10 1234 5678", context));
        // Worked example: the trunk 0 of "01012345678" is dropped, giving "1012345678", and +82 is
        // put in front, giving "+821012345678".
        assertEquals("+821012345678", PhoneNumberUtils.format("01012345678", PhoneNumberUtils.getCountryInfo(new Locale("", "KR"))));
        assertEquals("+14155550123", PhoneNumberUtils.format("(415) 555-0123", PhoneNumberUtils.getCountryInfo(new Locale("", "US"))));
        // no digit: no number
        assertNull(PhoneNumberUtils.format("hello there", PhoneNumberUtils.getCountryInfo(new Locale("", "KR"))));
    }
}
