// Stand-in for the Dolby Surround 1.3+ framework of some devices, which no machine here has: a profile's settings.
package android.dolby;

public class DsClientSettings {
}
