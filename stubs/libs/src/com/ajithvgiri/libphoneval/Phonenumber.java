// Stand-in for libphoneval's Phonenumber (com.ajithvgiri:libphoneval): its PhoneNumber is
// libphonenumber's.
package com.ajithvgiri.libphoneval;

public final class Phonenumber {
    private Phonenumber() {
    }

    public static class PhoneNumber extends com.google.i18n.phonenumbers.Phonenumber.PhoneNumber {
    }
}
