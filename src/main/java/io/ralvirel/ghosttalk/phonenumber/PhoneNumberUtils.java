package io.ralvirel.ghosttalk.phonenumber;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

import io.ralvirel.ghosttalk.common.util.StringUtil;

/**
 * Phone numbers in E.164 ("+821012345678"), the form of the signed-in user's phone number.
 */
public final class PhoneNumberUtils {

    private PhoneNumberUtils() {
    }

    public static String format(String number, CountryInfo countryInfo) {
        return format(number, countryInfo.getLocale().getCountry());
    }

    /**
     * Formats with the SIM's country, else the locale's.
     */
    public static String formatUsingCurrentCountry(String number, Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = telephonyManager != null ? telephonyManager.getSimCountryIso() : null;
        if (StringUtil.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // libphonenumber expects upper-case region codes; a SIM ISO such as "kr" becomes "KR".
        return format(number, region.toUpperCase(Locale.ROOT));
    }

    static String format(String number, String region) {
        // Null in, null out.
        if (number == null) {
            return null;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // For example, "010-1234-5678" with "KR" gives "+821012345678".
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            // not a number: keep its digits behind the country code, without the trunk 0; no digit, no number
            String digits = number.replaceAll("[^0-9]", "").replaceFirst("^0", "");
            // Only one leading 0 is dropped.
            return digits.isEmpty() ? null : "+" + util.getCountryCodeForRegion(region) + digits;
        }
    }

    static CountryInfo getCountryInfo(Locale locale) {
        // A region unknown to libphonenumber gets calling code 0.
        return new CountryInfo(locale, PhoneNumberUtil.getInstance().getCountryCodeForRegion(locale.getCountry()));
    }
}
