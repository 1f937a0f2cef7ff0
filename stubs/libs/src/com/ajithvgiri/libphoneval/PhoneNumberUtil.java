// Stand-in for libphoneval's PhoneNumberUtil (com.ajithvgiri:libphoneval): hands parsing, validation
// and formatting on to libphonenumber (com.googlecode.libphonenumber).
package com.ajithvgiri.libphoneval;

import android.content.Context;

import com.google.i18n.phonenumbers.NumberParseException;

public class PhoneNumberUtil {
    public enum PhoneNumberFormat {
        E164,
        INTERNATIONAL,
        NATIONAL,
        RFC3966
    }

    private final com.google.i18n.phonenumbers.PhoneNumberUtil delegate = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();

    private PhoneNumberUtil() {
    }

    public static PhoneNumberUtil createInstance(Context context) {
        return new PhoneNumberUtil();
    }

    /** Parses {@code numberToParse}, read as a national number of {@code defaultRegion} unless it starts with "+". */
    public Phonenumber.PhoneNumber parse(CharSequence numberToParse, String defaultRegion) throws NumberParseException {
        Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
        delegate.parse(numberToParse, defaultRegion, number);
        return number;
    }

    public boolean isValidNumber(Phonenumber.PhoneNumber number) {
        return delegate.isValidNumber(number);
    }

    public String format(Phonenumber.PhoneNumber number, PhoneNumberFormat numberFormat) {
        return delegate.format(number, com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat.valueOf(numberFormat.name()));
    }
}
