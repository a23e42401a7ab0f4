// Stand-in for the Dolby Surround 0.7 and 1.x framework of some devices, which no machine here has: a profile's settings.
package android.media.dolby;

public class DsClientSettings {
}
