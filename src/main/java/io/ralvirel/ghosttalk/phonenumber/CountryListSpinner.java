/*
 * A text view that works as a country picker. The constructor selects a country from the default
 * locale. Each tap builds an entry for every region the phone-number library supports, sorts the
 * entries by label and shows them in a dialog. Choosing an item stores that CountryInfo as the
 * view's tag and shows its label, so callers read the selection through getTag.
 */
package io.ralvirel.ghosttalk.phonenumber;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the selected country; a tap opens the country list. The tag holds the selected CountryInfo.
 */
public class CountryListSpinner extends AppCompatTextView implements View.OnClickListener {

    public CountryListSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        String country = Locale.getDefault().getCountry();
        // A default locale with an empty country, such as a language-only locale, falls back to
        // "KR", so the tag is set from construction on.
        setSelection(PhoneNumberUtils.getCountryInfo(new Locale("", country.isEmpty() ? "KR" : country)));
    }

    private void setSelection(CountryInfo countryInfo) {
        setTag(countryInfo);
        setText(countryInfo.toString());
    }

    @Override
    public void onClick(View view) {
        final List<CountryInfo> countries = new ArrayList<>();
        for (String region : PhoneNumberUtil.getInstance().getSupportedRegions()) {
            countries.add(PhoneNumberUtils.getCountryInfo(new Locale("", region)));
        }
        // Sorting by toString orders the entries by display name in the current locale.
        Collections.sort(countries, new Comparator<CountryInfo>() {
            @Override
            public int compare(CountryInfo a, CountryInfo b) {
                return a.toString().compareTo(b.toString());
            }
        });
        // The names are built after sorting, so the dialog's index "which" maps straight to
        // countries.get(which).
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).toString();
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setSelection(countries.get(which));
                    }
                })
                .show();
    }
}
