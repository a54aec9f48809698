/*
 * Immutable value pairing a locale with its calling code; the country picker both shows and sorts
 * countries by toString.
 */
package io.ralvirel.ghosttalk.phonenumber;

import java.util.Locale;

/**
 * A country of the country picker: its locale and calling code.
 */
public final class CountryInfo {
    private final Locale locale;
    private final int countryCode;

    public CountryInfo(Locale locale, int countryCode) {
        this.locale = locale;
        this.countryCode = countryCode;
    }

    public Locale getLocale() {
        return locale;
    }

    public int getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        // The display name follows the default locale, and for calling code 82 the label ends in "
        // +82".
        return locale.getDisplayCountry() + " +" + countryCode;
    }
}
