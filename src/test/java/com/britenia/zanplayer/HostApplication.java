package com.britenia.zanplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.britenia.zanplayer.base.ZanplayerApplication;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

import app.display.PlayLogger;
import stub.server.MusicServer;

/**
 * The host's part of a run: the stand-in music service, the "host" preference that points the app
 * at it (written before the application reads it) and the audio device that plays what it is given.
 */
public class HostApplication extends ZanplayerApplication {

    private static MusicServer server;

    public static synchronized MusicServer server() {
        if (server == null) {
            try {
                server = new MusicServer(System.getProperty("stub.keystore", "target/stub-server.p12"), "changeit", 0);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        PlayLogger.put(base, "host", server().hostPreference());
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(20000, 0));
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
