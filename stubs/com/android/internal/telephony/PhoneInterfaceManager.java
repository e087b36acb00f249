/*
 * Stand-in for the device: the phone process's ITelephony service, acting on the calls that
 * CallManager holds.
 */
package com.android.internal.telephony;

import android.telephony.ServiceState;

public class PhoneInterfaceManager extends ITelephony.Stub {

    @Override
    public boolean endCall() {
        return CallManager.getInstance().endCall();
    }

    @Override
    public void answerRingingCall() {
        CallManager.getInstance().answerRingingCall();
    }

    @Override
    public int getServiceState() {
        // Always in service here; the phone process reports the actual state.
        return ServiceState.STATE_IN_SERVICE;
    }
}
