package com.tencent.qqlive.mediaplayer.opengl;

import java.util.concurrent.Semaphore;

public class TCSemaphore {

    Semaphore semp = null;

    public TCSemaphore(int value) {
        semp = new Semaphore(value);
    }

    /**
     * If interrupted, the interrupt is logged, the permit is still acquired and the interrupt
     * status is restored before returning.
     */
    public void sem_acquire() {
        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
            semp.acquireUninterruptibly();
            Thread.currentThread().interrupt();
        }
    }

    public int sem_getValue() {
        return semp.availablePermits();
    }


    public void sem_realse() {
        semp.release();
    }
}
