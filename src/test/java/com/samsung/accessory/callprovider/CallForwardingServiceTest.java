package com.samsung.accessory.callprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallForwardingServiceTest {

    private static final int NO_PHONE_SLOT = 7;

    private final List<Bundle> results = new ArrayList<>();
    private final ICallForwardingCallbackInterface callback = new ICallForwardingCallbackInterface.Stub() {
        @Override
        public void result(Bundle bundle) {
            results.add(bundle);
        }
    };
    private ICallForwardingInterface service;

    @Before
    public void bindService() {
        CallForwardingService created = Robolectric.buildService(CallForwardingService.class).create().get();
        service = ICallForwardingInterface.Stub.asInterface(created.onBind(null));
    }

    private void advance(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void assertOnlyResultType(int type) {
        assertEquals(1, results.size());
        assertEquals(type, results.get(0).getInt("Type"));
    }

    @Test
    public void readOnSlotWithoutPhoneTimesOutAfterSixtySeconds() throws Exception {
        service.getCallForwardingNumber(callback, NO_PHONE_SLOT);
        advance(59);
        assertTrue(results.isEmpty());
        advance(1);
        assertOnlyResultType(2);
    }

    @Test
    public void setOnSlotWithoutPhoneTimesOutAfterSixtySeconds() throws Exception {
        service.setCallForwardingNumber(callback, "5551234", NO_PHONE_SLOT);
        advance(59);
        assertTrue(results.isEmpty());
        advance(1);
        assertOnlyResultType(3);
    }
}
