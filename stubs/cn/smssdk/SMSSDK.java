/*
 * Stand-in for Mob SMSSDK 2.x (cn.smssdk.SMSSDK), the SMS verification service.
 * getVerificationCode makes a 4-digit code and keeps it as sent to that phone (it is logged, and
 * a test reads it with getLastCode(phone)); submitVerificationCode compares the code. Results
 * reach the registered handlers on a worker thread, as the service's do; an error comes as a
 * Throwable whose message is JSON {"status":...,"detail":...}.
 */
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    private static final List<EventHandler> handlers = new ArrayList<EventHandler>();
    private static final Map<String, String> codes = new HashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * This does nothing here, whereas the real SDK registers the app key and secret.
     */
    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static void registerEventHandler(EventHandler handler) {
        synchronized (handlers) {
            handlers.add(handler);
        }
    }

    public static void unregisterAllEventHandler() {
        synchronized (handlers) {
            handlers.clear();
        }
    }

    public static void getVerificationCode(String country, String phone) {
        // Unlike the service, no SMS is sent here; the code is only logged and kept for a later
        // submit.
        String code = String.valueOf(1000 + random.nextInt(9000));
        synchronized (codes) {
            codes.put(country + phone, code);
        }
        Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
        System.out.println("SMSSDK: verification code for +" + country + " " + phone + ": " + code);
        post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent;
        synchronized (codes) {
            sent = codes.get(country + phone);
            if (sent != null && sent.equals(code)) codes.remove(country + phone);
        }
        if (code == null || code.isEmpty()) {
            post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(466, "验证码不能为空"));
        } else if (sent == null || !sent.equals(code)) {
            post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(468, "验证码错误"));
        } else {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("country", country);
            data.put("phone", phone);
            post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, data);
        }
    }

    /** The last code sent to this phone (+86) and not yet used; null if none. */
    public static String getLastCode(String phone) {
        synchronized (codes) {
            return codes.get("86" + phone);
        }
    }

    private static Throwable error(int status, String detail) {
        return new Throwable("{\"status\":" + status + ",\"detail\":\"" + detail + "\"}");
    }

    private static void post(final int event, final int result, final Object data) {
        final List<EventHandler> copy;
        synchronized (handlers) {
            copy = new ArrayList<EventHandler>(handlers);
        }
        new Thread("SMSSDK") {
            @Override
            public void run() {
                for (EventHandler h : copy) {
                    h.afterEvent(event, result, data);
                }
            }
        }.start();
    }
}
