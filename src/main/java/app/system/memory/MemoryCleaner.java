/*
 * Keeps one process-wide list of trim listeners; clean calls each in the order added, then asks
 * for garbage collection. The copy-on-write list lets listeners be added while clean is iterating
 * over a snapshot.
 */
package app.system.memory;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 内存紧张时通知各缓存释放内存
 */
public class MemoryCleaner {

    public interface TrimListener {
        void onTrim();
    }

    private static final MemoryCleaner instance = new MemoryCleaner();

    private final CopyOnWriteArrayList<TrimListener> listeners = new CopyOnWriteArrayList<TrimListener>();

    public static MemoryCleaner getInstance() {
        return instance;
    }

    public void addListener(TrimListener listener) {
        // A null listener, or one already present, is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Asks every listener to release what it can, then runs the garbage collector.
     */
    public void clean() {
        for (TrimListener listener : listeners) {
            listener.onTrim();
        }
        System.gc();
    }
}
