/*
 * Checks TelephonyService's static helpers against the phone framework classes. Each test
 * registers a PhoneInterfaceManager as the "phone" service, then drives calls through the
 * CallManager singleton: ring makes a call ring, and the helpers answer, end or reject it. Other
 * tests set system properties, the network type and Settings.System values to drive the roaming
 * and VoLTE checks. The phone lookups are compared with PhoneFactory and CallManager by identity.
 */
package com.samsung.accessory.callprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.Call;
import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.PhoneFactory;
import com.android.internal.telephony.PhoneInterfaceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class TelephonyServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final CallManager callManager = CallManager.getInstance();
    /**
     * Kept in a field so the lookup test can check that the very same object comes back.
     */
    private final ITelephony phoneService = new PhoneInterfaceManager();

    @Before
    public void registerPhoneService() {
        ShadowServiceManager.addBinderService("phone", ITelephony.class, phoneService);
    }

    /**
     * Each ring replaces the single ringing call CallManager holds; the call is on phone 0, from
     * 5550100.
     */
    private Call ring(boolean video) {
        return callManager.ring(PhoneFactory.getDefaultPhone(), "5550100", video);
    }

    @Test
    public void answerMakesTheRingingCallActive() {
        Call call = ring(false);
        TelephonyService.answerRingingCall(context);
        assertEquals(Call.State.ACTIVE, call.getState());
        // Answering moves the call from CallManager's ringing slot to its foreground slot.
        assertSame(call, callManager.getActiveFgCall());
    }

    @Test
    public void endCallOnTheMainThreadEndsTheCall() throws Exception {
        Call call = ring(false);
        TelephonyService.answerRingingCall(context);
        TelephonyService.endCall(context);
        // Polls for up to 5000 ms in 10 ms steps, so the test still passes if the call ends on
        // another thread after endCall returns.
        for (int waited = 0; !call.isIdle() && waited < 5000; waited += 10) {
            Thread.sleep(10);
        }
        assertEquals(Call.State.DISCONNECTED, call.getState());
    }

    @Test
    public void rejectEndsTheRingingCallSoNothingRings() {
        Call call = ring(false);
        // While the call rings, the ringing lookup reports not idle.
        assertFalse(TelephonyService.isRingCallIdle(context));
        TelephonyService.rejectCall(context);
        // The reject goes through phone 0, the phone the call rings on; CallManager refuses a
        // reject from any other phone.
        assertEquals(Call.State.DISCONNECTED, call.getState());
        assertTrue(TelephonyService.isRingCallIdle(context));
    }

    @Test
    public void videoCallIsToldFromVoiceCall() {
        ring(true);
        assertTrue(TelephonyService.isVideoCall(context));
        // The second ring replaces the video call, so the check now sees a voice call.
        ring(false);
        assertFalse(TelephonyService.isVideoCall(context));
    }

    @Test
    public void roamingOnlyWhenThePlmnIsOversea() {
        // Only the value "oversea" counts as roaming; "domestic" does not.
        ShadowSystemProperties.override("ril.currentplmn", "oversea");
        assertTrue(TelephonyService.isRoamingArea());
        ShadowSystemProperties.override("ril.currentplmn", "domestic");
        assertFalse(TelephonyService.isRoamingArea());
    }

    @Test
    public void voLteNeedsTheSalesCodeLteAndVoiceCallTypeZero() throws Exception {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Each condition below is broken once and restored before the next, so every false result
        // comes from that one change.
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ShadowSystemProperties.override("ro.csc.sales_code", "LUO");
        assertTrue(TelephonyService.isVoLTEAvailable(context));

        // voicecall_type 1 turns VoLTE off even with LTE and sales code LUO; the value is put back
        // to 0 afterwards.
        Settings.System.putInt(context.getContentResolver(), "voicecall_type", 1);
        assertFalse(TelephonyService.isVoLTEAvailable(context));
        Settings.System.putInt(context.getContentResolver(), "voicecall_type", 0);

        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_HSPA);
        assertFalse(TelephonyService.isVoLTEAvailable(context));
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);

        // Sales code XAA is expected to give no VoLTE, unlike LUO.
        ShadowSystemProperties.override("ro.csc.sales_code", "XAA");
        assertFalse(TelephonyService.isVoLTEAvailable(context));
    }

    @Test
    public void phoneLookUpsReturnTheDevicePhones() throws Exception {
        // Slot 1 must give PhoneFactory's second phone, getDefaultPhone2 phone 0, and getImsPhone
        // CallManager's IMS phone. The telephony service must be the object registered before the
        // test.
        assertSame(PhoneFactory.getPhone(1), TelephonyService.getDefaultPhone(context, 1));
        assertSame(PhoneFactory.getDefaultPhone(), TelephonyService.getDefaultPhone2(context));
        assertSame(callManager.getImsPhone(), TelephonyService.getImsPhone(context));
        assertSame(phoneService, TelephonyService.getTelephonyService());
    }
}
