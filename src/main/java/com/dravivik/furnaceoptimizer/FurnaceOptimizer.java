package com.dravivik.furnaceoptimizer;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;

/**
 * Furnace Optimizer — multiplies cooking speed of every furnace-like block entity.
 * <p>
 * Vanilla furnace, blast furnace, and smoker all extend {@code AbstractFurnaceBlockEntity},
 * as do modded furnace block entities derived from it, so the entire family is covered by
 * injecting into {@code AbstractFurnaceBlockEntity.serverTick}.
 * <p>
 * Config is registered as {@link ModConfig.Type#COMMON} in {@code furnaceoptimizer-common.toml}.
 */
@Mod(FurnaceOptimizer.MOD_ID)
public final class FurnaceOptimizer {
    public static final String MOD_ID = "furnaceoptimizer";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Registers the COMMON spec as MOD_ID-common.toml. The mixin reads the value through
     * FurnaceOptimizerConfig.speedMultiplier() on each tick.
     */
    public FurnaceOptimizer(IEventBus modEventBus, ModContainer modContainer) {
        modContainer.registerConfig(
                ModConfig.Type.COMMON,
                FurnaceOptimizerConfig.SPEC,
                MOD_ID + "-common.toml");
        // Logs the compiled default rather than the loaded value, because the config file has not
        // been read yet during construction.
        LOGGER.info("Furnace Optimizer loaded (default speed: {}x)",
                FurnaceOptimizerConfig.DEFAULT_SPEED_MULTIPLIER);
    }
}
