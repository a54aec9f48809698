package io.ralvirel.ghosttalk.common.util;

import android.telephony.PhoneNumberUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StringUtil {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * Thousands grouping, e.g. 1500 gives "1,500".
     */
    public static String moneyFormat(long value) {
        // Separators follow the device locale, so the same value may read "1.500" elsewhere;
        // negatives get a leading "-".
        return new DecimalFormat("#,##0").format(value);
    }

    /**
     * Display form of a phone number (E.164 in, national or international grouping out); a number
     * that can't be formatted is shown as it is.
     */
    public static String phoneFormat(String phoneNumber) {
        if (isEmpty(phoneNumber)) {
            return "";
        }
        // formatNumber returns null when it can't format the number, which the next line turns
        // back into the input.
        String formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
        return isEmpty(formatted) ? phoneNumber : formatted;
    }

    /**
     * Single-entry map, e.g. for updateChildren.
     */
    public static Map<String, Object> toMap(String key, Object value) {
        // A mutable HashMap, so callers may add further entries before writing.
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
