/*
 * Builds a NeoForge config spec holding one bounded double, the cooking speed multiplier inside a
 * "general" section, and exposes its live value through a static getter. The static initializer
 * builds the spec once, so SPEC and the value handle both exist before any caller can read them.
 */
package com.dravivik.furnaceoptimizer;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Single source of truth for all configurable values.
 */
public final class FurnaceOptimizerConfig {
    public static final double DEFAULT_SPEED_MULTIPLIER = 2.0D;
    private static final double MIN_SPEED_MULTIPLIER = 1.0D;
    /**
     * defineInRange ties the stored value to 1.0 through 64.0, so the multiplier never asks for
     * fewer ticks than vanilla runs.
     */
    private static final double MAX_SPEED_MULTIPLIER = 64.0D;

    private static final ModConfigSpec.DoubleValue SPEED_MULTIPLIER;
    public static final ModConfigSpec SPEC;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment(
                        "Furnace Optimizer settings.",
                        "This config is controlled by the server in multiplayer.")
                .push("general");

        SPEED_MULTIPLIER = builder
                .comment(
                        "Cooking speed multiplier for furnaces, blast furnaces, smokers,",
                        "and modded block entities derived from AbstractFurnaceBlockEntity.",
                        "1.0 = vanilla speed, 2.0 = twice as fast, 3.0 = three times as fast.",
                        "Fuel is advanced by the same amount, keeping fuel cost per item balanced.")
                .defineInRange("speedMultiplier", DEFAULT_SPEED_MULTIPLIER,
                        MIN_SPEED_MULTIPLIER, MAX_SPEED_MULTIPLIER);

        // pop closes the "general" section opened by push, and build comes after it so the key
        // sits inside that section.
        builder.pop();
        SPEC = builder.build();
    }

    private FurnaceOptimizerConfig() {
    }

    /**
     * Returns the current configured speed multiplier.
     */
    public static double speedMultiplier() {
        return SPEED_MULTIPLIER.get();
    }
}
