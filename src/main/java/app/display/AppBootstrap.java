package app.display;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 启动时记录屏幕参数与内存档位
 */
public class AppBootstrap {

    /**
     * Screen size in pixels and display density, set by init. They stay 0 until then.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static float density;

    /**
     * A heap limit below this many MB counts as a low-memory device.
     */
    private static final int LOW_MEMORY_MB = 64;

    /**
     * Called once from Application.onCreate, before any screen reads the fields.
     */
    public static void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        density = metrics.density;
    }

    /**
     * The heap limit of this process in MB, for example 256.
     */
    public static int getMaxMemoryMb() {
        return (int) (Runtime.getRuntime().maxMemory() / (1024 * 1024));
    }

    /**
     * Factor for the image cache entry counts: 1 normally, 0.5 on a low-memory device.
     */
    public static float getCacheScale() {
        return getMaxMemoryMb() < LOW_MEMORY_MB ? 0.5f : 1.0f;
    }

    /**
     * Image loader threads per processor: 2 normally, 1 on a low-memory device.
     */
    public static int getThreadsPerProcessor() {
        return getMaxMemoryMb() < LOW_MEMORY_MB ? 1 : 2;
    }
}
