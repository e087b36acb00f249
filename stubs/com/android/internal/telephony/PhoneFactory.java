/*
 * Stand-in for the device: the vendor framework's phone factory, one phone for each of two SIM
 * slots, with only the members that this app calls.
 */
package com.android.internal.telephony;

public class PhoneFactory {

    private static final Phone[] PHONES = { new Phone(), new Phone() };

    /** The phone of a SIM slot, or null when the slot has none. */
    public static Phone getPhone(int phoneId) {
        return phoneId >= 0 && phoneId < PHONES.length ? PHONES[phoneId] : null;
    }

    public static Phone getDefaultPhone() {
        return PHONES[0];
    }
}
