// Stand-in for the Dolby Surround 1.3+ framework of some devices, which no machine here has: the client's events.
package android.dolby;

public interface IDsClientEvents {

    void notifyClientConnected();

    void notifyClientDisconnected();

    void notifyDolbySurroundOn(boolean on);

    void notifyEqSettingsChanged(int modeIndex, int profileIndex);

    void notifyProfileNameChanged(int profileIndex, String name);

    void notifyProfileSelected(int profileIndex);

    void notifyProfileSettingsChanged(int profileIndex);
}
