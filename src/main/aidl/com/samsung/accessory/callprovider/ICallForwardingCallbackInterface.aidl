package com.samsung.accessory.callprovider;

import android.os.Bundle;

interface ICallForwardingCallbackInterface {
    void result(in Bundle bundle);
}
