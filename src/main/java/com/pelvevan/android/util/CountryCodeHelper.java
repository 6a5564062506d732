/*
 * Reads the country list from the countries.json asset with Gson and offers it in a pick-list
 * dialog. The chosen dialling code goes into a text field and, optionally, into a phone. The asset
 * is read again on each call, since nothing is cached.
 */
package com.pelvevan.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.Gson;
import com.pelvevan.android.R;
import com.pelvevan.android.api.responsemodel.LoginResponse;
import com.pelvevan.android.model.Countries;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

public class CountryCodeHelper {

    private static final String COUNTRIES_ASSET = "countries.json";

    private CountryCodeHelper() {
    }

    /**
     * Every country with its ISO and dialling code, sorted by name.
     */
    public static List<Countries.Country> getCountryCodes(Context context) {
        // try-with-resources closes the reader whether parsing succeeds or fails, and UTF-8 keeps
        // accented names intact.
        try (Reader reader = new InputStreamReader(context.getAssets().open(COUNTRIES_ASSET), "UTF-8")) {
            return new Gson().fromJson(reader, Countries.class).getCountries();
        } catch (IOException e) {
            // A missing or unreadable asset surfaces as an unchecked exception, not as an empty
            // list.
            throw new IllegalStateException("Cannot read " + COUNTRIES_ASSET, e);
        }
    }

    public static void showCountryCodeDialog(Activity activity, EditText editText) {
        // With no phone, only the field is updated.
        showCountryCodeDialog(activity, editText, null);
    }

    /**
     * Lists the countries as "Name (+code)". The chosen dialling code goes into editText and,
     * when a phone is given, into its country code.
     */
    public static void showCountryCodeDialog(Activity activity, final EditText editText, final LoginResponse.Phone phone) {
        // One list backs both the labels and the click handler, so the index "which" maps straight
        // back to the country it shows.
        final List<Countries.Country> countries = getCountryCodes(activity);
        String[] items = new String[countries.size()];
        for (int i = 0; i < countries.size(); i++) {
            items[i] = countries.get(i).getName() + " (" + countries.get(i).getDialCode() + ")";
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_select_country_code)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String dialCode = countries.get(which).getDialCode();
                        editText.setText(dialCode);
                        // The phone is changed in place; storing it is left to the caller.
                        if (phone != null) {
                            phone.setCountryCode(dialCode);
                        }
                    }
                })
                .show();
    }
}
