// Stand-in for the Dolby Surround 0.7 framework of some devices, which no machine here has: no service to bind, so nothing connects.
package android.media.dolby;

/**
 * The 0.7 client has the 1.x client's members (DsClient's stand-in, which it takes) and names the
 * on switch its own way. With no Dolby service, surround is off and setting it does nothing.
 */
public class DolbySurroundClient extends DsClient {

    public boolean getDolbySurroundOn() {
        return false;
    }

    public void setDolbySurroundOn(boolean on) {
    }
}
