/*
 * Counts tag reloads: each TagsUpdatedEvent increments a shared counter, and callers compare their
 * stored value with current() to invalidate caches.
 */
package com.dravivik.furnaceoptimizer.optimization;

import com.dravivik.furnaceoptimizer.FurnaceOptimizer;

import java.util.concurrent.atomic.AtomicLong;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.TagsUpdatedEvent;

@EventBusSubscriber(modid = FurnaceOptimizer.MOD_ID)
public final class RecipeCacheEpoch {
    /**
     * Starts at 0, so a stored -1 never matches.
     */
    private static final AtomicLong EPOCH = new AtomicLong();

    private RecipeCacheEpoch() {
    }

    public static long current() {
        return EPOCH.get();
    }

    @SubscribeEvent
    public static void onTagsUpdated(TagsUpdatedEvent event) {
        EPOCH.incrementAndGet();
    }
}
