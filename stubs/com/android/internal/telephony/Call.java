/*
 * Stand-in for the device: a call of the vendor framework, with only the members that this app
 * and the host's tests call.
 */
package com.android.internal.telephony;

public class Call {

    public enum State { IDLE, INCOMING, DIALING, ACTIVE, DISCONNECTED }

    /** The phone the call is on, the other party's number; both null on the idle call. */
    public final Phone phone;
    public final String number;
    private final boolean video;
    volatile State state;

    Call(Phone phone, String number, boolean video, State state) {
        this.phone = phone;
        this.number = number;
        this.video = video;
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public boolean isIdle() {
        return state == State.IDLE || state == State.DISCONNECTED;
    }

    public boolean isVideoCall() {
        return video;
    }
}
