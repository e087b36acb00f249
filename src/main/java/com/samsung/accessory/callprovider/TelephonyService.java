/*
 * Places, answers, ends and rejects calls, inspects the ringing call, and reads or changes voice
 * call forwarding, reaching the platform's internal telephony classes by reflection. Loaded
 * classes and Method handles are kept in static fields and filled on first use; getDefaultPhone
 * and getImsPhone load the Phone class that dial, rejectCall and the forwarding calls look methods
 * up on, so one of them must succeed first. Forwarding is asynchronous: a set request is answered
 * on MyHandler, which re-queries after a delay, and a query's answer is written into the caller's
 * result message, which is retried on failure and then sent. The constructor must run before any
 * forwarding call because it sets the static context and handler those paths use.
 */
package com.samsung.accessory.callprovider;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.PhoneNumberUtils;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.CallForwardInfo;
import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.util.List;

public class TelephonyService {


	private static final String TELEPHONY_PACKAGE = "com.android.internal.telephony";

	/**
	 * Marker written into the caller's result message when a forwarding query fails; MyHandler
	 * compares against it with equals to decide whether to retry.
	 */
	private static final String FAILED_CONST = "FAILED";
	/**
	 * Milliseconds to wait before re-querying forwarding, both after a set and after a failed
	 * query.
	 */
	private static final long GET_CF_DELAY = 2000;
	/**
	 * Retries after the first failed query, so at most three queries are made per request.
	 */
	private static final int MAX_RETRY = 2;
	/**
	 * Bit tested against CallForwardInfo.serviceClass to pick voice entries; also sent as arg2 of
	 * the set message.
	 */
	static final int SERVICE_CLASS_VOICE = 1;
	
	/**
	 * Static but set by the constructor; the static forwarding helpers pass it to getDefaultPhone.
	 */
	private static Context mContext;
	private static Class<?> sCallManagerClass;
	private static Class<?> sPhoneFactoryClass;
	/**
	 * Stays null until getDefaultPhone or getImsPhone succeeds; used as the dial parameter type
	 * and to look up rejectCall and the forwarding methods.
	 */
	private static Class<?> sPhoneClass;
	private static Object sCallManager;
	private static Method sDialMethod;
	private static Method sImsDialMethod;
	private static Method sRejectMethod;

	private static Method sRingingCallMethod;
	private static Method sIsIdleCallMethod;
	private static Method sIsVideoCallMethod;

	private static Method sGetCallForwardingMethod;
	private static Method sSetCallForwardingMethod;

	private static Method sGetDefaultPhoneMethod;

	private static Method sGetImsPhoneMethod;

	/**
	 * Overwritten by each isVideoCall or isRingCallIdle call with the ringing call just fetched.
	 */
	private static Object sRingingCall;

	/**
	 * Replaced by every constructor call; being an inner class, it reads mResultMessage and
	 * retryCount of the instance that created it.
	 */
	private static MyHandler mHandler = null;
	/**
	 * Reason of the latest forwarding request, reused when MyHandler re-queries.
	 */
	private static int mReason = 0;
	private static int mSimId = 0;
	/**
	 * Caller's reply: its obj gets the forwarding number or the failure marker, and it is sent at
	 * most once and then cleared.
	 */
	private Message mResultMessage = null;
	private int retryCount = 0;

	public TelephonyService(Context context) {
		mContext = context;
		mHandler = new MyHandler(Looper.getMainLooper());
	}

	/**
	 * Also sets sCallManagerClass, which callers use for getMethod, so they call this before
	 * touching that field.
	 */
	private static synchronized Object getCallManager(Context context)
			throws Exception {
		if (sCallManager == null) {
			sCallManagerClass = context.getClassLoader().loadClass(
					"com.android.internal.telephony.CallManager");
			Method getInstanceMethod = sCallManagerClass
					.getMethod("getInstance");
			sCallManager = getInstanceMethod.invoke(null);
		}

		return sCallManager;
	}

	private static synchronized Class<?> getPhoneFactory(Context context)
			throws Exception {
		if (sPhoneFactoryClass == null) {
			sPhoneFactoryClass = context.getClassLoader().loadClass(
					"com.android.internal.telephony.PhoneFactory");

		}
		return sPhoneFactoryClass;
	}

	/**
	 * Returns null and prints the trace if any reflective step throws; in that case sPhoneClass
	 * may also stay unset.
	 */
	public static synchronized Object getDefaultPhone(Context context,
			int slotId) {
		Log.d("telephonyservice", "getDefaultPhone : slotId = " + slotId);
		Object phone = null;
		try {

			// Up to API 20 the phone comes from CallManager; on later releases from
			// PhoneFactory.getPhone(slotId).
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
				Log.d("telephonyservice", "KK binary");

				Object callManager = getCallManager(context);

				if (slotId == 0) {
					sGetDefaultPhoneMethod = sCallManagerClass
							.getMethod("getDefaultPhone");
					phone = sGetDefaultPhoneMethod.invoke(callManager);

				} else {

					// On this model and API 17 no per-slot lookup is used: the slot 0 phone is
					// fetched (the lock is reentrant) and the first phone in getAllPhones that is
					// not that same object is taken; if none differs, null is returned.
					if ("SCH-P709".equals(Build.MODEL)
							&& Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
						Object phone0 = getDefaultPhone(context, 0);
						Log.d("telephonyservice", "phone0 = " + phone0);

						// Pick the first phone that is not the slot 0 phone
						Method getAllPhonesMethod = sCallManagerClass
								.getMethod("getAllPhones");
						List<Object> allPhones = (List<Object>) getAllPhonesMethod
								.invoke(callManager);

						for (Object ph : allPhones) {
							Log.d("telephonyservice", "allPhones = " + ph);
						}
						Log.d("telephonyservice", "ENDS allPhones");
						for (Object ph : allPhones) {
							if (ph != phone0) {
								phone = ph;
								break;
							}
						}
						Log.d("telephonyservice", "required phone [" + phone
								+ "] for slot [" + slotId + "]");

					} else {
						sGetDefaultPhoneMethod = sCallManagerClass.getMethod(
								"getDefaultPhone", int.class);
						phone = sGetDefaultPhoneMethod.invoke(callManager,
								slotId);
					}
				}

			} else {
				Log.d("telephonyservice", "L binary");

				sGetDefaultPhoneMethod = getPhoneFactory(context).getMethod("getPhone",
						int.class);
				phone = sGetDefaultPhoneMethod.invoke(null, slotId);
			}
			if (sPhoneClass == null) {
				sPhoneClass = context.getClassLoader().loadClass(
						"com.android.internal.telephony.Phone");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("telephonyservice", "getDefaultPhone phone for slot[" + slotId
				+ "] = " + phone);
		return phone;
	}

	/**
	 * Unlike getDefaultPhone, reflection exceptions propagate to the caller.
	 */
	public static synchronized Object getImsPhone(Context context)
			throws Exception {
		Object phone = null;
		Object callManager = getCallManager(context);

		if (sGetImsPhoneMethod == null) {
			sGetImsPhoneMethod = sCallManagerClass.getMethod("getImsPhone");
		}

		phone = sGetImsPhoneMethod.invoke(callManager);
		if (sPhoneClass == null) {
			sPhoneClass = context.getClassLoader().loadClass(
					"com.android.internal.telephony.Phone");
		}
		return phone;
	}

	/**
	 * True only when the sales code is one of the three listed, an IMS phone exists, the phone
	 * service reports STATE_IN_SERVICE, the voicecall_type setting is 0 (also its default when
	 * unset) and the network type is LTE.
	 */
	public static boolean isVoLTEAvailable(Context context) throws Exception {
		boolean isInService = false;
		boolean isVoLTE = false;
		boolean isLTEConnected = false;

		String salesCode = SystemProperties.get("ro.csc.sales_code");
		Boolean isLGT = "LGT".equals(salesCode) || "LUC".equals(salesCode)
				|| "LUO".equals(salesCode);

		// The IMS phone is fetched only for those sales codes, and its exceptions propagate out of
		// this method.
		Object phone = isLGT ? getImsPhone(context) : null;
		if (phone != null && isLGT) {
			try {
				ITelephony iTelephony = ITelephony.Stub
						.asInterface(ServiceManager.checkService("phone"));
				// A missing phone service leaves isInService false, so the method returns false.
				if (iTelephony != null)
					isInService = iTelephony.getServiceState() == ServiceState.STATE_IN_SERVICE ? true : false;

				int voicecall_type = Settings.System.getInt(
						context.getContentResolver(), "voicecall_type", 0);
				isVoLTE = voicecall_type == 0 ? true : false;

				TelephonyManager telephony = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = telephony.getNetworkType();
				isLTEConnected = networkType == TelephonyManager.NETWORK_TYPE_LTE ? true : false;

				return isInService && isVoLTE && isLTEConnected;

			} catch (RemoteException e) {
			}
		}
		return false;
	}

	/**
	 * Returns true when the reflected dial returns without throwing; any exception, including one
	 * from isVoLTEAvailable, yields false.
	 */
	public synchronized boolean call(Context context, String number, int simId) {
		boolean returnValue = false;
		Log.d("telephonyservice", "call for number [" + number + "] and simId ["
				+ simId + "]");
		Object phone = null;

		// Non-URI numbers are normalized, e.g. "1-800-FLOWERS" becomes "1-800-3569377" and then
		// "18003569377".
		if (!PhoneNumberUtils.isUriNumber(number)) {
			number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils
					.convertKeypadLettersToDigits(number));
		}
		try {
			if (isVoLTEAvailable(context)) {
				Log.d("telephonyservice", "isVoLTEAvailable");
				phone = getImsPhone(context);

				Object callManager = getCallManager(context);

				// Four-argument dial, called with type 0 and null extras; getImsPhone has just
				// ensured sPhoneClass is loaded.
				if (sImsDialMethod == null) {
					sImsDialMethod = sCallManagerClass.getMethod("dial",
							new Class[] { sPhoneClass, String.class,
									int.class, String[].class });
				}
				sImsDialMethod.invoke(callManager, new Object[] { phone, number,
						0, null });

			} else {
				Log.d("telephonyservice", "isVoLTEAvailable NOT Available");
				phone = getDefaultPhone(context, simId);

				Object callManager = getCallManager(context);

				// Two-argument dial; sPhoneClass was loaded by getDefaultPhone unless it failed,
				// in which case getMethod throws and the call returns false.
				if (sDialMethod == null) {
					sDialMethod = sCallManagerClass.getMethod("dial",
							new Class[] { sPhoneClass, String.class });
				}

				sDialMethod.invoke(callManager, new Object[] { phone, number });

			}
			Log.d("telephonyservice", "call ends TRUE");
			returnValue = true;
		} catch (Exception e) {
			Log.d("telephonyservice", "call ends FALSE");

		}

		return returnValue;
	}

	public static void endCall(Context context) {
		try {
			ITelephony telephony = getTelephonyService();
			// Binder call must not run on the main thread
			if (Looper.myLooper() == Looper.getMainLooper()) {
				// The telephony proxy is used from a background thread only when the caller is on
				// the main looper.
				new Thread() {
					@Override
					public void run() {
						try {
							telephony.endCall();
						} catch (RemoteException e) {
						}
					}
				}.start();
			} else {
				telephony.endCall();
			}
		} catch (RemoteException e) {

		}
	}

	/**
	 * Always rejects through the slot 0 phone; every failure is swallowed.
	 */
	public static void rejectCall(Context context) {
		try {
			Object phone = getDefaultPhone(context, 0);
			if (sRejectMethod == null) {
				sRejectMethod = sPhoneClass.getMethod("rejectCall",
						new Class[0]);
			}
			sRejectMethod.invoke(phone, new Object[0]);
		} catch (Exception e) {
		}
	}

	/**
	 * Method handles are looked up again on each call; if the ringing call object is null,
	 * getClass throws and the result is false.
	 */
	public static boolean isVideoCall(Context context) {
		boolean returnValue = false;
		try {
			Object callManager = getCallManager(context);

			sRingingCallMethod = sCallManager.getClass().getMethod(
					"getFirstActiveRingingCall", new Class[0]);

			sRingingCall = sRingingCallMethod.invoke(callManager, new Object[0]);

			sIsVideoCallMethod = sRingingCall.getClass().getMethod(
					"isVideoCall", new Class[0]);

			returnValue = (Boolean) sIsVideoCallMethod.invoke(sRingingCall,
					new Object[0]);
		} catch (Exception e) {
		}

		return returnValue;
	}

	/**
	 * False means either not idle or that the lookup failed, since exceptions also give false.
	 */
	public static boolean isRingCallIdle(Context context) {
		boolean returnValue = false;
		try {
			Object callManager = getCallManager(context);

			sRingingCallMethod = sCallManager.getClass().getMethod(
					"getFirstActiveRingingCall", new Class[0]);

			sRingingCall = sRingingCallMethod.invoke(callManager, new Object[0]);

			sIsIdleCallMethod = sRingingCall.getClass().getMethod("isIdle",
					new Class[0]);

			returnValue = (Boolean) sIsIdleCallMethod.invoke(sRingingCall,
					new Object[0]);

		} catch (Exception e) {
		}

		return returnValue;
	}

	/**
	 * True only when the property equals "oversea"; any other value gives false.
	 */
	public static Boolean isRoamingArea() {
		Boolean returnValue;
		String current_plmn = SystemProperties.get("ril.currentplmn");
		if (current_plmn == null)
			returnValue = false;
		else
			returnValue = ("oversea".equals(current_plmn)) ? true : false;
		return returnValue;
	}

	/**
	 * RemoteException and SecurityException are swallowed, so the caller gets no signal of
	 * failure.
	 */
	public static void answerRingingCall(Context context) {
		try {
			ITelephony telephony = getTelephonyService();
			telephony.answerRingingCall();
		} catch (RemoteException e) {
		} catch (SecurityException e) {
		}
	}

	public static ITelephony getTelephonyService() {
		return ITelephony.Stub.asInterface(ServiceManager
				.getService("phone"));
	}

	private class MyHandler extends Handler {
		static final int MESSAGE_GET_CF = 0;
		static final int MESSAGE_SET_CF = 1;
		static final int MESSAGE_RE_GET_CF = 2;

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// Set replies lead to a delayed re-query, re-query messages start a query, and query
			// replies either schedule a retry or deliver the result.
			switch (msg.what) {

			case MESSAGE_GET_CF:
				Log.d("telephonyservice", "MESSAGE_GET_CF");
				handleGetCFResponse(msg);
				if (mResultMessage != null) {
					Log.d("telephonyservice",
							"MESSAGE_GET_CF, mResultMessage.obj = "
									+ mResultMessage.obj);
				}
				// Example: three failed queries run retryCount 0 to 1, 1 to 2, then 2 is not below
				// 2, so the cleared message is delivered with obj null rather than the marker.
				if (mResultMessage != null
						&& FAILED_CONST.equals(mResultMessage.obj)) {
					Log.d("telephonyservice", "clearing data...");
					mResultMessage.obj = null;

					Log.d("telephonyservice", "retryCount = " + retryCount);
					if (retryCount < MAX_RETRY) {
						Log.d("telephonyservice", "do one more try");
						retryCount++;
						sendMessageDelayed(
								obtainMessage(MESSAGE_RE_GET_CF, msg.arg1,
										msg.arg2, msg.obj), GET_CF_DELAY);
						break;
					}
				}

				// Reached on success, or after retries run out.
				if (mResultMessage != null) {
					mResultMessage.sendToTarget();
					mResultMessage = null;
				}
				break;

			case MESSAGE_SET_CF:
				Log.d("telephonyservice", "MESSAGE_SET_CF");
				handleSetCFResponse(msg);
				break;

			case MESSAGE_RE_GET_CF:
				Log.d("telephonyservice", "MESSAGE_RE_GET_CF");
				handleReGetCFResponse(msg);
				break;
			}

		}

		/**
		 * Each voice entry with status 1 writes its number into the reply, so a later active entry
		 * replaces an earlier one; entries without the voice bit are only logged.
		 */
		private void handleGetCFResponse(Message msg) {
			AsyncResult ar = (AsyncResult) msg.obj;

			if (ar.exception != null) {
				Log.d("telephonyservice", "error : ar.exception != null");
				mResultMessage.obj = FAILED_CONST;
				return;
			}

			// userObj carries the exception that handleReGetCFResponse attached from the step
			// before; the method does not return here, so an active voice entry found later
			// replaces the marker.
			if (ar.userObj instanceof Throwable) {
				Log.d("telephonyservice",
						"error : ar.userObj instanceof Throwable");
				mResultMessage.obj = FAILED_CONST;
			}

			CallForwardInfo cfInfoArray[] = (CallForwardInfo[]) ar.result;

			if (cfInfoArray.length == 0) {
				Log.d("telephonyservice", "error : cfInfoArray.length == 0");
				mResultMessage.obj = FAILED_CONST;
				return;
			}

			for (int i = 0, length = cfInfoArray.length; i < length; i++) {

				// serviceClass is a bitmask: values 1 and 3 pass this test, 2 does not.
				if ((cfInfoArray[i].serviceClass & SERVICE_CLASS_VOICE) != 0) {

					String number = cfInfoArray[i].number;
					Log.d("telephonyservice",
							"VOICE CALL :: MESSAGE_GET_CF number - " + number
									+ " status - " + cfInfoArray[i].status);

					if (cfInfoArray[i].status == 1) {
						// cf is enabled, report its number
						mResultMessage.obj = number;

					}
				} else {
					String number = cfInfoArray[i].number;
					Log.d("telephonyservice",
							"VIDEO CALL :: MESSAGE_GET_CF number - " + number
									+ " status - " + cfInfoArray[i].status);
				}
			}
		}

		/**
		 * A set error is only logged; the re-query still runs after the delay so the caller
		 * receives the state the network now reports.
		 */
		private void handleSetCFResponse(Message msg) {
			AsyncResult ar = (AsyncResult) msg.obj;

			if (ar.exception != null) {

				Log.e("telephonyservice",
						"ERROR WHILE SETTING CF NUMBER [handleSetCFResponse :: if (ar.exception != null)]");
			}

			sendMessageDelayed(
					obtainMessage(MESSAGE_RE_GET_CF, msg.arg1, msg.arg2,
							msg.obj), GET_CF_DELAY);
		}

		/**
		 * Builds a query message with arg2 1 and obj set to the previous step's exception, then
		 * queries with the stored reason and SIM. Reason 5 is mapped here as well because
		 * setCallForwardingNumber stores it unmapped.
		 */
		private void handleReGetCFResponse(Message msg) {
			AsyncResult ar = (AsyncResult) msg.obj;
			Message message = obtainMessage(MESSAGE_GET_CF, msg.arg1, 1,
					ar.exception);
			int tmpReason = mReason;
			// reason 5 (all conditional) is queried as reason 2 (no reply)
			if (tmpReason == 5) {
				tmpReason = 2;
				Log.d("telephonyservice",
						" *** Reason was changed from ALL_CONDITIONAL to UNANSWARED *** ");
			}
			getCallForwardingOption(tmpReason, message, mSimId);
		}
	}

	/**
	 * Resets the retry count and stores the reply message; the answer arrives later on
	 * resultMessage via MyHandler.
	 */
	public void getCallForwardingNumber(int reason, Message resultMessage,
			int simId) {

		Log.d("telephonyservice", "getCallForwardingNumber : reason = " + reason
				+ ", simId = " + simId);
		mResultMessage = resultMessage;
		retryCount = 0;
		Message msg = mHandler.obtainMessage(MyHandler.MESSAGE_GET_CF, 0, 0,
				null);
		mReason = reason;
		// reason 5 (all conditional) is queried as reason 2 (no reply)
		if (reason == 5) {
			mReason = 2;
			Log.d("telephonyservice",
					" *** Reason was changed from ALL_CONDITIONAL to UNANSWARED *** ");
		}
		mSimId = simId;
		getCallForwardingOption(mReason, msg, simId);
	}

	/**
	 * Independent of the cached fields: IllegalArgumentException is rethrown, and any other
	 * failure returns null.
	 */
	public static Object getDefaultPhone2(Context context)
			throws IllegalArgumentException {
		Object ret = null;
		try {
			ret = context.getClassLoader()
					.loadClass("com.android.internal.telephony.PhoneFactory")
					.getMethod("getDefaultPhone").invoke(null, (Object[]) null);
		} catch (IllegalArgumentException iAE) {
			throw iAE;
		} catch (Exception e) {
			ret = null;
		}
		return ret;
	}

	/**
	 * An empty or null number disables forwarding, otherwise it is registered; e.g. reason 2 with
	 * a number sends action 3 and time 20. The reply then triggers a re-query that fills
	 * resultMessage.
	 */
	public void setCallForwardingNumber(String number, int reason,
			Message resultMessage, int simId) {
		Log.d("telephonyservice", "setCallForwardingNumber");
		mResultMessage = resultMessage;
		retryCount = 0;
		// 0 = disable, 3 = registration
		int action = TextUtils.isEmpty(number) ? 0 : 3;

		Log.d("telephonyservice", "setCallForwardingNumber : action = "
				+ action + ", reason = " + reason);
		// arg1 carries the action and arg2 the voice class, and both are passed on to the re-query
		// message.
		Message msg = mHandler.obtainMessage(MyHandler.MESSAGE_SET_CF, action,
				SERVICE_CLASS_VOICE);

		mReason = reason;
		mSimId = simId;
		// reply time of 20 seconds for reason 2 (no reply)
		setCallForwardingOption(
				action,
				mReason,
				number,
				mReason == 2 ? 20 : 0, msg, simId);
	}

	/**
	 * Static, but depends on mContext set by the constructor; the handler gets a reply only if the
	 * reflected call returns without throwing.
	 */
	public static void getCallForwardingOption(int forwardType, Message msg,
			int simId) {
		Log.d("telephonyservice",
				"getCallForwardingOption : reason = " + forwardType
						+ ", simId = " + simId);

		try {
			Object phone = getDefaultPhone(mContext, simId);

			if (sGetCallForwardingMethod == null) {
				sGetCallForwardingMethod = sPhoneClass.getMethod(
						"getCallForwardingOption", new Class[] { int.class,
								Message.class });
			}
			sGetCallForwardingMethod.invoke(phone, new Object[] { forwardType,
					msg });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same reflective pattern as the query; the action, reason, number and reply time are passed
	 * to the phone unchanged.
	 */
	public static void setCallForwardingOption(int action, int forwardType,
			String number, int time, Message msg, int simId) {
		Log.d("telephonyservice",
				"setCallForwardingOption, simId [" + simId + "]");
		try {
			Object phone = getDefaultPhone(mContext, simId);

			if (sSetCallForwardingMethod == null) {
				sSetCallForwardingMethod = sPhoneClass.getMethod(
						"setCallForwardingOption", new Class[] { int.class,
								int.class, String.class, int.class,
								Message.class });
			}
			Log.d("telephonyservice", "sSetCallForwardingMethod.invoke");
			sSetCallForwardingMethod.invoke(phone, new Object[] { action,
					forwardType, number, time, msg });
			Log.d("telephonyservice", "sSetCallForwardingMethod.invoke--");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
