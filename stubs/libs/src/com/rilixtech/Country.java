// Stand-in for CountryCodePicker's Country (com.rilixtech:ccp): a country's ISO code, dialling code
// and name. The list is every region libphonenumber knows, named in the device language.
package com.rilixtech;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Country {
    private final String nameCode;
    private final String phoneCode;
    private final String name;

    Country(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    /** The ISO 3166 code in upper case, e.g. "GB". */
    public String getNameCode() {
        return nameCode;
    }

    /** The dialling code without "+", e.g. "44". */
    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (+" + phoneCode + ")";
    }

    private static List<Country> all;

    /** Every country with its dialling code, sorted by name. */
    static synchronized List<Country> all() {
        if (all == null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            List<Country> countries = new ArrayList<>();
            for (String region : util.getSupportedRegions()) {
                String name = new Locale("", region).getDisplayCountry();
                countries.add(new Country(region, String.valueOf(util.getCountryCodeForRegion(region)), name));
            }
            Collator collator = Collator.getInstance();
            Collections.sort(countries, (a, b) -> collator.compare(a.name, b.name));
            all = Collections.unmodifiableList(countries);
        }
        return all;
    }

    static Country forNameCode(String nameCode) {
        for (Country country : all()) {
            if (country.nameCode.equalsIgnoreCase(nameCode)) {
                return country;
            }
        }
        return null;
    }
}
