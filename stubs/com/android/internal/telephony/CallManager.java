/*
 * Stand-in for the device: the vendor framework's call manager, with the calls of the phones,
 * the network's side of dialling (call-forwarding MMI codes and outgoing calls), and only the
 * members that this app and the host's tests call.
 */
package com.android.internal.telephony;

import android.os.Handler;
import android.os.RegistrantList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallManager {

    private static final CallManager INSTANCE = new CallManager();

    /** Service codes of call forwarding, at the index of their reason. */
    private static final List<String> CF_SERVICE_CODES = Arrays.asList("21", "67", "61", "62", "002", "004");
    /** "*SC*N#" or "**SC*N#" registers N; "#SC#" or "##SC#" erases. */
    private static final Pattern CF_MMI = Pattern.compile("\\*\\*?(\\d+)\\*([^*#]+)#|##?(\\d+)#");

    private final Call noCall = new Call(null, null, false, Call.State.IDLE);
    private final Phone imsPhone = new Phone();
    private final RegistrantList mmiCompleteRegistrants = new RegistrantList();
    private Call ringingCall = noCall;
    private Call foregroundCall = noCall;

    public static CallManager getInstance() {
        return INSTANCE;
    }

    public Phone getImsPhone() {
        return imsPhone;
    }

    public void registerForMmiComplete(Handler handler, int what, Object userObj) {
        mmiCompleteRegistrants.addUnique(handler, what, userObj);
    }

    public void unregisterForMmiComplete(Handler handler) {
        mmiCompleteRegistrants.remove(handler);
    }

    public void dial(Phone phone, String dialString) throws CallStateException {
        dial(phone, dialString, 0, null);
    }

    /** An MMI code completes to the registered handlers; any other number places an outgoing call. */
    public void dial(Phone phone, String dialString, int videoState, String[] extras)
            throws CallStateException {
        if (phone == null) {
            throw new CallStateException("no phone to dial on");
        }
        // Here an MMI code is settled at once and its result posted to the registered handlers;
        // the framework's phone sends the code to the network and reports only when the network
        // answers.
        if (dialString.startsWith("*") || dialString.startsWith("#")) {
            mmiCompleteRegistrants.notifyResult(processMmi(phone, dialString));
            return;
        }
        synchronized (this) {
            foregroundCall = new Call(phone, dialString, videoState != 0, Call.State.DIALING);
        }
    }

    /** The network's side: a call from a number rings on a phone. */
    public synchronized Call ring(Phone phone, String number, boolean video) {
        ringingCall = new Call(phone, number, video, Call.State.INCOMING);
        return ringingCall;
    }

    /** The ringing call, or an idle one when nothing rings. */
    public synchronized Call getFirstActiveRingingCall() {
        return ringingCall;
    }

    /** The dialling or active call, or an idle one. */
    public synchronized Call getActiveFgCall() {
        return foregroundCall;
    }

    synchronized void answerRingingCall() {
        if (ringingCall != noCall) {
            ringingCall.state = Call.State.ACTIVE;
            foregroundCall = ringingCall;
            ringingCall = noCall;
        }
    }

    synchronized boolean endCall() {
        Call call = foregroundCall != noCall ? foregroundCall : ringingCall;
        if (call == noCall) {
            return false;
        }
        hangUp(call);
        return true;
    }

    synchronized void rejectRingingCall(Phone phone) throws CallStateException {
        if (ringingCall == noCall || ringingCall.phone != phone) {
            throw new CallStateException("phone not ringing");
        }
        hangUp(ringingCall);
    }

    private void hangUp(Call call) {
        call.state = Call.State.DISCONNECTED;
        if (call == foregroundCall) {
            foregroundCall = noCall;
        } else {
            ringingCall = noCall;
        }
    }

    private static MmiCode processMmi(Phone phone, String dialString) {
        Matcher matcher = CF_MMI.matcher(dialString);
        int reason = !matcher.matches() ? -1
                : CF_SERVICE_CODES.indexOf(matcher.group(1) != null ? matcher.group(1) : matcher.group(3));
        String number = reason < 0 ? null : matcher.group(2);
        // Only call-forwarding codes are understood here; any other code, a USSD request included,
        // completes as FAILED.
        boolean done = reason >= 0 && phone.setForwarding(reason, number);
        MmiCode.State state = done ? MmiCode.State.COMPLETE : MmiCode.State.FAILED;
        String message = !done ? "Connection problem or invalid MMI code."
                : number == null ? "Call forwarding erased." : "Call forwarding registered.";
        return new MmiCode() {
            @Override
            public State getState() {
                return state;
            }

            @Override
            public CharSequence getMessage() {
                return message;
            }

            @Override
            public CharSequence getUssdCode() {
                return dialString;
            }
        };
    }
}
