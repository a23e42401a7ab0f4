package com.zalsalin.dap;

import android.content.Context;
import android.media.dolby.DolbySurroundClient;
import android.media.dolby.DsClientSettings;
import android.media.dolby.IDsClientEvents;
import android.util.Log;

/**
 * Wraps the Dolby Surround 0.7 client accessor
 * behind the common DolbyClient interface
 *
 */
class DsClient07Wrapper implements DolbyClient, IDsClientEvents {
    private static final String TAG = "DsClient07Wrapper";
    private static final String DS_VERSION = "DS.0.7";
    private static final String APP_VERSION = "APPv1 version v1.0.2";
    /**
     * Stays null if construction below fails. Each try block then catches the resulting
     * NullPointerException and returns its default value.
     */
    private DolbySurroundClient client = null;
    /**
     * True only between the service's connect callback and a disconnect or release. setDsOn
     * checks it before touching the client.
     */
    private boolean connected = false;
    /**
     * True from a successful bind in initialise until release.
     */
    private boolean bound = false;
    private Context context = null;
    private DsClientListener listener = null;

    public DsClient07Wrapper(Context context, DsClientListener listener) {
        connected = false;
        this.context = context;
        this.listener = listener;
        // Failures are logged, not thrown, so the wrapper is always constructed, even without a
        // usable client.
        try {
            client = new DolbySurroundClient();
            Log.i(TAG,
                    "DS client0.7 created, thread:" + Thread.currentThread().getName() + " id:"
                    + Thread.currentThread().getId());
        } catch (Exception e) {
            Log.e(TAG, "Exception creating DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /* IDsClientEvents implementation */
    
    /**
     * Called when Dolby Surround on state changes
     *
     * @param on state
     */
    public void onDolbySurroundOn(boolean on) {
        DsLog.debug(TAG, "-> onDolbySurroundOn");
        // The listener is used without a null check in every event, so it must be non-null.
        listener.onDolbySurroundOn2(on);
    }


    /**
     * Called when Dolby Surround profile name changes
     *
     * @param profile index
     * @param name    new name of the profile
     */
    public void onProfileNameChanged(int profile, String name) {
        listener.onProfileNameChanged2 (profile, name);
    }



    /**
     * Called when Dolby Surround selected profile changes
     *
     * @param profile index
     */
    public void onProfileSelected(int profile) {
        DsLog.debug(TAG, "-> onProfileSelected");
        listener.onProfileSelected2 (profile);
    }

    /**
     * Called when Dolby Surround profile settings changes
     *
     * @param profile index
     */
    public void onProfileSettingsChanged(int profile) {
        DsLog.debug(TAG, "-> onProfileSettingsChanged");
        listener.onProfileSettingsChanged2 (profile);
    }

    /**
     * Called when the client is connected to the service
     */
    public void onClientConnected() {
        Log.d(TAG,
                "-> onClientConnected " + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        // Set before notifying so the listener may call setDsOn from inside onClientConnected2 and
        // get past its connection check.
        connected = true;
        listener.onClientConnected2();
        DsLog.debug(TAG, "<- onClientConnected:" + connected);
    }

    /**
     * Called when the client is disconnected from the service
     */
    public void onClientDisconnected() {
        DsLog.debug(TAG, "-> onClientDisconnected");
        // Cleared before notifying, so calls made from the listener already see the disconnected
        // state.
        connected = false;
        listener.onClientDisconnected2();
        DsLog.debug(TAG, "<- onClientDisconnected:" + connected);
    }


    /* DolbyClient helper methods */

    /**
     * Checks whether the profile has been modified
     *
     * @param profile index
     * @return true if modified, false otherwise or on error
     */
    @Override
    public boolean isProfileEnabled(int profile) {
        // An exception reads as false, the same as an unmodified profile.
        boolean enabled = false;
        try {
            enabled = client.isProfileModified(profile);
        } catch (Exception e) {
            Log.e(TAG, "Exception checking DS profile '" + profile + "' is modified: " + e.getMessage());
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * Get selected profile index
     *
     * @return index
     */
    @Override
    public int getSelectedProfile() {
        // A failed query returns 0, which cannot be told apart from profile 0.
        int index = 0;
        try {
            index = client.getSelectedProfile();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile : " + e.getMessage());
            e.printStackTrace();
        }
        return index;
    }

    /**
     * Set profile index IEQ equaliser
     *
     * @param index of profile
     * @param profile IEQ preset
     */
    @Override
    public void setProfileValue(int index, int profile) {
        try {
            client.setIeqPreset(index, profile);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS IEQ preset '" + profile + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * isEnabled - Retrieve the DS on/off
     *
     * @return true if ds is on else false
     */
    @Override
    public boolean isEnabled() {
        boolean enabled = false;
        try {
            enabled = client.getDolbySurroundOn();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS client on state : " + e.getMessage());
            e.printStackTrace();
        }
        return enabled;
    }

    /**
     * GetProfileNames - Retrieves the names of the Dolby Surround Profiles
     *
     * @return Profile names
     */
    @Override
    public String[] getProfileNames() {
        // Null when the query fails, so callers must check before iterating.
        String[] names = null;
        try {
            names = client.getProfileNames();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile names : " + e.getMessage());
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Get Profile Settings
     *
     * @param profile index
     * @return profile settings
     */
    @Override
    public Object getProfileSettings(int profile) {
        DsClientSettings settings = null;
        try {
            settings = client.getProfileSettings(profile);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
        return settings;
    }

    /**
     * Get profile count
     *
     * @return profile count
     */
    @Override
    public int getProfileCount() {
        // 0 on failure, so a loop over the profiles runs no times.
        int count = 0;
        try {
            count = client.getProfileCount();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage());
            e.printStackTrace();
        }
        return count;
    }

    /**
     * setDsOn - Set the DS on/off state
     *
     * @param on on/off
     * @return 0 if the state was applied, 1 otherwise
     */
    @Override
    public int setDsOn(boolean on) {

        // Returns 1 without touching the client until the connect callback has arrived.
        if (!connected) {
			return 1;
		}

        // Returns 1 if any call below throws.
        boolean on1 = false;

        try {
            // This message, and the extra state read inside it, is built even when debug output is
            // off. If that read throws, the set is skipped.
            DsLog.debug (TAG, "->setDsOn on/off:" + client.getDolbySurroundOn() + " changed to:" + on);

            client.setDolbySurroundOn(on);
            // Reads the state back so the result reflects what the service holds, not what was
            // requested.
            on1 = client.getDolbySurroundOn();
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS client " + (on ? "on" : "off") + " : " + e.getMessage());
            return 1;
        }
        return (on1 == on)? 0:1;
    }

    /**
     * SetProfileSettings - Sets profile settings
     *
     * @param index of profile
     * @param settings profile settings
     */
    @Override
    public void setProfileSettings(int index, Object settings) {
        // Any other type, null included, is ignored without logging.
        if (!(settings instanceof DsClientSettings)) {
            return;
        }
        try {
            client.setProfileSettings(index, (DsClientSettings) settings);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * SetProfileName - Sets a new name for the given Profile
     *
     * @param index of profile
     * @param name  of profile
     */
    @Override
    public void setProfileName(int index, String name) {
        try {
            client.setProfileName(index, name);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile '" + index + "' name : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the IEQ preset of the profile
     *
     * @param index of profile
     * @return IEQ preset
     */
    @Override
    public int getProfileType(int index) {
        // 0 on failure, so callers cannot tell this apart from a preset of 0.
        int result = 0;
        try {
            result = client.getIeqPreset(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Release
     */
    @Override
    public void release() {
        // Does nothing unless initialise bound the service.
        if (bound) {
            DsLog.debug (TAG, "Unbinding DS0.7 client");
            // Cleared first, so a second release does nothing.
            bound = false;
            connected = false;
            client.setEventListener(null);
            client.unBindFromRemoteRunningService(context);
        }
    }

    /**
     * Initialise
     */
    @Override
    public void initialise() {
        try {
            Log.i(TAG, "Binding DS0.7 Service");
            // Registered before binding so it is in place when the connect event arrives.
            client.setEventListener(this);
            client.bindToRemoteRunningService(this.context);
            bound = true;
        } catch (Exception e) {
            Log.e(TAG, "Exception binding DS client: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Returns the major DS version
     *
     * @return String
     */
    @Override
    public String getMajorVersion() {
        // Returns a fresh copy on each call, so compare results with equals, not identity.
        return new String(DS_VERSION);
    }

    /**
     * Returns the minor APP version
     *
     * @return String
     */
    @Override
    public String getMinorVersion() {
        return new String(APP_VERSION);
    }

    /**
     * setProfileIndex method selecting profile at index
     *
     * @param index of profile
     */
    @Override
    public void setProfileIndex(int index) {
        try {
            client.setSelectedProfile(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception selecting DS profile '" + index + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * applyProfile method selecting profile at index
     *
     * @param index of profile
     */
    @Override
    public void applyProfile(int index) {
        // Only selects the profile; nothing else is applied.
        setProfileIndex(index);
    }

    /**
     * Resets profile at index
     *
     * @param index of profile
     */
    @Override
    public void setCurrentProfile(int index) {
        // Despite the method name, this resets the profile at index rather than selecting it.
        try {
            client.resetProfile(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception resetting DS profile '" + index + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Set Notifications Enabled
     *
     * @param enabled
     */
    @Override
    public void setNotificationsEnabled(boolean enabled) {
        // Not applicable to 0.7 client
    }

    /**
     * Gets capabilities
     *
     * @return Integer array of supported property identifiers
     */
    @Override
    public int[] getCapabilities() {
        // Not applicable to 0.7 client
        return null;
    }

    /**
     * Gets property values for given property
     *
     * @param name
     * @param values
     */
    @Override
    public void getPropertyValues(String name, int[] values) {
        // Not applicable to 0.7 client
    }

    /**
     * Gets int values for given property
     *
     * @param propertyId
     * @return int array of property values
     */
    @Override
    public int[] getPropertyInts(String propertyId) {
        // Not applicable to 0.7 client
        return null;
    }

    /**
     * Set equalizer controls
     *
     * @param index of profile
     * @param group
     * @param gainValues
     */
    @Override
    public  void setEqualizerGains(int index, int group, float[] gainValues) {
        // Not applicable to 0.7 client
    }

    /**
     * Get equalizer controls
     *
     * @param index of profile
     * @param group
     * @return float array of gain values
     */
    @Override
    public float[] getEqualizerGains(int index, int group) {
        // Not applicable to 0.7 client
        return null;
    }

    /**
     * Get the type of device
     *
     * @return type of device supported
     */
    @Override
    public int getDeviceType() {
        // Not applicable to 0.7 client
        return 0;
    }

}
