/*
 * Checks CallForwardingService end to end against the phone framework classes. Each test binds a
 * fresh service, sends requests through its AIDL interface and collects every callback Bundle in a
 * list. Results are told apart by their "Type" key: 0 read, 1 set, 2 read timeout, 3 set timeout,
 * 4 USSD completion, 5 USSD with no answer. The main looper only moves when advance runs, so timed
 * results arrive only then. networkDials acts as the network by sending dial strings straight to
 * CallManager.
 */
package com.samsung.accessory.callprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneInterfaceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallForwardingServiceTest {

    /**
     * Reason codes as the service takes them. In readReportsTheNumberOfTheReason, 101 reads what
     * the **67 code registered and 100 reads what the **21 code holds.
     */
    private static final int UNCONDITIONAL = 100;
    private static final int BUSY = 101;
    private static final int ALL_CONDITIONAL = 105;
    /**
     * PhoneFactory has phones only for slots 0 and 1, so slot 7 gets null. Nothing on the phone
     * side ever answers for it, and only the service's timeout can.
     */
    private static final int NO_PHONE_SLOT = 7;

    /**
     * Filled by the callback while the looper runs. onlyResult removes what it checks, so each
     * check starts from an empty list.
     */
    private final List<Bundle> results = new ArrayList<>();
    private final ICallForwardingCallbackInterface callback = new ICallForwardingCallbackInterface.Stub() {
        @Override
        public void result(Bundle bundle) {
            results.add(bundle);
        }
    };
    private final Application application = RuntimeEnvironment.getApplication();
    private ICallForwardingInterface service;

    @Before
    public void bindService() {
        ShadowServiceManager.addBinderService("phone", ITelephony.class, new PhoneInterfaceManager());
        CallForwardingService created = Robolectric.buildService(CallForwardingService.class).create().get();
        service = ICallForwardingInterface.Stub.asInterface(created.onBind(null));
    }

    private void advance(int seconds) {
        // Runs the main-looper work that falls due within the given seconds of fake clock; with 0,
        // only work already due runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The one result that arrived within the time, taken off the list. */
    private Bundle onlyResult(int type, int seconds) {
        // Exactly one result must have arrived in that time; none, or a second one, fails the
        // test.
        advance(seconds);
        assertEquals(1, results.size());
        Bundle result = results.remove(0);
        assertEquals(type, result.getInt("Type"));
        return result;
    }

    /**
     * A read must answer in the same looper run, with no time passing, as Type 0.
     */
    private String read(int reason, int simId) throws Exception {
        service.getCallForwardingNumberWithReason(callback, reason, simId);
        return onlyResult(0, 0).getString("phone_number");
    }

    /**
     * A set may take up to 10 seconds to report Type 1. It reports the number the phone holds
     * afterwards, so a refused number reports the old one.
     */
    private String set(String number, int simId) throws Exception {
        service.setCallForwardingNumber(callback, number, simId);
        return onlyResult(1, 10).getString("phone_number");
    }

    /**
     * Dials on phone 0. An MMI code changes phone 0's forwarding at once and posts a completion to
     * the registered MMI handlers.
     */
    private void networkDials(String dialString) throws Exception {
        CallManager.getInstance().dial(PhoneFactory.getDefaultPhone(), dialString);
    }

    @Test
    public void readReportsTheNumberOfTheReason() throws Exception {
        // **67 registers busy forwarding and **61 registers no-reply forwarding. ##21# erases
        // unconditional forwarding, so the last read does not depend on earlier state.
        networkDials("**67*5550101#");
        networkDials("**61*5550202#");
        networkDials("##21#");
        assertEquals("5550101", read(BUSY, 0));
        assertEquals("5550202", read(ALL_CONDITIONAL, 0));
        // Forwarding that is off is expected as an empty string, not as a missing number.
        assertEquals("", read(UNCONDITIONAL, 0));
    }

    @Test
    public void setReportsTheNumberReadBackAndNullTurnsItOff() throws Exception {
        // Slot 1 keeps its own forwarding, apart from slot 0's.
        assertEquals("5551234", set("5551234", 1));
        assertEquals("5551234", read(UNCONDITIONAL, 1));
        // A null number turns forwarding off, and the result reports it as an empty string.
        assertEquals("", set(null, 1));
        assertEquals("", read(UNCONDITIONAL, 1));
    }

    @Test
    public void refusedNumberBringsBackTheNumberHeldBefore() throws Exception {
        set("5559999", 0);
        // "abc" has no digit, so Phone.setForwarding refuses it and the result reports the number
        // held before, 5559999.
        assertEquals("5559999", set("abc", 0));
        set("", 0);
        // Once forwarding was cleared with the empty string, the refused "abc" reports empty.
        assertEquals("", set("abc", 0));
    }

    @Test
    public void noPhoneOnTheSlotTimesOutAfterSixtySeconds() throws Exception {
        service.getCallForwardingNumber(callback, NO_PHONE_SLOT);
        // After 59 seconds nothing has arrived; one more second reaches the 60-second timeout and
        // gives Type 2. The set request below times out the same way, as Type 3.
        advance(59);
        assertTrue(results.isEmpty());
        onlyResult(2, 1);
        service.setCallForwardingNumber(callback, "5551234", NO_PHONE_SLOT);
        advance(59);
        assertTrue(results.isEmpty());
        onlyResult(3, 1);
    }

    @Test
    public void ussdCodeIsDialledAndItsCompletionReported() throws Exception {
        service.setCallForwardingNumberUSSD(callback, "**21*5557777#");
        // The service does not dial by itself. It starts an ACTION_CALL activity, which the shadow
        // application records.
        Intent dial = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The '#' is percent-encoded as %23 in the tel: URI, and getSchemeSpecificPart decodes it
        // back to **21*5557777#.
        assertEquals("tel:**21*5557777%23", dial.getData().toString());
        // The test plays the dialer here: the code registers unconditional forwarding on phone 0
        // and posts the MMI completion, which is reported as Type 4.
        networkDials(dial.getData().getSchemeSpecificPart());
        assertEquals("**21*5557777#", onlyResult(4, 0).getString("phone_number"));
        assertEquals("5557777", read(UNCONDITIONAL, 0));
    }

    @Test
    public void ussdFailureOrNoAnswerIsReportedWithoutNumber() throws Exception {
        // *#06# matches neither call-forwarding pattern in CallManager, so the MMI fails and its
        // Type 4 result carries no number.
        service.setCallForwardingNumberUSSD(callback, "*#06#");
        networkDials(shadowOf(application).getNextStartedActivity().getData().getSchemeSpecificPart());
        assertFalse(onlyResult(4, 0).containsKey("phone_number"));
        // This time nothing is dialled, so after 60 seconds the request ends as Type 5, also with
        // no number.
        service.setCallForwardingNumberUSSD(callback, "**21*5557777#");
        advance(59);
        assertTrue(results.isEmpty());
        assertFalse(onlyResult(5, 1).containsKey("phone_number"));
    }

    @Test
    public void arsDialsTheCarrierNumberOnTheSimOrOnTheImsPhone() throws Exception {
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        CallManager callManager = CallManager.getInstance();
        ShadowSystemProperties.override("ro.csc.sales_code", "XAA");
        // ARS dials at once with no callback. Letters become their keypad digits and dashes are
        // dropped, so 1-800-FLOWERS is dialled as 18003569377 on the phone of slot 1.
        service.setCallForwardingNumberARS("1-800-FLOWERS", 1);
        assertEquals("18003569377", callManager.getActiveFgCall().number);
        assertSame(PhoneFactory.getPhone(1), callManager.getActiveFgCall().phone);

        // With sales code LGT, the same request is expected on the IMS phone instead of the SIM's
        // phone.
        ShadowSystemProperties.override("ro.csc.sales_code", "LGT");
        service.setCallForwardingNumberARS("1-800-FLOWERS", 1);
        assertSame(callManager.getImsPhone(), callManager.getActiveFgCall().phone);

        ShadowSystemProperties.override("ro.csc.sales_code", "XAA");
        // A number with no letters only loses its dashes: 1-800-4567 becomes 18004567, here on
        // slot 0.
        service.setCallForwardingNumberARS("1-800-4567", 0);
        assertEquals("18004567", callManager.getActiveFgCall().number);
        assertSame(PhoneFactory.getPhone(0), callManager.getActiveFgCall().phone);
    }

    @Test
    public void readAfterRingingCallLookupIsStillAnswered() throws Exception {
        // The ringing-call lookup is made first; the read that follows must still be answered.
        TelephonyService.isRingCallIdle(application);
        networkDials("**21*5553333#");
        assertEquals("5553333", read(UNCONDITIONAL, 0));
    }
}
