package app.event;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide event bus: get().with(key).post(value) reaches every observer of key. Values are
 * delivered on the main thread to observers whose lifecycle is at least started; an observer
 * added later first receives the last value posted.
 */
public class LiveEventBus {

    private static final LiveEventBus instance = new LiveEventBus();

    private final Map<String, Channel<Object>> channels = new HashMap<String, Channel<Object>>();

    public static LiveEventBus get() {
        return instance;
    }

    public Channel<Object> with(String key) {
        return with(key, Object.class);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Channel<T> with(String key, Class<T> type) {
        Channel<Object> channel = channels.get(key);
        if (channel == null) {
            channel = new Channel<Object>();
            channels.put(key, channel);
        }
        return (Channel<T>) channel;
    }

    public static class Channel<T> {
        private final MutableLiveData<T> data = new MutableLiveData<T>();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        /**
         * Safe from any thread. Each value is delivered, in posting order.
         */
        public void post(final T value) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                data.setValue(value);
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        data.setValue(value);
                    }
                });
            }
        }

        /**
         * The observer is removed when the owner is destroyed.
         */
        public void observe(LifecycleOwner owner, Observer<T> observer) {
            data.observe(owner, observer);
        }
    }
}
