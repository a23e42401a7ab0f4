/*
 * Estimates download speed in bytes per second from a running byte total, blending each sample
 * taken at least INTERVAL_MS apart with the previous estimate at 0.3 to 0.7. reset must be called
 * first to start the clock.
 */
package com.britenia.zanplayer.component.download;

import android.text.format.Time;

/**
 * <p>desc  下载速度测算.</p>
 */
public class SpeedCalculator {

    public static final long INTERVAL_MS = 1000L;
    private static final double SMOOTH_FACTOR = 0.3; // 平滑系数

    private double speed;
    private long lastBytes;
    private long lastTime = 0L;

    private long totalBytes;

    // 当前时间
    public static long now() {
        Time nowtime = new Time();
        nowtime.setToNow();
        // mills是毫秒数
        return nowtime.toMillis(false);
    }

    /**
     * 重置.
     */
    public void reset() {
        lastBytes = 0;
        totalBytes = 0;
        lastTime = now();
        speed = 0.0d;
    }

    /**
     * 计算实时下载速度.
     *
     * @param totalDownBytes 已下载的总字节数
     * @return 平滑后的速度(字节/秒)
     */
    public double calculateSpeed(long totalDownBytes) {
        // 没有调用reset
        if (lastTime == 0) {
            return 0.0;
        }
        totalBytes = totalDownBytes;
        long time = now();
        // 小于1秒返回上次的速度
        if ((time - lastTime) < INTERVAL_MS) {
            // Below INTERVAL_MS, lastBytes and lastTime stay unchanged, so the next sample spans
            // the whole elapsed time.
            speed = Math.max(speed, 0.0);
            return speed;
        }
        // 平滑一下
        double instantSpeed = 0l;
        // Example: from speed 0, 1000 bytes in 1000 ms give 1000 B/s and a speed of 300; another
        // 1000 bytes in the next second give 300 + 210 = 510.
        instantSpeed = (totalBytes - lastBytes) * 1000.0 / (time - lastTime);
        lastTime = time;
        lastBytes = totalBytes;
        speed = instantSpeed * SMOOTH_FACTOR + speed * 0.7;
        // max是为了保证速度不小于零
        speed = Math.max(speed, 0.0);
        return speed;
    }
}
