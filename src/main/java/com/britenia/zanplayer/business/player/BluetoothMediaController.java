/*
 * Binds a MediaBrowser to the Bluetooth AVRCP controller's browser service, then uses that
 * service's session to send play, pause, previous and next commands. connectBrowser must run
 * first. Its connection callback builds the MediaController from the session token, and
 * sendCommand refuses to act until that has happened. Failed connections are retried from the
 * callback, and retryCount limits how many times.
 */
package com.britenia.zanplayer.business.player;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.media.browse.MediaBrowser;
import android.media.session.MediaController;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

public class BluetoothMediaController {
    public static final String TAG = "a";
    /**
     * The package and service class name together form the ComponentName the browser binds to in
     * connectBrowser.
     */
    private static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
    private static final String BLUETOOTH_BROWSER_SERVICE =
            "com.android.bluetooth.avrcpcontroller.BluetoothMediaBrowserService";
    private Context context;
    /**
     * Command codes accepted by sendCommand; any other value sends nothing but still returns true.
     */
    private final int CMD_PLAY = 1;
    private final int CMD_PAUSE = 2;
    private final int CMD_PREVIOUS = 3;
    private final int CMD_NEXT = 4;

    private MediaBrowser browser = null;
    private MediaController controller = null;
    /**
     * Each connectBrowser call increments this, and a connect or a suspend resets it. Attempt n
     * leaves it at n, and a failure retries only while it is at most 100, so a run of failures
     * stops after the 101st attempt.
     */
    private int retryCount = 0;

    public BluetoothMediaController(Context context) {
        this.context = context;
    }

    @SuppressLint("NewApi")
    private MediaBrowser.ConnectionCallback connectionCallback = new MediaBrowser.ConnectionCallback() {
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected: session token " + browser.getSessionToken());
            // A MediaController cannot be built without a token, so this throws rather than
            // leaving the controller unset.
            if (browser.getSessionToken() == null) {
                throw new IllegalArgumentException("No Session token");
            }
            // sendCommand checks this field, so commands only take effect after a successful
            // connect.
            controller = new MediaController(context, browser.getSessionToken());
            retryCount = 0;
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onConnectionFailed() {
            Log.d(TAG, "onConnectionFailed");
            // Reconnects from inside the failure callback; connectBrowser disconnects the failed
            // browser first and bumps the counter.
            if (retryCount <= 100) {
                connectBrowser();
            }
        }

        @Override
        public void onConnectionSuspended() {
            Log.d(TAG, "onConnectionSuspended");
            // Only the counter is reset here; the existing controller is kept.
            retryCount = 0;
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean sendCommand(int cmd) {
        Log.d(TAG, "BtMusicPlayCtrlCmd is cmd = " + cmd);
        // Returns false until onConnected has built the controller.
        if (controller == null || controller.getTransportControls() == null) {
            Log.d(TAG, "mediaSession is not ready");
            return false;
        }
        MediaController.TransportControls mediaControlView = controller.getTransportControls();
        switch (cmd) {
            case CMD_PLAY:
                mediaControlView.play();
                break;
            case CMD_PAUSE:
                mediaControlView.pause();
                break;
            case CMD_PREVIOUS:
                mediaControlView.skipToPrevious();
                break;
            case CMD_NEXT:
                mediaControlView.skipToNext();
                break;
            default:
                break;
        }
        return true;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void disconnectBrowser() {
        if (browser != null) {
            browser.disconnect();
            browser = null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void connectBrowser() {
        // Disconnects and drops any earlier browser so that the callback is only driven by the
        // newest connection.
        if (browser != null) {
            disconnectBrowser();
        }
        browser = new MediaBrowser(context, new ComponentName(BLUETOOTH_PACKAGE, BLUETOOTH_BROWSER_SERVICE),
                connectionCallback, null);
        // The MediaBrowser connect call is asynchronous, and its outcome arrives through
        // connectionCallback.
        browser.connect();
        retryCount++;
    }
}
