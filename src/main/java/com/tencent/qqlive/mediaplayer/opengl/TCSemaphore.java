package com.tencent.qqlive.mediaplayer.opengl;

import java.util.concurrent.Semaphore;

public class TCSemaphore {

    Semaphore semp = null;

    public TCSemaphore(int value) {
        semp = new Semaphore(value);
    }

    /**
     * If interrupted, the interrupt is only logged and the method returns without holding a
     * permit.
     */
    public void sem_acquire() {
        try {
            semp.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int sem_getValue() {
        return semp.availablePermits();
    }


    public void sem_realse() {
        semp.release();
    }
}
