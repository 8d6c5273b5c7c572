/*
 * Process-wide singleton that holds the host activity and application and stands behind login, the
 * user center, payment and event recording. init must succeed first: it validates manifest keys,
 * registers LifecycleCallback, starts the app online timer, reports to Stats, fetches remote
 * config and initializes PayManager. Until init succeeds, the login, user center and pay calls
 * return early. UI work is posted to a main-thread handler, while the online counters run on a
 * shared scheduler that LifecycleCallback shuts down when the host activity is destroyed. Results
 * of started activities come back through handleActivityResult, which routes them by request code
 * to Facebook, Google sign-in or PayManager.
 */
package com.q1.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.q1.sdk.callback.IQ1GooglePayCallback;
import com.q1.sdk.callback.IQ1SdkLoginCallback;
import com.q1.sdk.callback.IQ1SdkPayCallback;
import com.q1.sdk.internal.http.DefaultRetryPolicy;
import com.q1.sdk.internal.http.Request;
import com.q1.sdk.internal.net.HttpSender;
import com.q1.sdk.internal.net.JsonCallback;
import com.q1.sdk.internal.net.Stats;
import com.q1.sdk.pay.PayManager;
import com.q1.sdk.ui.DialogManager;
import com.q1.sdk.ui.Q1RechargeView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SdkCore {

    private static final String TAG = SdkCore.class.getSimpleName();

    private static volatile SdkCore instance;

    /**
     * Static and set only at the end of a successful first init; it is never cleared here.
     */
    private static AtomicBoolean initialized = new AtomicBoolean(false);

    private boolean debug = false;
    private boolean logcat = false;
    /**
     * Set by recordUserEvent so that the game timer is scheduled at most once.
     */
    public boolean gameTimerStarted = false;
    private boolean emulator = false;

    private Activity currentActivity;
    private Application appContext;
    /**
     * Bound to the main looper, so posted dialog work runs on the UI thread whichever thread calls
     * in.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs the app online task from init and the game online task from the first login event.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);

    private SdkCore() {
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads.
     */
    public static SdkCore getInstance() {
        if (instance == null) {
            synchronized (SdkCore.class) {
                if (instance == null) {
                    instance = new SdkCore();
                }
            }
        }

        return instance;
    }

    public boolean init(Activity activity) {
        SdkLogger.logInfo("sdk init is begin");
        if (initialized.get()) {
            // A repeat init with another activity drops the dialogs and callbacks tied to the old
            // one and swaps in the new activity and application without redoing setup. The result
            // is true either way.
            if (!activity.equals(getActivity())) {
                release();
                currentActivity = activity;
                appContext = activity.getApplication();
            }

            return true;
        } else {
            // Assigned before checkInitParams because Config reads the context from here, for both
            // its meta-data and its preferences.
            appContext = activity.getApplication();
            currentActivity = activity;

            if (!checkInitParams()) {
                // A failed check undoes the assignments and leaves the flag false, so init can be
                // retried.
                appContext = null;
                currentActivity = null;
                return false;
            }

            Config.checkClipboard();
            //添加Activity生命周期的监听
            appContext.registerActivityLifecycleCallbacks(new LifecycleCallback());

            // Starts immediately and adds 10 every 10000 ms, so the counter tracks seconds in
            // steps of 10.
            scheduler.scheduleAtFixedRate(appOnlineTask, 0, 10000, TimeUnit.MILLISECONDS);

            initialized.compareAndSet(false, true);
            Stats.onCreate();
            // Activation is reported only when the manifest has no Q1_DEBUG key.
            if (TextUtils.isEmpty(Config.getDebugKey())) {
                Stats.reportActivation();
            }
            Request.setErrorListener(new RequestErrorPrinter());
            requestConfig();
            if (FeatureFlags.isEmulator()) {
                emulator = true;
            } else {
                emulator = false;
            }
            PayManager.getInstance().init(activity);
            return true;
        }
    }

    public boolean isEmulator() {
        return emulator;
    }

    /**
     * Must be called before init to affect checkInitParams, since the app key read there depends
     * on this flag.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * ID verification has passed when its stored time is non-zero.
     */
    public boolean isIdAuth() {
        return UiPreferences.getInstance().getIdAuthTime() != 0;
    }

    private void requestConfig() {
        HttpSender.fetchConfig(new JsonCallback() {
            @Override
            public void onResponse(JSONObject object) {
                super.onResponse(object);
                RemoteConfig.applyRemoteConfig(object);
                SdkLogger.logInfo("requestConfig onResponse: " + object.toString());
            }

            @Override
            public void onError(int errorCode, int subCode) {
                // Logs only the main error code before the base handling.
                SdkLogger.logWithTag("requestConfig", "error" + errorCode);
                super.onError(errorCode, subCode);
            }
        }, new DefaultRetryPolicy());
    }

    private boolean checkInitParams() {
        if (TextUtils.isEmpty(Config.getAppId())) {
            LoginState.showToast(ResourceIds.getStringRes("Q1_Hint_InitAppIdNull"));
            return false;
        }
        // In debug mode this checks Q1_DEBUG instead of Q1_APPKEY, because Config.getAppKey
        // switches on the debug flag.
        if (TextUtils.isEmpty(Config.getAppKey())) {
            LoginState.showToast(ResourceIds.getStringRes("Q1_Hint_InitAppKeyNull"));
            return false;
        }
        return true;
    }

    public void showRealNameDialog(boolean closable) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogManager.showRealNameDialog(closable);
            }
        });
    }

    public void setLogcat(boolean logcat) {
        this.logcat = logcat;
    }

    public String getUuid() {
        return LoginState.getUuid();
    }

    public Context getContext() {
        return appContext;
    }

    public Activity getActivity() {
        return currentActivity;
    }

    public void openUrl(final String url) {
        if (!TextUtils.isEmpty(url)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.openUrl(url);
                }
            });
        }
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isLogcat() {
        return logcat;
    }

    public void clearSession() {
        UiPreferences.getInstance().clearAll();
        RecordStore.clearRecord();
    }

    /**
     * Called on a repeat init with a new activity and when the host activity is destroyed; it
     * closes dialogs and drops registered callbacks.
     */
    public void release() {
        DialogManager.dismissAll();
        CallbackRegistry.getInstance().clearCallbacks();
    }

    public boolean isTokenValid() {
        String session = UiPreferences.getInstance().getSession();
        long timestamp = UiPreferences.getInstance().getTimestamp();
        // The timestamp is in seconds and a session lasts under 86400 s. With timestamp 1000, the
        // token stays valid until the clock reaches 87399 s.
        return !TextUtils.isEmpty(session) && (System.currentTimeMillis() / 1000 - timestamp) < 86400;
    }

    public void login(IQ1SdkLoginCallback callback) {

        if (!initialized.get()) {
            // Returns without calling the callback when init has not succeeded.
            return;
        }

        // Registered before the dialog is posted, so the registry already holds it when the dialog
        // appears.
        CallbackRegistry.getInstance().setLoginCallback(callback);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTokenValid()) {
                    DialogManager.showAutoLogin();
                } else {

                    DialogManager.showLogin();
                }
            }
        });
    }

    public void googleLogin(IQ1SdkLoginCallback callback) {

        if (!initialized.get()) {
            return;
        }
        CallbackRegistry.getInstance().setLoginCallback(callback);
        GoogleLoginHelper.getInstance().login(getActivity(), new GoogleLoginHelper.LoginCallback() {
            @Override
            public void onSuccess(String token, String email, String userId) {
                // Exchanges the Google ID token on the server with login type "2"; the response
                // goes to a plain JsonCallback.
                HttpSender.thirdPartyLogin(Config.getGoogleClientId(), token, "2", userId, new JsonCallback(), new DefaultRetryPolicy());

            }

            @Override
            public void onCancel() {
                // Cancel and error both report code 5 to the login callback and differ only in the
                // message.
                CallbackRegistry.getInstance().notifyLoginError(5, "Cancel");
            }

            @Override
            public void onError(int errorCode) {
                CallbackRegistry.getInstance().notifyLoginError(5, "Failure");
            }
        });

    }

    public void facebookLogin(IQ1SdkLoginCallback callback) {

        if (!initialized.get()) {
            return;
        }

        CallbackRegistry.getInstance().setLoginCallback(callback);
        // The Facebook helper is initialized again on every call before logging in.
        FacebookLoginHelper.getInstance().init(getActivity());
        FacebookLoginHelper.getInstance().login(getActivity());
    }

    public void openUserCenter() {

        if (!initialized.get()) {
            return;
        }

        // A login is required, and even then an expired token falls back to the login dialog
        // below.
        if (!LoginState.hasLoggedIn()) {
            if (currentActivity != null) {
                Toast.makeText(currentActivity, "请先登录.....", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isTokenValid()) {
                    DialogManager.showUserCenter();
                } else {
                    DialogManager.showLogin();
                }
            }
        });
    }

    public void pay(int serverId, String user, int money, String item,
                    String orderNo, String orderSign, IQ1SdkPayCallback callback) {

        if (!initialized.get()) {
            return;
        }

        if (!LoginState.hasLoggedIn()) {
            if (currentActivity != null) {
                Toast.makeText(currentActivity, "请先登录，再充值!", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The order is recorded before any UI, so it is reported even when the bind dialog is
        // shown instead.
        recordPayOrder(serverId, user, money, item, orderNo, orderSign);

        final Intent intent = Q1RechargeView.createIntent(serverId, user, money, item,
                orderNo, orderSign);

        // Only a trial user with the remote bind-before-pay setting 1 is sent to the bind dialog;
        // everyone else opens the recharge activity with request code 1.
        boolean anonymous = RemoteConfig.getTryUserBindBeforePay() == 1;
        if (!LoginState.isTrialUser() || !anonymous) {
            // The pay callback is registered only on this branch.
            CallbackRegistry.getInstance().setPayCallback(callback);
            getInstance().getActivity().startActivityForResult(intent, 1);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    DialogManager.showBindBeforePay(intent);
                }
            });
        }
    }

    public void payWithGoogle(int serverId, String user, int money, String item,
                              String orderNo, String orderSign, IQ1GooglePayCallback callback) {
        // Unlike pay, no login check is made; the server id and amount are passed on as strings.
        if (!initialized.get()) {
            SdkLogger.logInfo("Dana: 请先初始化SDK，再充值!");
            return;
        }

        recordPayOrder(serverId, user, money, item, orderNo, orderSign);

        CallbackRegistry.getInstance().setGooglePayCallback(callback);
        PayManager.getInstance().pay(getActivity(),
                serverId + "",
                user,
                money + "",
                item,
                orderNo,
                orderSign);
    }

    public void recordPayOrder(int serverId, String user, int money, String item,
                               String orderNo, String orderSign) {
        Stats.recordPay(serverId, user, money, item, orderNo, orderSign);
    }

    public void recordPayOrder(int serverId, String user, int money, String item,
                               String orderNo, String orderSign, String currencyType) {
        Stats.recordPay(serverId, user, money, item, orderNo, orderSign, currencyType);
    }

    Object getSystemService(String name) {
        return getContext().getSystemService(name);
    }

    public void recordUserEvent(int serverId, int roleId, String roleName, int roleGrade,
                                String user, String action, String msg) {
        Stats.recordUserEvent(serverId, roleId, roleName, roleGrade, user, action, msg);

        // The role is also kept as the last record; an empty role name leaves the old record in
        // place.
        RecordStore.saveRecord(roleId, roleName, roleGrade);

        // The action "login" starts the game online timer. Because the flag is never
        // reset, the timer is scheduled at most once.
        if ("login".equals(action)) {
            if (!gameTimerStarted) {
                gameTimerStarted = true;
                scheduler.scheduleAtFixedRate(gameOnlineTask, 0, 10000, TimeUnit.MILLISECONDS);
            } else {
                gameTimerStarted = true;
            }
        }
    }

    public ScheduledExecutorService getScheduler(){
        return scheduler;
    }

    /**
     * Exceptions are caught so that one failure does not end the fixed-rate schedule, which stops
     * repeating once a run throws.
     */
    private Runnable appOnlineTask = new Runnable() {
        @Override
        public void run() {
            try {
                RemoteConfig.setQ1AppOnline(RemoteConfig.getQ1AppOnline() + 10);
                SdkLogger.logInfo("ConfigUtils.getAppOnline(): " + RemoteConfig.getQ1AppOnline());
            } catch (Exception e) {
                SdkLogger.logInfo("RuntimeException catched,can run next");
            }
        }
    };

    /**
     * Uses the same 10 s step as the app counter; LifecycleCallback resets both counters to 0 on
     * pause and resume.
     */
    private Runnable gameOnlineTask = new Runnable() {
        @Override
        public void run() {
            try {
                RemoteConfig.setQ1GameOnline(RemoteConfig.getQ1GameOnline() + 10);
                SdkLogger.logInfo("ConfigUtils.getGameOnline(): " + RemoteConfig.getQ1GameOnline());
            } catch (Exception e) {
                SdkLogger.logInfo("RuntimeException catched,can run next");
            }
        }
    };


    public void recordEnterGame(int serverId, int roleId, String roleName, int roleGrade, String user) {
        Stats.recordEnterGame(serverId, roleId, roleName, roleGrade, user);

        RecordStore.saveRecord(roleId, roleName, roleGrade);

    }

    public void recordLevelUp(int serverId, int roleId, String roleName, int roleGrade, String user) {
        Stats.recordLevelUp(serverId, roleId, roleName, roleGrade, user);

        RecordStore.saveRecord(roleId, roleName, roleGrade);
    }

    public void recordCreateRole(int serverId, int roleId, String roleName, int roleGrade, String user) {
        Stats.recordCreateRole(serverId, roleId, roleName, roleGrade, user);

        RecordStore.saveRecord(roleId, roleName, roleGrade);

    }

    public void recordLoginInfo(int serverId, String user, int roleId, String roleName,
                                int roleLevel, String action) {
        Stats.recordLoginInfo(serverId, user, roleId, roleName, roleLevel, action);
        RecordStore.saveRecord(roleId, roleName, roleLevel);
    }

    public void recordStartEvent(String action, String msg) {
        Stats.recordStartEvent(action, msg);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        SdkLogger.logInfo("SdkInternal onActivityResult requestCode: " + requestCode + "resultCode: " + resultCode);
        // Facebook's callback manager sees every result while its login is pending, in addition to
        // the routing below.
        if (FacebookLoginHelper.getInstance().isPending()) {
            FacebookLoginHelper.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
        // 8736 is the code GoogleLoginHelper uses. Other codes reach the pay manager only when it
        // is available and the code equals PayManager.REQUEST_CODE.
        if (requestCode == 8736) {
            GoogleLoginHelper.getInstance().handleSignInResult(resultCode, data);
        } else if (PayManager.getInstance().isAvailable() && requestCode == PayManager.REQUEST_CODE) {
            SdkLogger.logInfo("SdkInternal onActivityResult GooglePayHelper onActivityResult");
            PayManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }
}
