/*
 * Turns headset and media-button broadcasts into playback commands for a registered
 * HeadsetListener. onReceive sorts each intent. A Bluetooth disconnect or a wired headset being
 * unplugged becomes a pause. Next, previous, pause and play keys map straight to messages.
 * Hook-button presses are counted, and a one-second timer task turns the count into toggle, next
 * or previous. Every command goes through the Handler, which calls the listener on the thread that
 * built the receiver, not on the Timer thread.
 */
package com.britenia.zanplayer.business.player;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class HeadsetButtonReceiver extends BroadcastReceiver {

    public static final String TAG = HeadsetButtonReceiver.class.getSimpleName();
    /**
     * Static so that any instance shares it, including one the system creates from a component
     * registration, which never has setListener called on it.
     */
    private static HeadsetListener listener;
    //click count
    private static int clickCount = 0;
    /**
     * One shared Timer thread runs every ClickTimerTask, for all receiver instances.
     */
    private static Timer timer = new Timer();

    public HeadsetButtonReceiver() {}

    public void setListener(HeadsetListener l) {
        listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // The bluetooth branch only reacts to a full disconnect; connecting or intermediate states
        // fall through without a message.
        if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intentAction)) {
            int status =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            if (status == BluetoothAdapter.STATE_DISCONNECTED) {
                handler.sendEmptyMessage(MSG_PAUSE);
            }
        } else if (Intent.ACTION_HEADSET_PLUG.equals(intentAction)) {
            if (intent.hasExtra("state")) {
                // With the extra present, state 0 means unplugged and pauses playback; the
                // fallback 2 matches neither branch.
                if (intent.getIntExtra("state", 2) == 0) {
                    handler.sendEmptyMessage(MSG_PAUSE);
                } else if (intent.getIntExtra("state", 2) == 1) {

                }
            }

        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Only ACTION_UP is acted on below, so a press that delivers both a down and an up
            // event counts once.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && event.getAction() == KeyEvent.ACTION_UP) {
                // The class lock is shared with ClickTimerTask.run on the Timer thread, so the
                // increment and the read-and-reset never interleave.
                synchronized (HeadsetButtonReceiver.class) {
                // count clicks; the first one starts the timer
                ++clickCount;
                // Only the first press of a burst schedules the task; later presses inside the
                // second just raise the count. Example: presses at 0 ms and 400 ms leave
                // clickCount at 2 when the task fires at 1000 ms, giving MSG_NEXT.
                if (clickCount == 1) {
                    clickCount = 1;
                    ClickTimerTask timerTask = new ClickTimerTask();
                    timer.schedule(timerTask, 1000);
                }
                }

            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT && event.getAction() == KeyEvent.ACTION_UP) {
                // The literals 2 to 5 equal MSG_NEXT, MSG_PREV, MSG_PAUSE and MSG_PLAY, so they
                // share the Handler's switch cases.
                handler.sendEmptyMessage(2);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS && event.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(3);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE && event.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(4);
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY && event.getAction() == KeyEvent.ACTION_UP) {
                handler.sendEmptyMessage(5);
            }

        }
    }
    /**
     * Message codes read by the Handler's switch; the value 1 is only ever sent by ClickTimerTask.
     */
    final static int MSG_TOGGLE_PLAY = 1;
    final static int MSG_NEXT = 2;
    final static int MSG_PREV = 3;
    final static int MSG_PAUSE = 4;
    final static int MSG_PLAY = 5;

    /**
     * Inner (non-static) class, so it posts through the handler of the receiver instance that
     * scheduled it.
     */
    class ClickTimerTask extends TimerTask {

        @Override
        public void run() {
            try {
                synchronized (HeadsetButtonReceiver.class) {
                // One press toggles, two skip forward, three or more go back.
                if (clickCount == 1) {
                    handler.sendEmptyMessage(MSG_TOGGLE_PLAY);
                } else if (clickCount == 2) {
                    handler.sendEmptyMessage(MSG_NEXT);
                } else if (clickCount >= 3) {
                    handler.sendEmptyMessage(MSG_PREV);
                }
                // Resetting to 0 lets the next press start a fresh burst and schedule a new task.
                clickCount = 0;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    }
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so listener calls
     * run there.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If no listener has been set the call throws; the catch logs it and the message is
            // dropped.
            try{
                switch(msg.what){
                    case MSG_TOGGLE_PLAY:
                        listener.togglePlayPause();
                        break;
                    case MSG_NEXT:
                        listener.playNext();
                        break;
                    case MSG_PREV:
                        listener.playPrevious();
                        break;
                    case MSG_PAUSE:
                        listener.pause();
                        break;
                    case MSG_PLAY:
                        listener.play();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    /**
     * Implemented by PlayerService, which passes itself in through setListener.
     */
    public

    interface HeadsetListener {

        void togglePlayPause();

        void playPrevious();

        void play();

        void pause();

        void playNext();
    }

}
