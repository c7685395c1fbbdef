/*
 * Formats numeric strings with locale-specific digit grouping through one shared instance; text
 * that does not parse is returned unchanged.
 */
package com.bravitra.data7.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class NumberSeparator {

    private static final String TAG = "NumberSeparator";

    private static final NumberSeparator instance = new NumberSeparator();

    public static NumberSeparator getInstance() {
        return instance;
    }

    public String doSeparate(final String input, Locale currentLocale){

        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(currentLocale);
        // Groups every three digits and keeps up to nine decimals: with Locale.US, "1234567.5"
        // becomes "1,234,567.5". A null input throws NullPointerException.
        decimalFormat.applyPattern("#,###,###.#########");
        String result;

        try {
            double value = Double.parseDouble(input);
            result = decimalFormat.format(value);
        } catch(NumberFormatException e){
            result = input;
        }
        return result;
    }

}
