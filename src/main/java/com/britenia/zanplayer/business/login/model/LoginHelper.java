/*
 * Keeps one shared login session for the app. It loads saved tokens and user data from
 * AppSettings, starts a background LoginTask for password login, SMS login, registration, token
 * refresh or nickname change, and applies the results that arrive as messages on its handler. An
 * int state guards against overlapping requests. The start methods refuse with 3 unless the state
 * allows it, then set a busy value, and each branch of the handler sets the state back to 0 or to
 * a logged-in value. Results are stored in static fields, persisted, and then announced to the
 * registered listeners as an event number plus a result code.
 */
package com.britenia.zanplayer.business.login.model;

import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.APP_SIGN_KEY;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.APP_SUFFIX;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.CLIENT_TYPE;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.RESPONSE_FORMAT_XML;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.SIGN_SALT;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.USER_ID;
import static com.britenia.zanplayer.business.login.model.LoginErrorCodes.USER_NAME;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.hujiang.permissiondispatcher.PermissionItem;
import com.britenia.zanplayer.business.login.AppSettings;
import com.britenia.zanplayer.utils.Base64Encoder;
import com.britenia.zanplayer.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * Only getInstance creates this class, and it does so once. The session values live in static
 * fields, so every caller reads the same data.
 */
public class LoginHelper {
    public static final String ACTION_KEY = "action";
    public static final String LOGIN_TYPE = "login";
    public static final String REGISTER_TYPE = "register";
    public static final String ACTIVE_TYPE = "active";

    /**
     * Controls both logDebug and writeCacheFile. While it is false, neither one logs or writes
     * anything.
     */
    private static boolean DEBUG = false;
    private static final String TAG = "LoginHelper";

    /**
     * Built lazily by getInstance, which is synchronized, so only one instance is ever created.
     */
    private static LoginHelper instance;
    /**
     * Each session string starts as "" rather than null. The constructor then replaces it with the
     * stored value, and the handler replaces it on a successful response.
     */
    private static String bduss = "";
    private static String ptoken = "";
    private static String stoken = "";
    private static String uname = "";
    private static String uid = "";
    private static String email = "";
    private static String password = "";
    private static String lastValue = "";
    /**
     * Cached for the process. requestDeviceId fills it, and that may happen later through a
     * permission callback.
     */
    private static String deviceId = "";

    private static String cachedName = "";


    private AppSettings prefs;
    private LoginTask loginTask;
    /**
     * A task reference that is reassigned for every new request. The cancel methods check state
     * before using it, so only a task of the matching kind is cancelled.
     */
    private LoginRequest pendingRequest;
    /**
     * Copies state after each successful response and is persisted. It starts at -1 until the
     * constructor loads the stored value.
     */
    private int loginStatus = -1;

    private ListenerRegistry listeners = new ListenerRegistry();
    private Context context;
    /**
     * Values set in this class: 0 idle, 5 login running, 7 register running, 3 refresh or nickname
     * update running, 2 registered, 6 logged in. cancelLogoutTask also checks for 1.
     */
    private int state = 0;

    /**
     * Returns the MD5 of the token with SIGN_SALT appended. An empty token gives "" instead of the
     * hash of the salt alone.
     */
    public static String encodeBduss(String bduss) {
        return StringUtils.isEmpty(bduss) ? "" : StringUtils.md5(bduss
                + SIGN_SALT);
    }

    /**
     * Loads every saved value from AppSettings before resolving the device id, so the instance
     * starts from the last persisted session. Note that email is filled from the stored nickname.
     */
    private LoginHelper(Context context1) {
        prefs = AppSettings.getInstance(context1);
        bduss = prefs.getUserLoginBduss();
        ptoken = prefs.getUserLoginPtoken();
        stoken = prefs.getUserLoginStoken();
        uname = prefs.getUserName();
        uid = prefs.getUserUin();
        email = prefs.getUserNickname();
        password = prefs.getUserPwd();
        loginStatus = prefs.getUserLoginStatus();
        context = context1;

        // Asks for a device id only when the static cache is still empty, so a value found earlier
        // is reused.
        initDeviceId(context1);
    }

    /**
     * On API 29 and above it reads ANDROID_ID directly. Below that it asks for READ_PHONE_STATE:
     * if granted, it uses the telephony device id; if denied, it falls back to ANDROID_ID. Callers
     * read deviceId straight after this call, so if the callback has not run yet they get the
     * current, possibly empty, value.
     */
    static final void requestDeviceId(final Context context1) {
        if (Build.VERSION.SDK_INT >= 29) {
            deviceId = Settings.Secure.getString(context1.getContentResolver(), Settings.Secure.ANDROID_ID);
        } else {
            PermissionItem permissionItem = new PermissionItem(Manifest.permission.READ_PHONE_STATE);
            com.hujiang.permissiondispatcher.CheckPermission.instance(context1)
                    .check(permissionItem, new com.hujiang.permissiondispatcher.PermissionListener() {
                        @Override
                        public void permissionDenied() {
                            deviceId = Settings.Secure.getString(context1.getContentResolver(), Settings.Secure.ANDROID_ID);
                        }

                        @SuppressLint({"MissingPermission"})
                        @Override
                        public void permissionGranted() {
                            TelephonyManager telephonyManager = (TelephonyManager) context1.getSystemService(Context.TELEPHONY_SERVICE);
                            deviceId = telephonyManager.getDeviceId();
                        }
                    });
        }
    }

    /**
     * The first call's context is kept for the life of the process. Later calls ignore their
     * context argument.
     */
    public static synchronized LoginHelper getInstance(Context context1) throws IllegalArgumentException {
        if (instance == null) {
            instance = new LoginHelper(context1);
        }
        return instance;
    }

    private void initDeviceId(Context context1) {
        if (StringUtils.isEmpty(deviceId)) {
            requestDeviceId(context1);
        }
    }

    /**
     * Joins the parts with no separator, so {"a", "b"} is logged as "ab". It logs nothing unless
     * DEBUG is true.
     */
    public static void logDebug(String[] args) {
        if (DEBUG) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < args.length; ++i) {
                sb.append(args[i]);
            }
            Log.d(TAG, sb.toString());
        }
    }

    /**
     * Turns null tokens into "" before persisting, so logout() can pass three nulls to clear what
     * is stored.
     */
    private void saveCredentials(String bduss1, String ptoken1, String stoken1) {
        if (bduss1 == null) {
            bduss1 = "";
        }
        if (ptoken1 == null) {
            ptoken1 = "";
        }
        if (stoken1 == null) {
            stoken1 = "";
        }

        prefs.setLoginTokens(bduss1, ptoken1, stoken1);
    }

    /**
     * Clamps negative values to 0 before persisting, so -1 is stored as 0.
     */
    private void saveLoginStatus(int loginStatus1) {
        if (loginStatus1 < 0) {
            loginStatus1 = 0;
        }
        prefs.setUserLoginStatus(loginStatus1);
    }

    /**
     * Appends s and a newline to the app-private file cache.xml, but only in debug mode. Errors
     * from writing or closing are ignored.
     */
    private static void writeCacheFile(Context context1, String s) {
        if (!DEBUG) {
            return;
        }
        FileOutputStream outs = null;
        try {
            outs = context1.openFileOutput("cache.xml", Context.MODE_APPEND);
            outs.write(s.getBytes());
            outs.write("\n".getBytes());
        } catch (IOException e) {
        } finally {
            if (outs != null)
                try {
                    outs.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Returns false when there is no active network, or when the active one reports that it is
     * unavailable.
     */
    public static final boolean isNetworkAvailable(Context context1) {
        ConnectivityManager connManager = (ConnectivityManager) context1.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connManager.getActiveNetworkInfo();
        return network != null && network.isAvailable();
    }

    /**
     * Rejects null, an empty string, and the literal text "null". So "null" returns false, while "
     * " returns true.
     */
    static final boolean isValidString(String s) {
        return s != null && s.length() != 0 && !s.equals("null");
    }

    /**
     * Checks run in a fixed order: network (4), phone (1), password (2), busy (3). Offline with an
     * empty phone therefore returns 4. It returns 10 once the task has started, and is refused
     * unless the state is 0, which includes the logged-in state 6.
     */
    public synchronized int loginWithPassword(Context context1, String phoneNumber, String password1, String verifyCode, String vcodeStr) {
        if (!isNetworkAvailable(context1)) {
            return 4;
        }
        if (!isValidString(phoneNumber)) {
            return 1;
        }
        if (!isValidString(password1)) {
            return 2;
        }
        if (state != 0) {
            return 3;
        }
        LoginRequest request = new LoginRequest();
        request.account = phoneNumber;
        // Base64 of the password bytes in the platform default charset.
        request.password = Base64Encoder.encode(password1.getBytes());
        request.funcType = Integer.toString(1);
        request.userName = USER_NAME;
        request.appSuffix = APP_SUFFIX;
        request.clientType = CLIENT_TYPE;
        request.signKey = APP_SIGN_KEY;
        request.responseFormat = RESPONSE_FORMAT_XML;
        request.verifyCode = verifyCode;
        request.vcodeStr = vcodeStr;
        // Tries again here in case the device id could not be found when the instance was built.
        if (StringUtils.isEmpty(deviceId)) {
            requestDeviceId(context1);
        }
        request.deviceId = deviceId;
        request.userId = USER_ID;
        request.optType = Integer.toString(0);
        request.stateType = Integer.toString(3);
        request.bduss = "";
        // Set before the task starts, so a second call gets 3 at once, and isLoggingIn and
        // cancelLoginTask can see the pending login.
        state = 5;
        // The task receives this same handler, whose handleMessage processes the responses. Mode 2
        // is used for password login.
        loginTask = new LoginTask(context1, handler, request, 2);
        loginTask.start();
        return 10;
    }

    /**
     * Uses the same checks and return codes as loginWithPassword. The SMS code goes into the
     * password field as it is, not Base64 encoded, and the task mode is 4.
     */
    public synchronized int loginWithSms(Context context1, String phoneNumber, String smsCode, String verifyCode, String vcodeStr) {
        if (!isNetworkAvailable(context1)) {
            return 4;
        }
        if (!isValidString(phoneNumber)) {
            return 1;
        }
        if (!isValidString(smsCode)) {
            return 2;
        }
        if (state != 0) {
            return 3;
        }
        LoginRequest request = new LoginRequest();
        request.account = phoneNumber;
        request.password = smsCode;
        request.funcType = Integer.toString(1);
        request.userName = USER_NAME;
        request.appSuffix = APP_SUFFIX;
        request.clientType = CLIENT_TYPE;
        request.signKey = APP_SIGN_KEY;
        request.responseFormat = RESPONSE_FORMAT_XML;
        request.verifyCode = verifyCode;
        request.vcodeStr = vcodeStr;
        if (StringUtils.isEmpty(deviceId)) {
            requestDeviceId(context1);
        }
        request.deviceId = deviceId;
        request.userId = USER_ID;
        request.optType = Integer.toString(0);
        request.stateType = Integer.toString(3);
        request.bduss = "";
        state = 5;
        loginTask = new LoginTask(context1, handler, request, 4);
        loginTask.start();
        return 10;
    }

    /**
     * Accepts the idle state and the logged-in state 6. The state is checked before the network,
     * so a busy helper returns 3 even when offline. It returns 12 once started and uses task mode
     * 3. When no bduss is stored, it sends a placeholder instead.
     */
    public int refreshToken(Context context1) {
        if (state != 0 && state != 6) {
            return 3;
        }
        if (isNetworkAvailable(context1)) {
            LoginRequest request = new LoginRequest();
            request.bduss = getBdussOrPlaceholder();
            request.ptoken = ptoken;
            request.stoken = stoken;
            request.signKey = APP_SIGN_KEY;
            request.appSuffix = APP_SUFFIX;
            request.clientType = CLIENT_TYPE;
            state = 3;
            loginTask = new LoginTask(context1, handler, request, 3);
            loginTask.start();
            return 12;
        } else {
            return 4;
        }
    }

    /**
     * Uses the same ordered checks as login. The verify-code fields are sent as "", and sex
     * becomes "1" for true and "0" for false. It sets state 7, uses task mode 0, and returns 6
     * once started.
     */
    public synchronized int register(Context context1, String phoneNumber, String password1, String userName, boolean sex) {
        if (!isNetworkAvailable(context1)) {
            return 4;
        }
        if (!isValidString(phoneNumber)) {
            return 1;
        }
        if (!isValidString(password1)) {
            return 2;
        }
        if (state != 0) {
            return 3;
        }
        LoginRequest request = new LoginRequest();
        request.account = phoneNumber;
        request.password = Base64Encoder.encode(password1.getBytes());
        request.funcType = Integer.toString(1);
        request.userName = USER_NAME;
        request.appSuffix = APP_SUFFIX;
        request.clientType = CLIENT_TYPE;
        request.signKey = APP_SIGN_KEY;
        request.responseFormat = RESPONSE_FORMAT_XML;
        request.verifyCode = "";
        request.vcodeStr = "";
        if (StringUtils.isEmpty(deviceId)) {
            requestDeviceId(context1);
        }
        request.deviceId = deviceId;
        request.userId = USER_ID;
        request.nickName = userName;
        request.sex = Integer.toString(sex ? 1 : 0);
        state = 7;
        loginTask = new LoginTask(context1, handler, request, 0);
        loginTask.start();
        return 6;
    }

    /**
     * if bduss is empty, return value will be used in place of bduss
     */
    public String getBdussOrPlaceholder() {
        return StringUtils.isEmpty(bduss) ? Base64Encoder.encode("0".getBytes())
                : bduss;
    }

    /**
     * Gives out the same handler that processes messages with what 7, 9, 11 or 13.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Gives the same result as encodeBduss(bduss) for the token currently stored.
     */
    public String getEncryptedBduss() {
        return StringUtils.isEmpty(bduss) ? "" : StringUtils.md5(bduss
                + SIGN_SALT);
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    /**
     * Trims first, so a bduss made only of whitespace counts as absent.
     */
    public boolean hasBduss() {
        return bduss != null && bduss.trim().length() > 0;
    }

    /**
     * True only while a password or SMS login is pending. Refresh and registration do not count.
     */
    public boolean isLoggingIn() {
        return state == 5;
    }

    /**
     * Returns false whenever no bduss is stored, even if the argument is also empty.
     */
    public boolean isBduss(String bduss1) {
        return !StringUtils.isEmpty(bduss) && bduss.equals(bduss1);
    }

    /**
     * All four strings must be non-empty and both pairs must match. The stored status must also be
     * exactly 4, a value that no branch in this class sets.
     */
    public boolean matchesCredentials(String name, String password1) {
        return !TextUtils.isEmpty(name) && !TextUtils.isEmpty(password1) && !TextUtils.isEmpty(uname) && !TextUtils.isEmpty(password)
                && name.equals(uname) && password1.equals(password)
                && loginStatus == 4;
    }

    public boolean removeListener(LoginListener listener) {
        return listeners.removeListener(listener);
    }

    public boolean addListener(LoginListener listener) {
        return listeners.addListener(listener);
    }

    /**
     * This and the three methods below only call cancel. None of them changes state.
     */
    public synchronized void cancelRefreshTask() {
        if (state == 3 && loginTask != null) {
            loginTask.cancel();
        }
    }

    public synchronized void cancelLoginTask() {
        if (state == 5 && loginTask != null) {
            loginTask.cancel();
        }
    }

    public synchronized void cancelRegisterTask() {
        if (state == 7 && loginTask != null) {
            loginTask.cancel();
        }
    }

    public synchronized void cancelLogoutTask() {
        if (state == 1 && loginTask != null) {
            loginTask.cancel();
        }
    }

    /**
     * Clears the persisted tokens and the in-memory session values without any network call. The
     * email, password and loginStatus fields are left as they are.
     */
    public synchronized void logout() {
        saveCredentials(null, null, null);
        state = 0;
        bduss = "";
        ptoken = "";
        stoken = "";
        uname = "";
        uid = "";
    }

    /**
     * There is no busy check here. It sets state 3, the same as refresh, so cancelRefreshTask also
     * cancels it. It uses task mode 1 and returns 8 once started.
     */
    public int updateNickName(Context context1, String nickName) {
        if (isNetworkAvailable(context1)) {
            LoginRequest request = new LoginRequest();
            request.bduss = getBdussOrPlaceholder();
            request.nickName = nickName;
            state = 3;
            loginTask = new LoginTask(context1, handler, request, 1);
            loginTask.start();
            return 8;
        } else {
            return 4;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that first builds this instance,
     * so handleMessage runs on that thread.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A null obj means no response arrived, and it is reported as 101.
                case 7: {
                    // Register finished
                    if (msg.obj == null) {
                        state = 0;
                        listeners.dispatchEvent(7,
                                101, null);
                        break;
                    }
                    RegisterResponse response = (RegisterResponse) msg.obj;
                    // Any code other than 100, including the default 0, is passed on to listeners
                    // unchanged.
                    if (response.mResponseNo != 100) {
                        state = 0;
                        listeners.dispatchEvent(7,
                                response.mResponseNo, null);
                        break;
                    }
                    // A successful registration sets state 2 rather than 6. After it, login and
                    // refresh are refused with 3.
                    state = 2;
                    bduss = response.mBduss;
                    ptoken = response.mPtoken;
                    stoken = response.mStoken;
                    loginStatus = state;
                    // The name goes only to prefs. The in-memory uname keeps its old value.
                    prefs.setUserName(response.mUname);
                    saveCredentials(bduss, ptoken, stoken);
                    saveLoginStatus(loginStatus);
                    listeners.dispatchEvent(7,
                            100, null);
                    break;
                }

                // A null obj is reported as 201.
                case 9: {
                    // Active account finished
                    if (msg.obj == null) {
                        state = 0;
                        listeners.dispatchEvent(9,
                                201, null);
                        break;
                    }
                    ActiveResponse response = (ActiveResponse) msg.obj;
                    if (response.mResponseNo != 200) {
                        // Only 202 keeps its own code. Every other failure is reported as 201.
                        if (response.mResponseNo == 202) {
                            state = 0;
                            listeners.dispatchEvent(9,
                                    202, null);
                        } else {
                            state = 0;
                            listeners.dispatchEvent(9,
                                    201, null);
                        }
                        break;
                    }
                    // Setting 6 lets refreshToken run, while the login and register methods return
                    // 3 until logout() resets the state.
                    state = 6;
                    loginStatus = state;
                    saveLoginStatus(loginStatus);
                    listeners.dispatchEvent(9,
                            200, null);
                    break;
                }

                // A null obj is reported as 301.
                case 11: {
                    // Login finished
                    if (msg.obj == null) {
                        state = 0;
                        listeners.dispatchEvent(
                                11,
                                301, null);
                        break;
                    }
                    LoginResponse response = (LoginResponse) msg.obj;
                    int responseNo = response.mResponseNo;
                    switch (responseNo) {
                        case 300:
                            // A successful login updates all session fields, persists the tokens
                            // and the status 6, and only then notifies listeners, so listeners see
                            // the saved values.
                            state = 6;
                            bduss = response.mBduss;
                            ptoken = response.mPtoken;
                            stoken = response.mStoken;
                            uname = response.mUname;
                            uid = response.mUid;
                            loginStatus = state;
                            saveCredentials(bduss, ptoken, stoken);
                            saveLoginStatus(loginStatus);
                            prefs.setUserName(response.mUname);
                            prefs.setUserUin(response.mUid);
                            listeners
                                    .dispatchEvent(
                                            11,
                                            300, null);
                            break;
                        // Passes the verify-code string to listeners along with 302.
                        case 302:
                            state = 0;
                            listeners
                                    .dispatchEvent(
                                            11,
                                            302,
                                            response.mVcodeStr);
                            break;
                        // Each of 303 to 307 is passed on with its own code and the verify-code
                        // string.
                        case 303:
                        case 304:
                        case 305:
                        case 306:
                        case 307:
                            state = 0;
                            listeners
                                    .dispatchEvent(
                                            11,
                                            responseNo, response.mVcodeStr);
                            break;
                        // Any other code, including an unfilled 0, is reported as 301.
                        default:
                            state = 0;
                            listeners
                                    .dispatchEvent(
                                            11,
                                            301, null);
                            break;
                    }
                    break;
                }

                // A null obj is reported as 401.
                case 13: {
                    // Logout finished
                    if (msg.obj == null) {
                        state = 0;
                        listeners.dispatchEvent(13,
                                401, null);
                        break;
                    }
                    LogoutResponse response = (LogoutResponse) msg.obj;
                    switch (response.mResponseNo) {
                        // Clears the tokens and the saved name and uin. The in-memory uname and
                        // uid stay until logout() runs.
                        case 400: {
                            state = 0;
                            bduss = "";
                            stoken = "";
                            ptoken = "";
                            loginStatus = state;
                            prefs.setUserName("");
                            prefs.setUserUin("");
                            saveCredentials(bduss, ptoken, stoken);
                            saveLoginStatus(loginStatus);
                            listeners.dispatchEvent(13,
                                    400, null);
                            break;
                        }
                        // Any code other than 400 is reported as 401, and the session is kept.
                        default: {
                            state = 0;
                            listeners.dispatchEvent(13,
                                    401, null);
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
    };

    @Keep
    static final class RegisterResponse {
        public String mBduss;
        public String mErrNo;
        public String mNeedVcode;
        public String mPtoken;
        public int mResponseNo;
        public String mStoken;
        public String mUid;
        public String mUname;
        public String mVcodeStr;

        /**
         * Strings default to "" so toString prints no null. An unfilled mResponseNo of 0 fails the
         * check against 100.
         */
        RegisterResponse() {
            mErrNo = "0";
            mUid = "";
            mUname = "";
            mBduss = "";
            mPtoken = "";
            mStoken = "";
            mResponseNo = 0;
            mNeedVcode = "";
            mVcodeStr = "";
        }

        /**
         * Prints every field except mResponseNo, one per line, tokens included.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("RegisterResponse:\n");
            sb.append("errno=");
            sb.append(mErrNo);
            sb.append('\n');
            sb.append("needVcode=");
            sb.append(mNeedVcode);
            sb.append('\n');
            sb.append("vcodeStr=");
            sb.append(mVcodeStr);
            sb.append('\n');
            sb.append("uid=");
            sb.append(mUid);
            sb.append('\n');
            sb.append("uname=");
            sb.append(mUname);
            sb.append('\n');
            sb.append("bduss=");
            sb.append(mBduss);
            sb.append('\n');
            sb.append("ptoken=");
            sb.append(mPtoken);
            sb.append('\n');
            sb.append("stoken=");
            sb.append(mStoken);
            sb.append('\n');
            return sb.toString();
        }
    }

    /**
     * Only mResponseNo is read by the handler. The other fields appear only in toString.
     */
    @Keep
    static final class LogoutResponse {
        public String mBduss;
        public String mErrNo;
        public int mResponseNo;
        public String mUid;
        public String mUname;

        /**
         * A default mResponseNo of 0 is reported by the handler as 401.
         */
        LogoutResponse() {
            mErrNo = "0";
            mUid = "";
            mUname = "";
            mBduss = "";
            mResponseNo = 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LogoutResponse:\n");
            sb.append("errno=");
            sb.append(mErrNo);
            sb.append('\n');
            sb.append("uid=");
            sb.append(mUid);
            sb.append('\n');
            sb.append("uname=");
            sb.append(mUname);
            sb.append('\n');
            sb.append("bduss=");
            sb.append(mBduss);
            sb.append('\n');
            return sb.toString();
        }
    }

    /**
     * The only public response type. It is Serializable, so it can be passed whole, for example in
     * a Bundle.
     */
    @Keep
    public static final class LoginResponse implements Serializable {
        public String mBduss;
        public String mErrNo;
        /**
         * A private field that is only read by toString.
         */
        private String mEmail;
        public String mNeedVcode;
        public String mPtoken;
        public int mResponseNo;
        public String mStoken;
        public String mUid;
        public String mUname;
        public String mVcodeStr;
        public String mWeakpass;
        public WxUser mWxUser;

        /**
         * mWxUser is left null, so a response without user data prints "null" for it.
         */
        public LoginResponse() {
            mErrNo = "0";
            mUid = "";
            mUname = "";
            mEmail = "";
            mBduss = "";
            mPtoken = "";
            mStoken = "";
            mResponseNo = 0;
            mNeedVcode = "";
            mWeakpass = "";
            mVcodeStr = "";
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("LoginResponse:\n");
            sb.append("errno=");
            sb.append(mErrNo);
            sb.append('\n');
            sb.append("needVcode=");
            sb.append(mNeedVcode);
            sb.append('\n');
            sb.append("vcodeStr=");
            sb.append(mVcodeStr);
            sb.append('\n');
            sb.append("uid=");
            sb.append(mUid);
            sb.append('\n');
            sb.append("uname=");
            sb.append(mUname);
            sb.append('\n');
            sb.append("email=");
            sb.append(mEmail);
            sb.append('\n');
            sb.append("bduss=");
            sb.append(mBduss);
            sb.append('\n');
            sb.append("ptoken=");
            sb.append(mPtoken);
            sb.append('\n');
            sb.append("stoken=");
            sb.append(mStoken);
            sb.append('\n');
            sb.append("weakpass=");
            sb.append(mWeakpass);
            sb.append('\n');
            sb.append("wxuser=");
            // When mWxUser is null, the String overload of append writes "null".
            sb.append(mWxUser == null ? null : mWxUser.toJson());

            sb.append('\n');
            return sb.toString();
        }
    }

    /**
     * Gson matches JSON keys to these field names, so renaming a field stops it from being filled.
     */
    @Keep
    public static final class WxUser {
        public String openid;
        public String unionid;

        public String nickname;
        public int sex;
        public String province;
        public String city;
        public String country;
        public String headimgurl;

        /**
         * Returns null for empty input instead of calling Gson. Otherwise it returns whatever Gson
         * parses.
         */
        public static WxUser fromJSON(String json) {
            if (StringUtils.isEmpty(json)) {
                return null;
            }
            Gson gson = new Gson();
            return gson.fromJson(json, WxUser.class);
        }

        /**
         * Joins country, province and city with no separators, so "A", "B" and "C" give "ABC". A
         * null part becomes "null".
         */
        public String getAddress() {
            return country + province + city;
        }

        /**
         * Default Gson leaves null fields out, so unset fields are absent from the JSON.
         */
        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }

    }

    /**
     * The handler reads only mResponseNo, comparing it with 200 and 202.
     */
    @Keep
    static final class ActiveResponse {
        public String mErrNo;
        public int mResponseNo;

        /**
         * The default 0 matches neither 200 nor 202, so it is reported as 201.
         */
        ActiveResponse() {
            mErrNo = "0";
            mResponseNo = 0;
        }

        /**
         * Prints only mErrNo, not mResponseNo.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("ActiveResponse:\n");
            sb.append("errno=");
            sb.append(mErrNo);
            sb.append('\n');
            return sb.toString();
        }
    }

}
