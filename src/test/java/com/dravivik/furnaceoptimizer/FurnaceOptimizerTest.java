/*
 * Tests that the mod, loaded by a simulated server, writes and corrects its config, runs every
 * furnace at the configured speed, skips idle furnaces and caches recipe lookups until a tag
 * reload. Boot loads the mod once per JUnit launcher session and keeps the config path and the
 * text written at load. Each test gets its own level, whose recipe and burn-time tables log every
 * key asked of them. A test first edits the file through setConfig, then ticks through
 * Server.tick, which rereads a changed file before any furnace ticks, so the edit applies from
 * that tick on.
 */
package com.dravivik.furnaceoptimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dravivik.furnaceoptimizer.optimization.RecipeCacheEpoch;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.Server;

class FurnaceOptimizerTest {
    // Loads the mod once, as the start does, before JUnit links the Minecraft classes named here.
    public static final class Boot implements LauncherSessionListener {
        /**
         * Path of the mod's config file in the temporary game directory; setConfig overwrites it
         * in every test that edits the config.
         */
        static Path config;
        /**
         * Config text as loading left it, read before any test edits the file.
         */
        static String configAfterLoad;

        @Override
        public void launcherSessionOpened(LauncherSession session) {
            try {
                Path gameDir = Files.createTempDirectory("furnaceoptimizer");
                Server.load(gameDir);
                config = gameDir.resolve("config/furnaceoptimizer-common.toml");
                configAfterLoad = Files.readString(config);
            } catch (Exception failure) {
                // launcherSessionOpened declares no checked exceptions, so a failed load is
                // wrapped and ends the session.
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Next x coordinate, so each furnace gets its own BlockPos and none replaces another in the
     * level's furnaces map.
     */
    private int placed;
    /**
     * Keys asked of the recorded tables, in order; a map installed later by Server.reload is not
     * recorded.
     */
    private final List<Object> lookups = new ArrayList<>();
    /**
     * Raw iron smelts to iron_ingot in 200 ticks and coal burns for 1600; no other item has a
     * recipe or a burn time.
     */
    private final ServerLevel level = new ServerLevel(recorded(Map.of("raw_iron", new SmeltingRecipe("iron_ingot", 200))),
            recorded(Map.of("coal", 1600)));

    /**
     * Logs every key before answering, misses such as dirt or stone included, so tests can count
     * lookups.
     */
    private <V> Map<String, V> recorded(Map<String, V> table) {
        return new HashMap<>(table) {
            @Override
            public V get(Object item) {
                lookups.add(item);
                return super.get(item);
            }
        };
    }

    private static void setConfig(String line) throws Exception {
        // Replaces the whole file, leaving only the general section and the given line.
        Files.writeString(Boot.config, "[general]\n" + line);
        // Two writes close together may get the same file time.
        Boot.config.toFile().setLastModified(Boot.config.toFile().lastModified() + 1000);
    }

    private AbstractFurnaceBlockEntity furnace(AbstractFurnaceBlockEntity furnace, String input, String fuel) {
        level.furnaces.put(new BlockPos(placed++, 64, 0), furnace);
        // Two inputs, so after one item cooks the furnace still holds input and keeps ticking.
        furnace.setItem(0, new ItemStack(input, 2));
        furnace.setItem(1, new ItemStack(fuel, 1));
        return furnace;
    }

    private void tick(int ticks) throws Exception {
        Server.tick(level, ticks);
    }

    @Test
    void loadWritesTheConfigAndRegistersTheTagListener() {
        assertTrue(Boot.configAfterLoad.contains("[general]\n\t#Cooking speed"));
        assertTrue(Boot.configAfterLoad.contains("speedMultiplier = 2.0"));
        long epoch = RecipeCacheEpoch.current();
        // Posts a tag update on the game bus; the mod's listener must advance the epoch by exactly
        // one.
        Server.reload(level, Map.of());
        assertEquals(epoch + 1, RecipeCacheEpoch.current());
    }

    // Config and speed: an edit applies, corrected, from the next tick to every furnace's fuel and cooking.
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {"speedMultiplier = 2.5 | 2.5", "# none | 2.0",
            "speedMultiplier = \"fast\" | 2.0", "speedMultiplier = 100.0 | 64.0", "speedMultiplier = 0.5 | 1.0"})
    void editedSpeedIsCorrectedAndRunsEveryFurnace(String line, double speed) throws Exception {
        AbstractFurnaceBlockEntity furnace = furnace(new FurnaceBlockEntity(), "raw_iron", "coal");
        AbstractFurnaceBlockEntity modded = furnace(new AbstractFurnaceBlockEntity() { }, "raw_iron", "coal");
        setConfig(line);
        tick(2);
        // A missing value or a non-number gives the default 2.0, while 100 and 0.5 are clamped to
        // the bounds 64 and 1.
        assertEquals(speed, FurnaceOptimizerConfig.speedMultiplier());
        // The corrected value is also written back to the file.
        assertTrue(Files.readString(Boot.config).contains("speedMultiplier = " + speed));
        // Two server ticks at speed s are expected to run (int)(2s) furnace ticks, e.g. 5 at 2.5.
        int furnaceTicks = (int) (2 * speed);
        assertEquals(furnaceTicks, furnace.getCookingTimer());
        assertEquals(furnaceTicks, modded.getCookingTimer());
        // The first furnace tick lights 1600 without counting down and each later one takes one
        // off: at 2.5, four more give 1596, which is 1601 - 5.
        assertEquals(1601 - furnaceTicks, furnace.getLitTimeRemaining());
    }

    @Test
    void idleFurnaceIsSkippedFromItsThirdTickUntilASlotChanges() throws Exception {
        setConfig("speedMultiplier = 1.0");
        // Dirt burns for no time: each furnace tick that runs looks it up and changes nothing.
        AbstractFurnaceBlockEntity furnace = furnace(new FurnaceBlockEntity(), "raw_iron", "dirt");
        tick(5);
        // Tick 1 looks up the recipe and then dirt's burn time, which is 0. Tick 2 asks only for
        // dirt because the recipe is cached. Ticks 3 to 5 ask nothing.
        assertEquals(List.of("raw_iron", "dirt", "dirt"), lookups);
        furnace.setItem(1, new ItemStack("coal", 1));
        tick(1);
        // Changing the fuel slot wakes the furnace, and coal lights it, so one tick cooks one
        // step.
        assertEquals(1, furnace.getCookingTimer());
    }

    @Test
    void recipeIsLookedUpOncePerFurnaceAndInputItemUntilATagReload() throws Exception {
        setConfig("speedMultiplier = 1.0");
        AbstractFurnaceBlockEntity iron = furnace(new FurnaceBlockEntity(), "raw_iron", "coal");
        AbstractFurnaceBlockEntity stone = furnace(new FurnaceBlockEntity(), "stone", "coal");
        tick(200);
        assertEquals("1 iron_ingot", iron.getItem(2).toString());
        // The stone furnace finds no recipe, so its coal is never looked up or burnt; later ticks
        // repeat no lookup.
        assertEquals(List.of("raw_iron", "coal", "stone"), lookups);
        tick(1);
        // When the ingot came out, the input shrank from 2 to 1 raw_iron, and the next tick looks
        // raw_iron up again.
        assertEquals("raw_iron", lookups.getLast());
        // The reload also wakes the dormant stone furnace.
        Server.reload(level, Map.of("stone", new SmeltingRecipe("smooth_stone", 200)));
        tick(200);
        // The stone furnace's unburnt coal lights once the new recipe is found, and 200 ticks give
        // one smooth_stone.
        assertEquals("1 smooth_stone", stone.getItem(2).toString());
    }
}
