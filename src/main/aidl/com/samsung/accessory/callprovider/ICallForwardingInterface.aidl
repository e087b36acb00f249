package com.samsung.accessory.callprovider;

import com.samsung.accessory.callprovider.ICallForwardingCallbackInterface;

interface ICallForwardingInterface {
    void setCallForwardingNumberWithReason(ICallForwardingCallbackInterface callback, String number, int internal_reason, int simId);
    void setCallForwardingNumber(ICallForwardingCallbackInterface callback, String number, int simId);
    void getCallForwardingNumberWithReason(ICallForwardingCallbackInterface callback, int internal_reason, int simId);
    void getCallForwardingNumber(ICallForwardingCallbackInterface callback, int simId);
    void setCallForwardingNumberUSSD(ICallForwardingCallbackInterface callback, String number);
    void setCallForwardingNumberARS(String number, int simId);
}
