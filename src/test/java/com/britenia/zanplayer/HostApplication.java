package com.britenia.zanplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.business.player.PlayerManager2;
import com.britenia.zanplayer.business.player.PlayerService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.display.PlayLogger;
import stub.server.MusicServer;

/**
 * The host's part of a run: the stand-in music service, the "host" preference that points the app
 * at it (written before the application reads it), the audio device that plays what it is given,
 * a fresh process (the player's singleton starts anew) and the binding of the player's service.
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
        try {
            Field instance = PlayerManager2.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, PlayerService.class),
                Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent()));
    }

    /** Runs the main looper until done holds, for at most thirty seconds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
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
