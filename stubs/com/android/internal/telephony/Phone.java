/*
 * Stand-in for the device: a phone of the vendor framework, with the call forwarding that its
 * network holds for one SIM, and only the members that this app calls.
 */
package com.android.internal.telephony;

import android.os.AsyncResult;
import android.os.Message;

public class Phone {

    private static final int REASON_ALL = 4;
    private static final int REASON_ALL_CONDITIONAL = 5;
    private static final int LAST_SINGLE_REASON = 3;

    /** The number each reason (0 unconditional, 1 busy, 2 no reply, 3 not reachable) forwards to; null when off. */
    private final String[] forwardedTo = new String[LAST_SINGLE_REASON + 1];

    /** Answers with the voice entry of that reason, later on the message's looper. */
    public void getCallForwardingOption(int reason, Message onComplete) {
        // Answers from the array this object keeps, where the framework's phone asks the network.
        CallForwardInfo info = new CallForwardInfo();
        info.reason = reason;
        info.serviceClass = 1;
        synchronized (this) {
            info.number = forwardedTo[firstReason(reason)];
        }
        info.status = info.number == null ? 0 : 1;
        reply(onComplete, new CallForwardInfo[] { info }, null);
    }

    /** Action 3 registers the number, 0 turns forwarding off; anything else is refused. */
    public void setCallForwardingOption(int action, int reason, String number, int timerSeconds,
            Message onComplete) {
        // timerSeconds is ignored here, while the framework passes it on as the no-reply delay.
        boolean done = action == 0 ? setForwarding(reason, null)
                : action == 3 && setForwarding(reason, number);
        reply(onComplete, null,
                done ? null : new CommandException(CommandException.Error.INVALID_ARGUMENTS));
    }

    /** Rejects the call that rings on this phone. */
    public void rejectCall() throws CallStateException {
        CallManager.getInstance().rejectRingingCall(this);
    }

    /** Sets (or, with a null number, clears) the forwarding of a reason; a number with no digit is refused. */
    synchronized boolean setForwarding(int reason, String number) {
        if (number != null && !number.matches(".*\\d.*")) {
            return false;
        }
        int last = reason == REASON_ALL || reason == REASON_ALL_CONDITIONAL ? LAST_SINGLE_REASON : reason;
        for (int r = firstReason(reason); r <= last; r++) {
            forwardedTo[r] = number;
        }
        return true;
    }

    /** A group (4 all, 5 all conditional) is read from, and set from, its first reason. */
    private static int firstReason(int reason) {
        return reason == REASON_ALL ? 0 : reason == REASON_ALL_CONDITIONAL ? 1 : reason;
    }

    private static void reply(Message onComplete, Object result, Throwable exception) {
        AsyncResult.forMessage(onComplete, result, exception);
        onComplete.sendToTarget();
    }
}
