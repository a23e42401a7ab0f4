package com.zalsalin.dap;

//Define the Dolby Surround Client Control API.
interface DolbyClient {

    // SCOPE(s) constants for Get/Set the currently selected profile properties.
    final static int SCOPE_SYSTEM_PARAM = 0;
    /**
     * Same values as DolbyClientManager.SCOPE_SYSTEM (0) and SCOPE_APP (1).
     */
    final static int SCOPE_APP_PARAM = 1;

    // Initialise the Dolby client connection; release() frees it later.
    void initialise();

    // Release our Dolby client connection, and associated resources.
    void release();

    // Enable/Disable the Dolby processing.
    // Returns a status code; values above zero indicate failure.
    int setDsOn(boolean set);

    // Query if the Dolby processing is enabled.
    boolean isEnabled();

    // Enable/Disable notifications.
    void setNotificationsEnabled(boolean set);

    /////
    // profile Properties
    // Set and Get the currently selected profile index
    /////

    // Get the currently selected profile index.
    int getSelectedProfile();

    // Set (select) the current profile index.
    void setProfileIndex(int index);

    // Set the current profile.
    void setCurrentProfile(int index);

    // Update the settings of the profile at the specified index.
    void setProfileSettings(int index, Object obj);

    // Return the settings of the profile at the specified index.
    Object getProfileSettings(int index);

    // Apply the passed-in profile.
    // @param index the profile index to apply
    void applyProfile(int index);

    // Get the current profile names.
    String[] getProfileNames();

    // Set the profile name at the specified index.
    void setProfileName(int index, String name);

    // Get the total number of profiles.
    int getProfileCount();

    // Get the profile type.
    int getProfileType(int index);

    // Get the profile enabled state.
    boolean isProfileEnabled(int index);

    // Set the profile parameter at the specified index.
    void setProfileValue(int index, int jValue);

    /////
    // Equaliser Property
    // Get and Set the Equaliser and its user gain controls.
    /////

    // Return the equaliser user mode gain.
    float[] getEqualizerGains(int nGains, int type);

    // Set the equaliser user mode gains.
    void setEqualizerGains( int nGains, int type, float[] gains);


    /////
    // Property Interface
    // This is used to Get and Set some underlying profile, device and configurable values.
    /////

    // Return an array of int capabilities.
    int[] getCapabilities();

    /**
     * Returns the device type as a raw int; this interface declares no named constants for it.
     */
    int getDeviceType();

    // Return an array of int values, given a property particular string.
    int[] getPropertyInts(String property);

    // Pass an array of int values for a property particular string.
    void getPropertyValues(String property, int[] ints);


    /////
    // Version Interface
    /////
    String getMajorVersion();
    /**
     * Both parts are strings; DolbyClientManager joins them as "v<major>.<minor>" only for a log
     * line.
     */
    String getMinorVersion();
}
