/*
 * Binds CallForwardingService inside Robolectric, sends one request chosen by system properties
 * and prints every Bundle the callback gets. onBind's binder is wrapped with asInterface, so calls
 * run in the same process. After the request, the code plays the dialer: if the service started an
 * ACTION_CALL activity, its number is dialled on phone 0 through CallManager. The main looper then
 * runs 61 seconds of queued work, and any call left in the foreground is printed.
 */
package com.samsung.accessory.callprovider;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneInterfaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.time.Duration;

/**
 * The start, not a test: binds CallForwardingService in Robolectric with the device stand-in,
 * sends the request named by -Dcall=get|set|ussd|ars (with -Dnumber, -Dreason, -Dsim) and prints
 * each Bundle that the callback gets.
 */
@RunWith(RobolectricTestRunner.class)
public class CallForwardingExample {

    @Test
    public void run() throws Exception {
        // Registered first, so any lookup of the "phone" service during the run finds this object.
        ShadowServiceManager.addBinderService("phone", ITelephony.class, new PhoneInterfaceManager());
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), CallForwardingService.class);
        ICallForwardingInterface service = ICallForwardingInterface.Stub.asInterface(
                Robolectric.buildService(CallForwardingService.class, bind).create().get().onBind(bind));
        ICallForwardingCallbackInterface callback = new ICallForwardingCallbackInterface.Stub() {
            @Override
            public void result(Bundle bundle) {
                System.out.println("callback result: " + bundle);
            }
        };

        String number = System.getProperty("number");
        // An unset reason or sim defaults to reason 100 and slot 0; an unset number stays null.
        int reason = Integer.getInteger("reason", 100);
        int sim = Integer.getInteger("sim", 0);
        // An unset property, or any value other than set, ussd or ars, reads the forwarding
        // number.
        switch (System.getProperty("call", "get")) {
            case "set":
                service.setCallForwardingNumberWithReason(callback, number, reason, sim);
                break;
            case "ussd":
                service.setCallForwardingNumberUSSD(callback, number);
                break;
            case "ars":
                // The ars request takes no callback, so its only effect is a call in CallManager,
                // printed at the end.
                service.setCallForwardingNumberARS(number, sim);
                break;
            default:
                service.getCallForwardingNumberWithReason(callback, reason, sim);
        }

        // The dialer's part: the number of the ACTION_CALL intent goes to the phone.
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Null when the request started no activity; nothing is dialled then.
        if (dial != null) {
            CallManager.getInstance().dial(PhoneFactory.getDefaultPhone(), dial.getData().getSchemeSpecificPart());
        }
        // 61 seconds passes the 60-second limit after which the tests see timeout results, so even
        // a request with no answer prints one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Call call = CallManager.getInstance().getActiveFgCall();
        // The idle call CallManager hands out when nothing is placed has a null number, so only a
        // placed call is printed.
        if (!call.isIdle()) {
            System.out.println("dialled: " + call.number);
        }
    }
}
