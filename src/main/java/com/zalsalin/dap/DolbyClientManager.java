/*
 * Connects an app to the device's Dolby audio processing client and keeps that app's on/off state
 * and profile in force while it is in the foreground. The constructor checks availability, starts
 * a handler thread and queues MSG_INITIALISE, whose handler creates the client through
 * DsClientFactory with this manager as its DsClientListener and calls initialise().
 * onClientConnected2 then builds the profile name table, snapshots the other apps' state and
 * applies this app's state, and only then marks the manager initialised. Changes made elsewhere
 * while an activity is resumed are reverted by posting messages back to the handler thread.
 * releaseDolbySurround2 writes the snapshot back, releases the client, stops the thread and resets
 * the fields.
 */
package com.zalsalin.dap;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owns and manages the Dolby & Dolby Audio Processing API
 */
class DolbyClientManager implements DsClientListener {
    private static final String TAG = "DolbyClientManager";

    /**
     * Returned by getIndexForProfile when a profile's name has no entry in profileIndexMap;
     * validateProfileIndex2 rejects it because it is below zero.
     */
    public static final int NO_PROFILE_INDEX = -1;   // "No" Profile index constant
    public static final int SUCCESS_CODE = 0;
    /**
     * Returned for an unknown scope by cacheDolbyConfig and restoreDolbyConfig, and used by
     * getProfile2 and onProfileSelected2 for a selected index past the cached names;
     * getProfileForIndex maps it to DOLBY_PRIVATE_PROFILE because no map entry holds -1.
     */
    public static final int INVALID_INDEX = -1;

    /**
     * Message codes dispatched by ClientHandlerThread.handleMessage, together with
     * MSG_PROFILE_CHANGED below.
     */
    private static final int MSG_INITIALISE = 0;
    private static final int MSG_ON_ENABLED = 1;

    /**
     * Value that resetState gives appDsEnabled; onClientConnected2 replaces it with the result of
     * the model check.
     */
    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Scope selectors for cacheDolbyConfig and restoreDolbyConfig; any other value makes both
     * return INVALID_INDEX without touching the client.
     */
    public static final int SCOPE_SYSTEM = 0;        // Call Scope Parameters for restoreDolbyConfig()/cacheDolbyConfig()

    public static final int SCOPE_APP = 1;

    public static final int MSG_PROFILE_CHANGED = 10;

    /**
     * Caps how many client profile names onClientConnected2 copies; with six names from the client
     * only indices 0 to 3 become known, so getProfileCount never exceeds four.
     */
    private static final int MAX_PROFILE_NAMES = 4;
    private static final int RESTORE_NONE = 0;

    /**
     * Snapshot of the other apps' state, taken in onClientConnected2 or
     * cacheDolbyConfig(SCOPE_SYSTEM) and written back by restoreDolbyConfig(SCOPE_SYSTEM);
     * resetState leaves these three fields untouched.
     */
    private boolean systemDsEnabled;
    private int systemProfile;
    /**
     * Profile requested by the caller; onClientConnected2 turns it into appProfileIndex through
     * profileIndexMap.
     */
    private DolbyAudioProcessing.PROFILE profile= null;
    /**
     * Maps upper-cased client profile names to their position in the client's list, e.g. names
     * {"Movie","Music"} give MOVIE=0 and MUSIC=1; lookups use PROFILE.name(), so only names that
     * match an enum constant once upper-cased resolve.
     */
    private Map<String,Integer> profileIndexMap = new HashMap<String, Integer>();

    /**
     * Created on the handler thread by MSG_INITIALISE and null until then and after resetState,
     * which is why the public calls check initialisation first.
     */
    private DolbyClient dolbyClient = null;   // Interface for basic controls over the Dolby Profiles API
    /**
     * Set only on a supported device and cleared at the start of releaseDolbySurround2, so no
     * listener callback runs once release has begun.
     */
    private DolbyAudioProcessingListener listener = null;        // Integration Event Listener

    private boolean integrationAvailable = false;            // Indicates whether Dolby Audio Processing is supported on this Android device
    /**
     * Becomes true only at the end of a successful onClientConnected2; validateInitialised2 and
     * the override branches of the client callbacks depend on it.
     */
    private boolean initialised = false;                     // Indicates whether Dolby Audio Processing API Service has been initialised
    /**
     * Order matches the client's profile indices, so position i here is client index i; its size
     * is the profile count used for range checks.
     */
    ArrayList<String> profileNames = null;                   // Profile names available

    /**
     * This app's desired state, re-applied by restoreDolbyConfig(SCOPE_APP); appProfileIndex is
     * also the target that MSG_PROFILE_CHANGED restores.
     */
    private Object appSettings = null;                       // Application settings associated with the current Dolby Audio Processing profile
    private int appProfileIndex = 0;                        // Application Dolby Audio Processing Profile
    private boolean appDsEnabled = DEFAULT_ENABLED;                           // Application Dolby Audio Processing enabled state
    private Object systemSettings = null;                    // Cached system (other app) Dolby Audio Processing Settings

    /**
     * saveSystemConfiguration2 and restoreSystemConfiguration flip these two flags as a pair;
     * while systemConfigRestored is true the callbacks stop overriding other apps' changes.
     */
    private boolean systemConfigSaved = false;               // System or other app's Dolby Audio Processing config save flag.
    private boolean systemConfigRestored = false;          // System or other app's Dolby Audio Processing config restored flag.

    /**
     * Thread and handler that run handleMessage off the caller's thread; the handler is bound to
     * this thread's looper.
     */
    ClientHandlerThread handlerThread = null;
    Handler handler = null;

    /**
     * Class names of resumed activities, kept under lock; an empty list means the app counts as in
     * the background. Because names are stored, two instances of one activity class count once,
     * and stopping either removes the entry.
     */
    private final List<String> startedActivities = new ArrayList<String>();
    /**
     * Record which registration path the constructor took, so releaseDolbySurround2 unregisters
     * from the same Application object.
     */
    private boolean activityRegistered = false;
    private boolean serviceRegistered = false;
    private boolean appRegistered = false;
    private boolean appContextRegistered = false;
    private Context  context = null;

    /**
     * Set to the manager itself in the constructor; guards startedActivities and the lifecycle
     * registration.
     */
    private Object lock = null;

    /**
     * Constructor
     *
     * @param context
     * @param profile
     * @param listener
     */
    public DolbyClientManager(Context context, DolbyAudioProcessing.PROFILE profile, DolbyAudioProcessingListener listener) {
        DsLog.debug(TAG, "DsClientManager()");
        // The lock is assigned first so that the synchronized block below has a monitor.
        lock = this;
        if (context == null)
            throw new IllegalArgumentException("Context argument is null");
        if (listener == null)
            throw new IllegalArgumentException("OnDolbyAudioProcessingEventListener argument is null");

        // profileNames is still null here, so resetState skips clearing it; the list is created on
        // the next line.
        resetState();

        // Created even on unsupported devices, so getProfileCount returns 0 there instead of
        // failing.
        profileNames = new ArrayList<String>();

        //
        // Check if Dolby Audio Processing is available on this device
        //
        if (isDolbyAvailable()) {
            // When Dolby is not available none of this block runs: there is no thread, listener
            // stays null, profile stays MOVIE from resetState, and every call that validates
            // initialisation throws.
            integrationAvailable = true;

            this.listener = listener;

            // The thread holds the context only through a weak reference.
            handlerThread = new ClientHandlerThread("DsClientHandlerThread", context);

            //Start the handler thread for doing the Dolby stuff
            handlerThread.start();

            // getLooper() is called after start(), because a thread's looper exists only once the
            // thread runs.
            handler = new Handler(handlerThread.getLooper(), handlerThread);

            if (handlerThread == null || !handlerThread.isAlive())
                throw new RuntimeException("DsClientHandlerThread thread creation failed");

            //Queue the initialisation message
            handler.sendEmptyMessage(MSG_INITIALISE);

            synchronized (lock) {
                try {
                    // For an Activity, its class name is seeded into startedActivities so the app
                    // counts as foreground before any lifecycle callback arrives.
                    if (context instanceof  Activity)
                    {
                        ((Activity)context).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                        startedActivities.add(((Activity) context).getClass().getName());
                        activityRegistered = true;
                        this.context = context;
                        DsLog.debug(TAG, "registerActivityLifecycleCallbacks in " +  ((Activity) context).getClass().getName());
                    }
                    else if (context instanceof Service)
                    {
                        ((Service)context).getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                        serviceRegistered = true;
                        this.context = context;
                        DsLog.debug(TAG, "registerActivityLifecycleCallbacks in " + ((Service) context).getClass().getName());
                    }
                    else if(context instanceof Application)
                    {
                        ((Application)context).registerActivityLifecycleCallbacks(lifecycleCallbacks);
                        appRegistered = true;
                        this.context = context;
                        DsLog.debug(TAG, "registerActivityLifecycleCallbacks in " +  ((Application) context).getClass().getName());
                    }
                    else {
                        ((Application)context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
                        appContextRegistered = true;
                        this.context = context;
                    }
                }
                catch (Throwable ex) {
                    // Any failure here is only logged; startedActivities may then stay empty,
                    // which makes isAppInBackground return true.
                    DsLog.debug(TAG, "registerActivityLifecycleCallbacks exception:" + ex.getMessage());
                }
            }

            // A null profile falls back to MOVIE.
            if( profile !=null )
            this.profile = profile;
            else
            this.profile = DolbyAudioProcessing.PROFILE.MOVIE;
        }

        DsLog.debug(TAG, "/DsClientManager()");
    }


    /**
     * Restore DAP configuration
     *
     * @param scope Restore Option = SCOPE_SYSTEM | SCOPE_APP
     *
     * @return {@link #SUCCESS_CODE} success code; {@link #INVALID_INDEX} invalid index parameter
     */

    private int restoreDolbyConfig(int scope) {
        // Writes a cached state back in a fixed order: the settings into the profile slot, then
        // that profile is made current, then processing is turned on or off. The system scope
        // selects with setProfileIndex, the app scope with applyProfile. Any client exception is
        // logged and rethrown wrapped in RuntimeException.
        DsLog.debug(TAG, "setDolbySurroundConfig(" + scope + ")");
        switch(scope) {
            case SCOPE_SYSTEM:
            {
                try
                {
                    DsLog.debug(TAG, "Restoring System config, DS is: " + systemDsEnabled + " PROFILE is:" + systemProfile);

                    dolbyClient.setProfileSettings(systemProfile, systemSettings);
                    dolbyClient.setProfileIndex(systemProfile);
                    dolbyClient.setDsOn(systemDsEnabled);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Internal Exception. DSClient system settings restore Failed : " + ex.getMessage());
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
                break;
            }
            case SCOPE_APP:
            {
                try
                {
                    DsLog.debug(TAG, "Restoring App config, DS is: " + appDsEnabled + " PROFILE is:" + appProfileIndex);
                    dolbyClient.setProfileSettings(appProfileIndex, appSettings);
                    dolbyClient.applyProfile(appProfileIndex);
                    dolbyClient.setDsOn(appDsEnabled);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Internal Exception. DSClient App settings restore Failed : " + ex.getMessage());
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
                break;
            }
            default:
            {
                // Unknown scope: nothing is written and INVALID_INDEX is returned.
                DsLog.debug(TAG, "/setDolbySurroundConfig() : DSERR");
                return INVALID_INDEX;
            }
        }
        DsLog.debug(TAG, "/setDolbySurrondConfig(" + scope + ")");
        return SUCCESS_CODE;
    }
    /**
     * @description Validates that the initialise method has been called
     */
    private void validateInitialised2()
    {
        // Throws IllegalStateException until onClientConnected2 has completed; getProfileName,
        // getProfile2, isDolbySurroundEnabled2, setProfile2 and setDolbySurroundEnabled2 call it,
        // and the save and restore methods call it when restoreChanged is true.
        DsLog.debug(TAG, "validateInitialised()");
        if (!isDolbySurroundInitialised2())
        {
            Log.e(TAG, "onClientConnected not yet received. Throwing IllegalStateException");
            throw new IllegalStateException("onClientConnected not yet received");
        }
        DsLog.debug(TAG, "/validateInitialised()");
    }

    /**
     * @description Validates that the profile index is within the available profiles
     */
    private void validateProfileIndex2(int profile)
    {
        // Valid range is 0 to count-1: with four names, 4 and -1 both throw
        // IllegalArgumentException, and with no names every index throws because the maximum is
        // -1.
        DsLog.debug(TAG, "validateProfileIndex(" + profile + ")");
        int minProfile = 0;
        int maxProfile = getProfileCount() - 1;

        if ((profile < minProfile) || (profile > maxProfile))
        {
            String error = "Invalid profile index (" + profile + ")";
            Log.e(TAG, error + ". Throwing IllegalArgumentException");
            throw new IllegalArgumentException(error);
        }
        DsLog.debug(TAG, "/validateProfileIndex()");
    }

    /**
     * Check if Dolby Audio Processing is available/supported on this Android device
     *
     * @return True = Dolby Audio Processing available; False = not available/supported
     */
    private static boolean isDolbyAvailable()
    {
        // Availability is decided in two steps: any non-empty value of the 'dolby.ds.state' system
        // property counts as available without its content being checked, and otherwise
        // DsClientFactory.isSupported() decides.
        boolean bAvailable = true;
        String propertyValue = null;

        DsLog.debug(TAG, "checkDolbySurroundIntegrationAvailable()");

        // First, try the Dolby-specific system property 'dolby.ds.state'
        try {
            // SystemProperties is reached by reflection because it is not part of the public SDK;
            // its static get is invoked with the class object as the ignored receiver.
            Class<?> propClass = Class.forName("android.os.SystemProperties"); //android.os.SystemProperties
            Method getMethod = propClass.getMethod("get", new Class[]{String.class});
            propertyValue = (String) getMethod.invoke(propClass, new Object[]{"dolby.ds.state"});
        } catch (ClassNotFoundException cnfe) {
            Log.e(TAG, "android.os.SystemProperties Class Not Found");
        } catch (NoSuchMethodException nsme) {
            Log.e(TAG, "android.os.SystemProperties 'get' Method Not Found");
        } catch (Exception e) {
            Log.e(TAG, "android.os.SystemProperties Check Failed");
            e.printStackTrace();
        }

        // A missing class, a missing method or any invocation error leaves propertyValue null and
        // falls through to the factory check.
        if ((propertyValue == null) || propertyValue.isEmpty()) {
            bAvailable = false;
        } else {
            Log.i(TAG, "SystemProperties.get('dolby.ds.state') is: " + propertyValue);
        }

        // Next, ask the client factory whether this device is supported
        if (!bAvailable) {
            bAvailable = DsClientFactory.isSupported();
        }

        if (!bAvailable) {
            Log.w(TAG, "Dolby Surround Audio Processing Not Available on this Android device");
        }

        DsLog.debug(TAG, "checkDolbySurroundIntegrationAvailable() = " + bAvailable);

        return bAvailable;
    }

    /**
     * Cache  DAP configuration
     *
     * @param scope Cache Option = SCOPE_SYSTEM | SCOPE_APP
     *
     * @return {@link #SUCCESS_CODE} success code; {@link #INVALID_INDEX} invalid index parameter
     */

    private int cacheDolbyConfig(int scope) {
        // Reads the client in the order enabled flag, selected index, then the settings of that
        // index. The app scope does not read the enabled flag, so appDsEnabled keeps its last set
        // value. Client exceptions are wrapped in RuntimeException.
        DsLog.debug(TAG, "getDolbySurroundConfig(" + scope + ")");
        switch(scope) {
            case SCOPE_SYSTEM:
            {
                try
                {
                    systemDsEnabled = dolbyClient.isEnabled();
                    systemProfile = dolbyClient.getSelectedProfile();
                    systemSettings = dolbyClient.getProfileSettings(systemProfile);
                    DsLog.debug(TAG, "Caching System config, DS is: " + systemDsEnabled + " PROFILE is:" + systemProfile);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Internal Exception. DSClient System settings caching Failed : " + ex.getMessage());
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
                break;
            }
            case SCOPE_APP:
            {
                try
                {
                    appProfileIndex = dolbyClient.getSelectedProfile();
                    appSettings = dolbyClient.getProfileSettings(appProfileIndex);
                    DsLog.debug(TAG, "Caching App config, DS is: " + appDsEnabled + " PROFILE is:" + appProfileIndex);
                }
                catch(Exception ex)
                {
                    Log.e(TAG, "Internal Exception. DSClient App settings caching Failed : " + ex.getMessage());
                    ex.printStackTrace();
                    throw new RuntimeException(ex);
                }
                break;
            }
            default:
            {
                DsLog.debug(TAG, "/getDolbySurroundConfig() : DSERR");
                return INVALID_INDEX;
            }
        }
        DsLog.debug(TAG, "/getDolbySurroundConfig()");
        return SUCCESS_CODE;
    }

    /**
     * Foreground is judged only from startedActivities, which the lifecycle callbacks and the
     * Activity case of the constructor fill.
     */
    private boolean isAppInBackground() {
        boolean inbackground = startedActivities.isEmpty();
        String l = startedActivities.toString();
        DsLog.debug(TAG, "isAppInBackground:" + inbackground + " Activitys:" + l);
        return inbackground;
    }

    /**
     * True when Build.MODEL matches one of two listed model strings, ignoring case;
     * onClientConnected2 then starts with processing off.
     */
    private boolean isBlacklistedModel() {
        String currentBuild = Build.MODEL;
        Log.d(TAG, "device build model = " + currentBuild);
        boolean isBlacklist = false;

        if (currentBuild.equalsIgnoreCase("SM-T310") || currentBuild.equalsIgnoreCase("GT-P5210"))
        {
            isBlacklist = true;
        }
        return isBlacklist;
    }

    /**
     * Returns the session fields to defaults; listener, the system snapshot, the handler thread
     * and the handler are left as they are. integrationAvailable becomes false, so isAvailable
     * reports false after a release.
     */
    private void resetState() {
        integrationAvailable = false;
        initialised = false;
        if (profileNames != null)
            profileNames.clear();
        dolbyClient = null;
        appSettings = null;
        appProfileIndex = 0;
        appDsEnabled = DEFAULT_ENABLED;
        systemConfigSaved = false;
        systemConfigRestored = false;
        activityRegistered = false;
        serviceRegistered = false;
        appRegistered = false;
        appContextRegistered = false;
        context = null;
        if(profileIndexMap != null)
            profileIndexMap.clear();
        startedActivities.clear();
        profile =  DolbyAudioProcessing.PROFILE.MOVIE;
    }

    /**
     * Does nothing while already saved, and onClientConnected2 sets systemConfigSaved, so the
     * first call after connecting returns early. Otherwise, with restoreChanged, it snapshots the
     * other apps' state and re-applies this app's cached settings; without it only the flags
     * change.
     */
    public void saveSystemConfiguration2(boolean restoreChanged)
    {
        DsLog.debug(TAG, "saveSystemConfiguration");

        if (systemConfigSaved) {
            DsLog.debug(TAG, "saveSystemConfiguration(). Already saved.");
            return;
        }

        if (restoreChanged) {
            validateInitialised2();

            // Cache system (other app's) Dolby Audio Processing settings
            int success = cacheDolbyConfig(DolbyClientManager.SCOPE_SYSTEM);

            if (success == DolbyClientManager.SUCCESS_CODE) {
                // Restore this app's Dolby Audio Processing Configuration and Settings
                restoreDolbyConfig(DolbyClientManager.SCOPE_APP);
            }
        }

        systemConfigSaved = true;
        systemConfigRestored = false;
        DsLog.debug(TAG, "/saveSystemConfiguration : SAVED!");
    }

    /**
     * A setDsOn status of zero or below counts as success and updates appDsEnabled; a positive
     * status throws, is caught by the catch below and is wrapped a second time, so callers always
     * see a RuntimeException. MSG_ON_ENABLED also reaches this method on the handler thread.
     */
    public void setDolbySurroundEnabled2(boolean enabled) {
        DsLog.debug(TAG, "setDolbySurroundEnabled(" + enabled + ")");
        validateInitialised2();

        try {
            if(dolbyClient.setDsOn(enabled) <= 0) {
                appDsEnabled = enabled;
            }
            else {
                throw new RuntimeException(String.format("Internal DSClient.setDsOn(%b) Failed!", enabled));
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Internal Exception. DSClient.setDsOn(" + enabled + ") Failed : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        DsLog.debug(TAG, "/setDolbySurroundEnabled() " + appDsEnabled);
    }

    /**
     * Set the Dolby Audio Processing Profile
     *
     * @param profile PROFILE
     *
     * @throws IllegalStateException
     */
    public void setProfile2(DolbyAudioProcessing.PROFILE profile) {
        // getIndexForProfile runs before any validation and throws IllegalArgumentException for
        // null; an unknown profile yields -1, which validateProfileIndex2 rejects.
        int profileIndex = getIndexForProfile(profile);

        Log.i(TAG, "setProfile(" + profile.name() + ")");
        validateInitialised2();
        validateProfileIndex2(profileIndex);

        try {

            // The IllegalStateException thrown here is caught by the catch below and reaches the
            // caller wrapped in RuntimeException.
            if (dolbyClient.isEnabled() == false) {
                String error = "Now Dolby Audio Processing is disabled and can't change the profile!";
                Log.e(TAG, error + ". Throwing IllegalStateException");
                throw new IllegalStateException(error);
            }

            dolbyClient.setCurrentProfile(profileIndex);
            dolbyClient.applyProfile(profileIndex);
        } catch (Exception ex) {
            Log.e(TAG, "Internal Exception. DsClient call failed: " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        // Stored only after both client calls succeed; onProfileSelected2 and MSG_PROFILE_CHANGED
        // revert other profile changes to this index.
        appProfileIndex = profileIndex;

        Log.i(TAG, "/setProfile(" + profileIndex + ")");
    }

    /**
     * Settings changes are only logged.
     */
    @Override
    public void onProfileSettingsChanged2(int profile) {

        DsLog.debug(TAG, "onProfileSettingsChanged( profile = " + profile + ")");

    }

    /**
     * Forwards the loss to the listener; initialised and the cached state are not changed.
     */
    @Override
    public void onClientDisconnected2() {
        Log.w(TAG, "onClientDisconnected()");

        if (listener != null)
            listener.onDolbyAudioProcessingClientDisconnected();

        DsLog.debug(TAG, "/onClientDisconnected()");
    }

    /**
     * Callback from Dolby Audio Processing Service informing us that the on/off state has changed
     *
     * @param on on/enabled state
     */
    @Override
    public void onDolbySurroundOn2(boolean on) {
        // If another party flips processing while this app is initialised, not restored, in the
        // foreground and in a different state, the app's value is posted back, e.g. app true and
        // system turned off gives MSG_ON_ENABLED with true. Otherwise the listener hears of it
        // only when the app is in the background.
        if (isAvailable() && isDolbySurroundInitialised2() && (appDsEnabled != on) && (!systemConfigRestored) && !isAppInBackground()) {
            DsLog.debug(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
            Log.w(TAG, " ** Overriding onDolbySurroundOn(" + on + ") with '" + appDsEnabled + "' ** ");
            DsLog.debug(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
            if ((handlerThread != null) && (handlerThread.isAlive())) {
                Message msgOnEnabled = handler.obtainMessage(MSG_ON_ENABLED);
                // The flag is boxed into Message.obj; handleMessage unboxes it before applying it.
                msgOnEnabled.obj = appDsEnabled;
                handler.sendMessage(msgOnEnabled);
            } else {
                Log.e(TAG, "DsClientHandlerThread is not alive.");
            }
        } else if (listener != null) {
            if (isAppInBackground())
                listener.onDolbyAudioProcessingEnabled(on);
        }

        DsLog.debug(TAG, "/onDolbySurroundOn()");
    }

    @Override
    public void onProfileNameChanged2(int profile, String name) {

        // Name changes are only logged; profileNames and profileIndexMap are not refreshed.
        DsLog.debug(TAG, "onProfileNameChanged( profile = " + profile + ", name = " + name + ")");

    }

    /**
     * Callback from a successful service connection to initialise Dolby Audio Processing
     */
    @Override
    public void onClientConnected2() {

        // Each guard throws a plain RuntimeException; the catch below then calls
        // releaseDolbySurround2, so a failed connect clears the listener, resets the state and
        // sends no connected callback.
        DsLog.debug(TAG, "onClientConnected()");

        try {

            //
            // Check that the Dolby Audio Processing instance resources have been initialised
            // before accessing them
            //

            if (profileNames == null) {
                DsLog.debug(TAG, "onClientConnected() FAILED : mDsProfileNames == null");
                throw new RuntimeException();
            }

            if (dolbyClient == null) {
                DsLog.debug(TAG, "onClientConnected() FAILED : mDolbyClient == null");
                throw new RuntimeException();
            }

            if (handlerThread == null) {
                DsLog.debug(TAG, "onClientConnected() FAILED : mHdlThread == null");
                throw new RuntimeException();
            }

            if ((handlerThread != null) && (!handlerThread.isAlive())) {
                DsLog.debug(TAG, "onClientConnected() FAILED : mHdlThread.isAlive() == false");
                throw new RuntimeException();
            }

            Log.i(TAG, "v" + dolbyClient.getMajorVersion() + "." + dolbyClient.getMinorVersion());

            // Both tables are rebuilt from the client's current list, keeping at most
            // MAX_PROFILE_NAMES entries; keys are upper-cased so a client name such as "Movie"
            // matches PROFILE.MOVIE.
            profileNames.clear();
            String[] availableProfiles = dolbyClient.getProfileNames();
            int availableProfileSize = availableProfiles.length;
            int profileSize = (availableProfileSize <= MAX_PROFILE_NAMES) ? availableProfiles.length : MAX_PROFILE_NAMES;
            profileIndexMap.clear();
            for (int i = 0; i < profileSize; i++) {
                    profileNames.add(availableProfiles[i]);
                    profileIndexMap.put(availableProfiles[i].toUpperCase(),i);
            }
            Log.d(TAG," DS Profile and Index : " + profileIndexMap.toString());

            //Cache other apps current Dolby Audio Processing/DS configuration and settings
            systemDsEnabled = dolbyClient.isEnabled();
            systemProfile = dolbyClient.getSelectedProfile();
            systemSettings = dolbyClient.getProfileSettings(systemProfile);

            if(isBlacklistedModel())
            {
                //Disabled by default on these models
                appDsEnabled = false;
            }
            else
            {
                appDsEnabled = true;
            }
            // setDsOn is called only when the app's state differs from the system's; its return
            // status is not checked here.
            if(systemDsEnabled != appDsEnabled)
                dolbyClient.setDsOn(appDsEnabled);

            DsLog.debug(TAG, "onClientConnected() : mApplicationDsEnabled = " + appDsEnabled);

            // Assign our Dolby Audio Processing Profile
            appProfileIndex = getIndexForProfile(profile);
            dolbyClient.setCurrentProfile(appProfileIndex);
            dolbyClient.applyProfile(appProfileIndex);

            // Marks the app configuration as in force, making saveSystemConfiguration2 a no-op
            // until restoreSystemConfiguration runs.
            systemConfigSaved = true;

            // Set last, so validating methods and callback overrides stay disabled until every
            // step above has succeeded.
            initialised = true;

        } catch (Exception ex) {
            Log.e(TAG, "onClientConnected() Exception on Initialisation: " + ex.getMessage());
            ex.printStackTrace();
            releaseDolbySurround2();
            return;
        }

        // Called outside the try block, so an exception from the listener is not turned into a
        // release.
        if (listener != null)
            listener.onDolbyAudioProcessingClientConnected();

        DsLog.debug(TAG, "/onClientConnected()");
    }

    /**
     * An index past the cached names becomes -1 for the listener, e.g. count 4 and profile 5 gives
     * -1, reported as DOLBY_PRIVATE_PROFILE. The override test compares the raw value with
     * appProfileIndex, and MSG_PROFILE_CHANGED carries no data because the handler re-applies
     * appProfileIndex.
     */
    @Override
    public void onProfileSelected2(int profile) {
        int profileIndex;

        if (profile > (getProfileCount() - 1))
            profileIndex = -1;
        else
            profileIndex = profile;

        DsLog.debug(TAG, "onProfileSelected( profile = " + profileIndex + ")");
        if (isAvailable() && isDolbySurroundInitialised2() && (appProfileIndex != profile) && (!systemConfigRestored) && !isAppInBackground()) {
            DsLog.debug(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
            Log.w(TAG, " ** Overriding onProfileSelected(" + profile + ") with '" + appProfileIndex + "' ** ");
            DsLog.debug(TAG, " ** ** ** ** ** *** ** ** ** **  ** ** ** ** ** ** *** ** ** ");
            if ((handlerThread != null) && (handlerThread.isAlive())) {
                Message msgProfileChanged = handler.obtainMessage(MSG_PROFILE_CHANGED);
                handler.sendMessage(msgProfileChanged);
            } else {
                Log.e(TAG, "DsClientHandlerThread is not alive.");
            }
        } else if( listener != null) {
            if (isAppInBackground())
                listener.onDolbyAudioProcessingProfileSelected(getProfileForIndex(profileIndex));
        }

        DsLog.debug(TAG, "/onProfileSelected()");
    }

    /**
     * Get the Dolby Audio Processing Profile name for a specific profile (index)
     *
     * @param profileIndex
     * @return Profile name
     *
     * @throws IllegalStateException
     * @throws IllegalArgumentException
     */
    public String getProfileName(int profileIndex) {
        // The index is range-checked against the cached names, so profileNames.get cannot go out
        // of bounds.
        DsLog.debug(TAG, "getCurrentIndexProfileName(" + profileIndex + ")");
        validateInitialised2();
        validateProfileIndex2(profileIndex);
        DsLog.debug(TAG, "/getCurrentIndexProfileName()");
        return profileNames.get(profileIndex);
    }

    /**
     * Get the count of available Dolby Audio Processing Profiles
     */
    public int getProfileCount() {
        // Does not check initialisation: it is 0 before connecting, after a release and on
        // unsupported devices.
        return profileNames.size();
    }

    /**
     * Get the system's current Dolby Audio Processing Profile
     *
     * @return PROFILE enum value
     *         (Returns DOLBY_PRIVATE_PROFILE if the system profile is not recognised/available)
     *
     * @throws IllegalStateException
     */
    public DolbyAudioProcessing.PROFILE getProfile2() {
        // Reads the client's current selection live, turns values past the cached count into
        // INVALID_INDEX, and stores the result in appProfileIndex, so later overrides revert to
        // the profile selected at the time of this call.
        DsLog.debug(TAG, "getProfile()");
        DolbyAudioProcessing.PROFILE profile;

        int profileCount;
        int profileIndex;

        validateInitialised2();

        try {
            profileCount = getProfileCount();

            profileIndex = dolbyClient.getSelectedProfile();
            profileIndex = (profileIndex > (profileCount - 1)) ? INVALID_INDEX : profileIndex;

            //Cache for invalidation
            appProfileIndex = profileIndex;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Internal Exception. DSClient.getSelectedProfile() Failed : " + ex.getMessage());
            throw new RuntimeException(ex);
        }

        profile = getProfileForIndex(profileIndex);

        Log.i(TAG, "/getProfile() = " + profile.name());
        return profile;
    }

    /**
     * Linear search of the map values for the index; with no match, such as -1 or an empty map,
     * the result is DOLBY_PRIVATE_PROFILE. The matched key goes to PROFILE.valueOf, so it must
     * equal an enum constant name.
     */
    public DolbyAudioProcessing.PROFILE getProfileForIndex(int index) {
        DolbyAudioProcessing.PROFILE profile = DolbyAudioProcessing.PROFILE.DOLBY_PRIVATE_PROFILE;

        for (Map.Entry<String, Integer> entry: profileIndexMap.entrySet()) {
            String pName = entry.getKey();
            int indexValue = entry.getValue();
            if(indexValue == index)
            {
                profile =  DolbyAudioProcessing.PROFILE.valueOf(pName);
                break;
            }
        }
        return profile;
    }

    /**
     * Works before initialisation, but profileIndexMap is empty then, so every profile gives
     * NO_PROFILE_INDEX.
     */
    public int getIndexForProfile(DolbyAudioProcessing.PROFILE profile) {
        if(profile == null)
            throw new IllegalArgumentException("Profile argument is null");
        if(profileIndexMap == null)
            throw new RuntimeException();
        else if(profileIndexMap.containsKey(profile.name()))
                return profileIndexMap.get(profile.name());
        else
            return NO_PROFILE_INDEX;
    }

    /**
     * Indicates whether Dolby Audio Processing is available on this device
     *
     * @return true if available
     */

    public boolean isAvailable() {
        // False on unsupported devices and after releaseDolbySurround2, because resetState clears
        // the flag.
        return integrationAvailable;
    }

    /**
     * Get Dolby Audio Processing on/off enabled state
     *
     * @return true if enabled
     *
     * @throws IllegalStateException
     */

    public boolean isDolbySurroundEnabled2() {
        // Asks the client for the live state rather than returning appDsEnabled, so it reflects
        // changes made by others that were not overridden.
        DsLog.debug(TAG, "isDolbySurroundEnabled()");

        boolean enabled = false;

        validateInitialised2();

        try {
            enabled = dolbyClient.isEnabled();
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Internal Exception. DSClient.getDsOn() Failed : " + ex.getMessage());
            throw new RuntimeException(ex);
        }
        Log.i(TAG, "/isDolbySurroundEnabled() " + enabled);
        return enabled;
    }

    /**
     * Indicates whether the API has been initialised
     *
     * @return True = API initialised; False = API _not_ initialised
     *
     * This method does not throw IllegalStateException
     */

    public boolean isDolbySurroundInitialised2() {
        DsLog.debug(TAG, "isDolbySurroundInitialised() = " + initialised);
        return initialised;
    }

    /**
     * Release the Dolby Audio Processing API resources
     */

    public void releaseDolbySurround2() {
        // Each step logs its own failure and continues, so the client release, thread quit,
        // unregistering and reset all run even when the system restore throws. The listener is
        // cleared first, and the snapshot is written back only if initialisation had completed.
        DsLog.debug(TAG, "releaseDolbySurround()");
        listener = null;
        if(isDolbySurroundInitialised2()) {
            //Restore system Dolby Audio Processing config and settings
            try {
                restoreDolbyConfig(DolbyClientManager.SCOPE_SYSTEM);
            } catch (Exception ex) {
                Log.e(TAG, "Internal Exception. DSClient system restore Failed : " + ex.getMessage());
            }
        }
        if (dolbyClient != null) {
            try {
                dolbyClient.release();

            } catch (Exception ex) {
                Log.e(TAG, "Internal Exception. DSClient.release() Failed : " + ex.getMessage());
            }
        }

        if ((handlerThread != null) && handlerThread.isAlive()) {
            DsLog.debug(TAG, "releaseDolbySurround() : quitting handler thread");
            handlerThread.quit();
        }
        // The registration flag chosen in the constructor selects the Application to unregister
        // from; with no flag set nothing is unregistered.
        synchronized (lock) {
            try {
                if (activityRegistered && context != null) {
                    ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    DsLog.debug(TAG, "unregisterActivityLifecycleCallbacks in " + ((Activity) context).getClass().getName());
                } else if (serviceRegistered && context != null) {
                    ((Service) context).getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    DsLog.debug(TAG, "unregisterActivityLifecycleCallbacks in " + ((Service) context).getClass().getName());
                } else if (appRegistered && context != null) {
                    ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                    DsLog.debug(TAG, "unregisterActivityLifecycleCallbacks in " + ((Application) context).getClass().getName());
                } else if( appContextRegistered && context != null) {
                    ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
            }
            catch (Throwable ex) {
                DsLog.debug(TAG, "unregisterActivityLifecycleCallbacks exception:" + ex.getMessage());
            }
        }

        resetState();

        DsLog.debug(TAG, "/releaseDolbySurround()");
    }

    /**
     * Counterpart of saveSystemConfiguration2 and returns early when nothing is saved. With
     * restoreChanged it writes the other apps' snapshot back; in either case systemConfigRestored
     * becomes true, which stops onDolbySurroundOn2 and onProfileSelected2 from overriding.
     */
    public void restoreSystemConfiguration(boolean restoreChanged) {
        DsLog.debug(TAG, "restoreSystemConfiguration");

        if (!systemConfigSaved) {
            DsLog.debug(TAG, "/restoreSystemConfiguration. Already restored.");
            return;
        }

        if (restoreChanged) {
            validateInitialised2();
            restoreDolbyConfig(DolbyClientManager.SCOPE_SYSTEM);
        }

        systemConfigSaved = false;
        systemConfigRestored = true;
        DsLog.debug(TAG, "/restoreSystemConfiguration : RESTORED!");
    }

    /**
     * Internal class to offload Dolby Audio Processing onto a new thread
     */
    private class ClientHandlerThread extends HandlerThread implements Handler.Callback {
        /**
         * Weak, so the thread does not keep the caller's context from being collected.
         */
        private WeakReference<Context> contextRef = null;

        public ClientHandlerThread(String name, Context context) {
            super(name);
            contextRef = new WeakReference<Context>(context);
        }

        /**
         * Callback handler method
         *
         * @param msg A {@link android.os.Message Message} object
         *
         * @return True if no further handling is desired
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Runs on the handler thread; it always returns true, marking every message as
            // handled.
            switch(msg.what) {
                case MSG_INITIALISE: {
                    DsLog.debug(TAG, "handleMessage CurrentThread = " + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
                    // If the context has already been collected, no client is created and
                    // dolbyClient stays null.
                    Context ctx = contextRef.get();
                    if (ctx != null) {
                        // The factory receives this manager as its DsClientListener.
                        dolbyClient = DsClientFactory.create(ctx, DolbyClientManager.this);
                        dolbyClient.initialise();
                    }
                    break;
                }

                case MSG_ON_ENABLED: {
                    //Override set to App value
                    if (isAvailable() && isDolbySurroundInitialised2()) {
                        // State is checked again on arrival because the manager may have been
                        // released between posting and handling this message.
                        boolean enabled = (Boolean) msg.obj;
                        DsLog.debug(TAG, "handleMessage( MSG_ON_ENABLED on = " + enabled + " )");
                        setDolbySurroundEnabled2(enabled);
                    }
                    break;
                }

                case MSG_PROFILE_CHANGED: {
                    //Reset back to restored app Dolby Audio Processing profile index
                    if (isAvailable() && isDolbySurroundInitialised2()) {
                        DsLog.debug(TAG, "handleMessage( MSG_PROFILE_CHANGED, reset the profile index to " + appProfileIndex + " )");
                        try {
                            // Only applyProfile is used here; setCurrentProfile is not called
                            // again.
                            dolbyClient.applyProfile(appProfileIndex);
                        } catch (Exception ex) {
                            Log.e(TAG, "Internal Exception. DsClient call failed: " + ex.getMessage());
                            // The wrapped exception is thrown out of handleMessage on the handler
                            // thread.
                            throw new RuntimeException(ex);
                        }
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Keeps startedActivities up to date: only resume adds and stop removes, both under lock; the
     * other callbacks do nothing.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            synchronized (lock) {
                String strActivity = activity.getClass().getName();
                DsLog.debug(TAG, "onActivityResumed: " + strActivity);
                // The contains check keeps one entry per activity class, even when it is resumed
                // several times.
                if (!startedActivities.contains(strActivity))
                {
                    startedActivities.add(strActivity);
                    DsLog.debug(TAG, "Activitys:" + startedActivities.toString());
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            synchronized (lock) {
                String strActivity = activity.getClass().getName();
                DsLog.debug(TAG, "onActivityStopped: " + strActivity);
                if (startedActivities.contains(strActivity))
                {
                    startedActivities.remove(strActivity);
                    DsLog.debug(TAG, "Activitys:" + startedActivities.toString());
                }
            }
        }
    }

    /**
     * Field initialisers run before the constructor body, so this object already exists when the
     * constructor registers it.
     */
    private ActivityTracker lifecycleCallbacks = new ActivityTracker();
}
