/*
 * Holds a per-thread flag that marks serverTick calls made as extra ticks, so the furnace hooks
 * can skip them.
 */
package com.dravivik.furnaceoptimizer.optimization;

public final class FurnaceTickGuard {
    private static final ThreadLocal<Boolean> EXTRA_TICK = ThreadLocal.withInitial(() -> false);

    private FurnaceTickGuard() {
    }

    public static boolean isExtraTick() {
        return EXTRA_TICK.get();
    }

    public static void setExtraTick(boolean extraTick) {
        EXTRA_TICK.set(extraTick);
    }
}
