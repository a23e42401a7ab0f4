// Stand-in for the Dolby Surround 0.7 and 1.x framework of some devices, which no machine here has: the client's events.
package android.media.dolby;

public interface IDsClientEvents {

    void onClientConnected();

    void onClientDisconnected();

    void onDolbySurroundOn(boolean on);

    void onProfileNameChanged(int profile, String name);

    void onProfileSelected(int profile);

    void onProfileSettingsChanged(int profile);
}
