package com.zalsalin.dap;

import android.content.Context;
import android.media.dolby.DsClient;
import android.media.dolby.DsClientSettings;
import android.media.dolby.IDsClientEvents;
import android.util.Log;

/**
 * Wraps the Dolby Surround 1.x client accessor
 * behind the common DolbyClient interface
 *
 */
class DsClient1Wrapper implements DolbyClient, IDsClientEvents {
    private static final String TAG = "DsClient07Wrapper";
    private static final String DS_VERSION = "DS.1.x";
    private static final String APP_VERSION = "APPv1 version v1.x";
    /**
     * Stays null if construction below fails. Every try block then catches the
     * NullPointerException and falls back to its default.
     */
    private DsClient ds = null;
    /**
     * Set only by the service's connect callback. Cleared by a disconnect or by release, and
     * checked by setDsOn.
     */
    private boolean connected = false;
    /**
     * Set once initialise has bound to the service. Cleared and checked by release.
     */
    private boolean bound = false;
    private Context context = null;
    private DsClientListener listener = null;

    public DsClient1Wrapper(Context context, DsClientListener listener) {
        connected = false;
        this.context = context;
        this.listener = listener;
        // Errors are logged rather than thrown, so the wrapper always exists even when no client
        // could be created.
        try {
            ds = new DsClient();
            Log.i(TAG,
                    "DS client1.0 created, thread:" + Thread.currentThread().getName() + " id:"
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
        // Every event forwards to the listener without a null check, so a non-null listener is
        // required.
        listener.onDolbySurroundOn2(on);
    }

    /**
     * Called when Dolby Surround profile name changes
     *
     * @param profile index
     * @param name    new name of the profile
     */
    public void onProfileNameChanged(int profile, String name) {
        listener.onProfileNameChanged2(profile, name);
    }

    /**
     * Called when Dolby Surround selected profile changes
     *
     * @param profile index
     */
    public void onProfileSelected(int profile) {
        DsLog.debug(TAG, "-> onProfileSelected");
        listener.onProfileSelected2(profile);
    }

    /**
     * Called when Dolby Surround profile settings changes
     *
     * @param profile index
     */
    public void onProfileSettingsChanged(int profile) {
        DsLog.debug(TAG, "-> onProfileSettingsChanged");
        listener.onProfileSettingsChanged2(profile);
    }

    /**
     * Called when the client is connected to the service
     */
    public void onClientConnected() {
        Log.d(TAG,
                "-> onClientConnected " + Thread.currentThread().getName() + " id:" + Thread.currentThread().getId());
        // Set before the listener is told, so a setDsOn call made inside onClientConnected2 passes
        // the connection check.
        connected = true;
        listener.onClientConnected2();
        DsLog.debug(TAG, "<- onClientConnected:" + connected);
    }

    /**
     * Called when the client is disconnected from the service
     */
    public void onClientDisconnected() {
        DsLog.debug(TAG, "-> onClientDisconnected");
        // Cleared before the listener is told, so anything it calls already sees the disconnected
        // state.
        connected = false;
        listener.onClientDisconnected2();
        DsLog.debug(TAG, "<- onClientDisconnected:" + connected);
    }

    /* DolbyClient helper methods */

    /**
     * Checks whether the profile has been modified
     *
     * @param index of profile
     * @return true if modified, false otherwise or on error
     */
    @Override
    public boolean isProfileEnabled(int index) {
        // Any exception yields false, identical to the result for an unmodified profile.
        boolean onState = false;
        try {
            onState = ds.isProfileModified(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception checking DS profile '" + index + "' is modified: " + e.getMessage());
            e.printStackTrace();
        }
        return onState;
    }

    /**
     * Set profile index IEQ equaliser
     *
     * @param index of profile
     * @param ieqPreset IEQ preset
     */
    @Override
    public void setProfileValue(int index, int ieqPreset) {
        try {
            ds.setIeqPreset(index, ieqPreset);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS IEQ preset '" + ieqPreset + "' : " + e.getMessage());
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
        boolean onState = false;
        try {
            onState = ds.getDsOn();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS client on state : " + e.getMessage());
            e.printStackTrace();
        }
        return onState;
    }

    /**
     * GetProfileNames - Retrieves the names of the Dolby Surround Profiles
     *
     * @return Profile names
     */
    @Override
    public String[] getProfileNames() {
        // Null if the query fails; callers must handle that before use.
        String[] profileNames = null;
        try {
            profileNames = ds.getProfileNames();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile names : " + e.getMessage());
            e.printStackTrace();
        }
        return profileNames;
    }

    /**
     * Get Profile Settings
     *
     * @param index of profile
     * @return profile settings
     */
    @Override
    public Object getProfileSettings(int index) {
        DsClientSettings profileSettings = null;
        try {
            profileSettings = ds.getProfileSettings(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
        return profileSettings;
    }

    /**
     * Get profile count
     *
     * @return profile count
     */
    @Override
    public int getProfileCount() {
        // Falls back to 0 on error, so iteration over profiles does nothing.
        int numOfProfile = 0;
        try {
            numOfProfile = ds.getProfileCount();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting number of DS profiles : " + e.getMessage());
            e.printStackTrace();
        }
        return numOfProfile;
    }

    /**
     * setDsOn - Set the DS on/off state
     *
     * @param on on/off
     * @return 0 if the state was applied, 1 otherwise
     */
    @Override
    public int setDsOn(boolean on) {
        // Returns 1 and leaves the client alone until the connect callback has been received.
        if (!connected) {
			return 1;
		}

        // Returns 1 if any call below throws.
        boolean on1 = false;

        try {
            // The concatenation, including this extra state read, happens even with debug output
            // off. An exception here skips setDsOn.
            DsLog.debug (TAG, "->setDsOn on/off:" + ds.getDsOn() + " changed to:" + on);

            ds.setDsOn(on);
            // Reading the state back makes the result report the service's actual state, not the
            // request.
            on1 = ds.getDsOn();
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
        // Non-DsClientSettings arguments, including null, are dropped silently.
        if (!(settings instanceof DsClientSettings)) {
            return;
        }
        try {
            ds.setProfileSettings(index, (DsClientSettings)settings);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile settings : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * SetProfileIndex - Sets the current profile
     *
     * @param index - index of profile
     */
    @Override
    public void setProfileIndex(int index) {
        try {
            ds.setSelectedProfile(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception selecting DS profile '" + index + "' : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * GetProfileIndex
     *
     * @return index of active profile
     */
    @Override
    public int getSelectedProfile() {
        // 0 on failure, indistinguishable from profile 0.
        int profileIndex = 0;

        try {
            profileIndex = ds.getSelectedProfile();
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS profile : " + e.getMessage());
            e.printStackTrace();
        }
        return profileIndex;
    }

    /**
     * SetProfileName - Sets a new name for the given Profile
     *
     * @param index       of profile
     * @param profileName of profile
     */
    @Override
    public void setProfileName(int index, String profileName) {
        try {
            ds.setProfileName(index, profileName);
        } catch (Exception e) {
            Log.e(TAG, "Exception setting DS profile '" + index + "' name : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the IEQ preset of the profile
     *
     * @param index of profile
     * @return IEQ preset, 0 on error
     */
    @Override
    public int getProfileType(int index) {
        // A failure returns 0, which callers cannot distinguish from a preset value of 0.
        int profileType = 0;
        try {
            profileType = ds.getIeqPreset(index);
        } catch (Exception e) {
            Log.e(TAG, "Exception getting DS IEQ preset : " + e.getMessage());
            e.printStackTrace();
        }
        return profileType;
    }

    /**
     * Release
     */
    @Override
    public void release() {
        // Without a prior successful bind this is a no-op.
        if (bound) {
            DsLog.debug (TAG, "Unbinding DS1.0 client");
            // Cleared before unbinding, so repeated calls do nothing.
            bound = false;
            connected = false;
            ds.setEventListener(null);
            ds.unBindFromRemoteRunningService(context);
        }
    }

    /**
     * Initialise
     */
    @Override
    public void initialise() {
        try {
            Log.i(TAG, "Binding DS1.0 Service");
            // Set before binding so the connect event has somewhere to go.
            ds.setEventListener(this);
            ds.bindToRemoteRunningService(this.context);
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
        // Returns a new String each time, so compare results with equals.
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
     * applyProfile method selecting profile at index
     *
     * @param index of profile
     */
    @Override
    public void applyProfile(int index) {
        // Same as setProfileIndex; no other settings are pushed.
        setProfileIndex(index);
    }

    /**
     * Resets profile at index
     *
     * @param index of profile
     */
    @Override
    public void setCurrentProfile(int index) {
        // Resets the profile at index, whatever the method name suggests; the selection is
        // unchanged.
        try {
            ds.resetProfile(index);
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
        // Not supported by this client
    }

    /**
     * Gets capabilities
     *
     * @return Integer array of supported property identifiers
     */
    @Override
    public int[] getCapabilities() {
        // Not supported by this client
        return null;
    }

    /**
     * Gets property values for given property
     *
     * @param propertyId
     * @param values
     */
    @Override
    public void getPropertyValues(String propertyId, int[] values) {
        // Not supported by this client
    }

    /**
     * Gets int values for given property
     *
     * @param propertyId
     * @return int array of property values
     */
    @Override
    public int[] getPropertyInts(String propertyId) {
        // Not supported by this client
        return null;
    }

    /**
     * Set equalizer controls
     *
     * @param index
     * @param group
     * @param gainValues
     */
    @Override
    public  void setEqualizerGains(int index, int group, float[] gainValues) {
        // Not supported by this client
    }

    /**
     * Get equalizer controls
     *
     * @param index
     * @param group
     * @return float array of gain values
     */
    @Override
    public float[] getEqualizerGains(int index, int group) {
        // Not supported by this client
        return null;
    }

    /**
     * Get the type of device
     *
     * @return type of device supported
     */
    @Override
    public int getDeviceType() {
        // Not supported by this client
        return 0;
    }

}
