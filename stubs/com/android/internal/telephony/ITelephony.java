/*
 * Stand-in for the device: the phone process's telephony interface of the phone's vendor
 * framework, with only the members that this app calls.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITelephony extends IInterface {

    /** Ends the active call, or else the ringing one; false when there is none. */
    boolean endCall() throws RemoteException;

    void answerRingingCall() throws RemoteException;

    /** 0 when in service. */
    int getServiceState() throws RemoteException;

    abstract class Stub extends Binder implements ITelephony {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ITelephony";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITelephony asInterface(IBinder binder) {
            // A binder from another process gives null in this stub, where generated AIDL code
            // wraps it in a proxy.
            return binder == null ? null : (ITelephony) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
