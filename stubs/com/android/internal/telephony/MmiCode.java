/*
 * Stand-in for the device: an MMI code (a supplementary service or USSD request) of the phone's
 * vendor framework, with only the members that this app calls.
 */
package com.android.internal.telephony;

public interface MmiCode {

    enum State { PENDING, CANCELLED, COMPLETE, FAILED }

    State getState();

    CharSequence getMessage();

    /** The code as it was dialled. */
    CharSequence getUssdCode();
}
