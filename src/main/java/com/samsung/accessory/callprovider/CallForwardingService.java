/*
 * Bound service that reads and sets call forwarding for a given reason and SIM, either through
 * TelephonyService with a reply Message or by dialing a USSD string and waiting for MMI
 * completion. Each request stores the caller's callback in mCallback, clears pending messages and
 * MMI registration, starts the operation, then queues a 60-second timeout on the same handler.
 * Whichever message arrives first, the reply or the timeout, ends in finishSuccessCase or
 * finishFailedCase. That reports one Bundle, nulls the callback and clears both handlers, so the
 * other message is dropped. Only one request is tracked at a time, and a new request replaces the
 * previous callback.
 */
package com.samsung.accessory.callprovider;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.CallManager;
import com.android.internal.telephony.MmiCode;

import java.util.HashMap;

public class CallForwardingService extends Service {

    private static final String TAG = CallForwardingService.class.getSimpleName();
    /**
     * Delay in milliseconds handed to sendMessageDelayed, so every timeout fires 60 seconds after
     * the request starts.
     */
    private final int TIMEOUT_CF = 60000;

    /**
     * Reason codes used by callers; getTelephonyReason translates them through CF_REASON_MAP
     * before they reach TelephonyService.
     */
    private static final int CALLPROVIDER_CF_REASON_UNCONDITIONAL = 100;
    private static final int CALLPROVIDER_CF_REASON_BUSY = 101;
    private static final int CALLPROVIDER_CF_REASON_NO_REPLY = 102;
    private static final int CALLPROVIDER_CF_REASON_NOT_REACHABLE = 103;
    private static final int CALLPROVIDER_CF_REASON_ALL = 104;
    private static final int CALLPROVIDER_CF_REASON_ALL_CONDITIONAL = 105;

    /**
     * These values are both Handler message codes and the Type value put in the result Bundle, so
     * the caller can tell which operation ended and whether it timed out.
     */
    private static final int MESSAGE_GET_CALLFORWARDING = 0;
    private static final int MESSAGE_SET_CALLFORWARDING = 1;
    private static final int MESSAGE_TIMEOUT_GET = 2;
    private static final int MESSAGE_TIMEOUT_SET = 3;
    private static final int MESSAGE_SET_CALLFORWARDING_USSD = 4;
    private static final int MESSAGE_TIMEOUT_SET_USSD = 5;

    /**
     * Maps caller reason codes to telephony reasons, e.g. 102 (no reply) becomes 2; a key outside
     * 100 to 105 yields null.
     */
    private final HashMap<Integer, Integer> CF_REASON_MAP = new HashMap<Integer, Integer>(){
        {
            put(CALLPROVIDER_CF_REASON_UNCONDITIONAL, 0);
            put(CALLPROVIDER_CF_REASON_BUSY, 1);
            put(CALLPROVIDER_CF_REASON_NO_REPLY, 2);
            put(CALLPROVIDER_CF_REASON_NOT_REACHABLE, 3);
            put(CALLPROVIDER_CF_REASON_ALL, 4);
            put(CALLPROVIDER_CF_REASON_ALL_CONDITIONAL, 5);
        }
    };

    private static final String TYPE_INPUT = "Type";
    private static final String PHONE_NUMBER_INPUT = "phone_number";

    /**
     * A non-null mCallback means a request is pending; both handlers only report while it is set.
     */
    private MyCallForwardingHandler mHandler;
    private ICallForwardingCallbackInterface mCallback;
    private USSDHandler mUSSDHandler;

    /**
     * Binder entry points run on binder threads, while results arrive on the handlers' looper.
     */
    private final ICallForwardingInterface.Stub mBinder = new ICallForwardingInterface.Stub() {

        @Override
        public void setCallForwardingNumberWithReason(ICallForwardingCallbackInterface callback, String number, int internal_reason, int simId)
                throws RemoteException {
            Log.d(TAG, "cfp::setCallForwardingNumberWithReason ["+number+"], reason ["+ internal_reason + "], simId ["+ simId + "]");

            // A null number becomes an empty string before it is passed to TelephonyService.
            if(number==null)
                number="";
            mCallback = callback;
            // Clearing first removes any reply or timeout left from an earlier request, so it
            // cannot finish this one.
            clearHandlers();
            // TelephonyService gets this message to send back when done; handleMessage expects
            // msg.obj to be a String number or null.
            Message msg = mHandler.obtainMessage(MESSAGE_SET_CALLFORWARDING);
            new TelephonyService(getApplicationContext()).setCallForwardingNumber(number, getTelephonyReason(internal_reason), msg, simId);
            Log.d(TAG, "cfp::DONE for set call forward");
            // The timeout is queued after the request starts; if the reply comes first,
            // finishSuccessCase removes it.
            sendTimeoutForSetMessage();
        }

        @Override
        public void setCallForwardingNumber(ICallForwardingCallbackInterface callback, String number, int simId) throws RemoteException {
            Log.d(TAG, "cfp::setCallForwardingNumber ["+number+"]");
            // Unconditional reason 100 maps to telephony reason 0.
            setCallForwardingNumberWithReason(callback, number, CALLPROVIDER_CF_REASON_UNCONDITIONAL, simId);
        }

        @Override
        public void getCallForwardingNumberWithReason(ICallForwardingCallbackInterface callback, int internal_reason, int simId) throws RemoteException {
            Log.d(TAG, "cfp::getCallForwardingNumberWithReason, reason ["+ internal_reason + "], simId ["+ simId + "]");

            mCallback = callback;
            clearHandlers();
            Message msg = mHandler.obtainMessage(MESSAGE_GET_CALLFORWARDING);
            new TelephonyService(getApplicationContext()).getCallForwardingNumber(getTelephonyReason(internal_reason), msg, simId);
            Log.d(TAG, "cfp::DONE for get call forward");
            sendTimeoutForGetMessage();
        }

        @Override
        public void getCallForwardingNumber(ICallForwardingCallbackInterface callback, int simId) throws RemoteException {
            Log.d(TAG, "cfp::getCallForwardingNumber");
            getCallForwardingNumberWithReason(callback, CALLPROVIDER_CF_REASON_UNCONDITIONAL, simId);
        }

        @Override
        public void setCallForwardingNumberUSSD(ICallForwardingCallbackInterface callback, String number) throws RemoteException {
            Log.d(TAG, "cfp::setCallForwardingNumberUSSD, number [" + number + "]");
            // A null number does nothing at all: no callback, no timeout.
            if(number != null) {
                mCallback = callback;
                clearHandlers();

                // MMI registration happens before dialing, so a fast completion is not missed.
                mUSSDHandler.setUSSDHandler(number);
                sendTimeoutForSetUSSDMessage();

                // A raw '#' in a tel: URI would start the fragment, so it is percent-encoded;
                // "*21*123#" becomes "*21*123%23".
                String s = number.replaceAll("#", Uri.encode("#"));
                Log.d(TAG, "USSD CALL [" + s + "]");
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + s));
                // A Service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                Log.d(TAG, "cfp::DONE for set call forward USSD");
            }
        }

        @Override
        public void setCallForwardingNumberARS(String number, int simId) throws RemoteException {
            Log.d(TAG, "cfp::setCallForwardingNumberARS, number [" + number + "], simId [" + simId + "]");

            if (number != null) {
                // Dials the number as an ordinary call; there is no callback or timeout, and the
                // result is only logged.
                boolean res = new TelephonyService(getApplicationContext()).call(getApplicationContext(), number, simId);
                Log.d(TAG, "cfp::DONE for set call forward ARS, result [" + res + "]");
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "cfp::onCreate");
        super.onCreate();

        // Handlers built with no looper argument use the looper of the thread running onCreate.
        mHandler = new MyCallForwardingHandler();
        mUSSDHandler = new USSDHandler();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "cfp::onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "cfp::onBind");
        return mBinder;
    }

    private int getTelephonyReason(int internal_reason) {
        // Unboxing the map result throws NullPointerException for an unmapped reason code.
        return CF_REASON_MAP.get(internal_reason);
    }

    private class MyCallForwardingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Replies or timeouts that arrive after the callback was cleared are ignored.
            if(mCallback != null) {
                switch (msg.what) {
                case MESSAGE_GET_CALLFORWARDING: {
                    Log.d(TAG, "cfp::MESSAGE_GET_CALLFORWARDING");
                    // A null obj is reported as an empty number; any non-String obj would fail the
                    // cast.
                    finishSuccessCase(msg.what, (msg.obj==null)?"":(String)msg.obj);
                    break;
                }
                case MESSAGE_SET_CALLFORWARDING: {
                    Log.d(TAG, "cfp::MESSAGE_SET_CALLFORWARDING");
                    finishSuccessCase(msg.what, (msg.obj==null)?"":(String)msg.obj);
                    break;
                }
                // Timeouts report failure with Type 2 for get or 3 for set, and no number.
                case MESSAGE_TIMEOUT_GET: {
                    Log.d(TAG, "cfp::MESSAGE_TIMEOUT");
                    finishFailedCase(msg.what);
                    break;
                }
                case MESSAGE_TIMEOUT_SET: {
                    Log.d(TAG, "cfp::MESSAGE_TIMEOUT");
                    finishFailedCase(msg.what);
                    break;
                }
                default:
                }
            }
        }

        /**
         * Called from clearHandlers to drop every queued reply and timeout of the TelephonyService
         * path.
         */
        public void removeAllMsgs() {
            removeMessages(MESSAGE_GET_CALLFORWARDING);
            removeMessages(MESSAGE_SET_CALLFORWARDING);
            removeMessages(MESSAGE_TIMEOUT_GET);
            removeMessages(MESSAGE_TIMEOUT_SET);
        }
    }

    private class USSDHandler extends Handler {

        private final String TAG_USSD = TAG + " :: " + USSDHandler.class.getSimpleName();

        /**
         * CallManager delivers MMI completion with this message code and an AsyncResult in obj.
         */
        public static final int MMI_COMPLETE   = 52;

        /**
         * The dialed USSD string, kept as the last fallback for the success result.
         */
        private String numberUSSD;

        public void setUSSDHandler(String number) {
            Log.d(TAG_USSD, "setUSSDHandler starts");

            CallManager.getInstance().registerForMmiComplete(this, MMI_COMPLETE, null);
            numberUSSD = number;

            Log.d(TAG_USSD, "setUSSDHandler registered");
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG_USSD, "Handler : " + String.valueOf(msg.what));

            switch (msg.what) {
                case MMI_COMPLETE:
                    Log.d(TAG_USSD, "Handler : MMI_COMPLETE");
                    // The AsyncResult's result field carries the MmiCode.
                    onMMIComplete((AsyncResult) msg.obj);
                    break;

                // A USSD timeout reports Type 5, while an MMI cancel or failure reports Type 4.
                case MESSAGE_TIMEOUT_SET_USSD:
                    Log.d(TAG_USSD, "Handler : MESSAGE_TIMEOUT_SET_USSD");
                    finishFailedCase(msg.what);
                    break;

                default:
                    break;
            }
        }

        /**
         * Handle MMI events
         */
        private void onMMIComplete(AsyncResult ar) {
            Log.d(TAG_USSD, "onMMIComplete()...");

            MmiCode mmiCode = (MmiCode) ar.result;

            // A null MmiCode is handled as CANCELLED, so it ends in failure.
            MmiCode.State state = MmiCode.State.CANCELLED;
            if (mmiCode == null) {
                Log.e(TAG_USSD, "mmiCode is null, setting state to CANCELLED");
            } else {
                state = mmiCode.getState();
            }

            String text;

            switch (state) {
                // PENDING finishes nothing; the request keeps waiting for a later completion or
                // the timeout.
                case PENDING:
                    text = (String) mmiCode.getMessage();
                    Log.d(TAG_USSD, "- using text from PENDING MMI message: '" + text + "'");
                    break;
                case CANCELLED:
                    text = null;
                    Log.d(TAG_USSD, "- using text from CANCELLED MMI message: '" + text + "'");
                    finishFailedCase(MESSAGE_SET_CALLFORWARDING_USSD);
                    break;
                case COMPLETE:
                    text = (String) mmiCode.getMessage();
                    String receiveUssd  = (String) mmiCode.getUssdCode();
                    Log.d(TAG_USSD, "COMPLETE MMI message: text - " + text);
                    Log.d(TAG_USSD, "COMPLETE MMI message: receiveUssd - " + receiveUssd);

                    // The fallback order is USSD code, then message text, then the dialed string;
                    // e.g. code "null" and text "" give numberUSSD.
                    String ussdResponse = receiveUssd;

                    if(isEmptyUSSD(ussdResponse))
                        ussdResponse = text;
                    if(isEmptyUSSD(ussdResponse))
                        ussdResponse = numberUSSD;

                    finishSuccessCase(MESSAGE_SET_CALLFORWARDING_USSD, ussdResponse);
                    break;
                case FAILED:
                    text = (String) mmiCode.getMessage();
                    Log.d(TAG_USSD, "- using text from FAILED MMI message: '" + text + "'");
                    finishFailedCase(MESSAGE_SET_CALLFORWARDING_USSD);
                    break;
                default:
                    break;
            }
        }

        /**
         * The literal text "null", in any case, also counts as empty.
         */
        private boolean isEmptyUSSD(String ussdResponse) {
            return TextUtils.isEmpty(ussdResponse) || "null".equalsIgnoreCase(ussdResponse);
        }

        /**
         * Removes queued MMI completions and the USSD timeout; the MMI registration itself is
         * dropped in clearHandlers.
         */
        public void removeAllMsgs() {
            removeMessages(MMI_COMPLETE);
            removeMessages(MESSAGE_SET_CALLFORWARDING_USSD);
            removeMessages(MESSAGE_TIMEOUT_SET_USSD);
        }
    }

    /**
     * Get and set timeouts go to mHandler, while the USSD timeout goes to mUSSDHandler, whose
     * removeAllMsgs clears it.
     */
    private void sendTimeoutForGetMessage() {
        Message msgTimeout = mHandler.obtainMessage(MESSAGE_TIMEOUT_GET);
        mHandler.sendMessageDelayed(msgTimeout, TIMEOUT_CF);
        Log.d(TAG, "cfp::sendTimeoutForGetMessage done");
    }

    private void sendTimeoutForSetMessage() {
        Message msgTimeout = mHandler.obtainMessage(MESSAGE_TIMEOUT_SET);
        mHandler.sendMessageDelayed(msgTimeout, TIMEOUT_CF);
        Log.d(TAG, "cfp::sendTimeoutForSetMessage done");
    }

    private void sendTimeoutForSetUSSDMessage() {
        Message msgTimeout = mUSSDHandler.obtainMessage(MESSAGE_TIMEOUT_SET_USSD);
        mUSSDHandler.sendMessageDelayed(msgTimeout, TIMEOUT_CF);
        Log.d(TAG, "cfp::sendTimeoutForSetUSSDMessage done");
    }

    /**
     * On success the Bundle holds the number under phone_number and the operation code under Type.
     */
    private void finishSuccessCase(int type, String number) {
        Log.d(TAG, "cfp::finish activity with number = " + number);
        try {
            if (mCallback != null) {
                Bundle bundle = new Bundle();
                bundle.putString(PHONE_NUMBER_INPUT, number);
                bundle.putInt(TYPE_INPUT, type);
                mCallback.result(bundle);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Nulling the callback and clearing the handlers ensures one result per request: the
        // matching timeout or a late reply is removed or ignored.
        mCallback = null;
        clearHandlers();
    }

    /**
     * A failure Bundle carries only Type, with no phone_number key.
     */
    private void finishFailedCase(int type) {
        try {
            if (mCallback != null) {
                Bundle bundle = new Bundle();
                bundle.putInt(TYPE_INPUT, type);
                mCallback.result(bundle);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        mCallback = null;
        clearHandlers();
    }

    /**
     * Run both before every request and after every result, so no message or MMI registration
     * outlives its request.
     */
    private void clearHandlers() {
        Log.d(TAG, "clearHandlers starts");
        mHandler.removeAllMsgs();
        mUSSDHandler.removeAllMsgs();
        // Unregistering stops later MMI completions from reaching mUSSDHandler when no USSD
        // request is active.
        CallManager.getInstance().unregisterForMmiComplete(mUSSDHandler);
        Log.d(TAG, "clearHandlers ends");
    }
}
