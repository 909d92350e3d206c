// Stand-in for Minecraft's ServerLevel.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

/**
 * Unlike Minecraft's, it keeps furnaces, recipes and fuel times as maps.
 */
public class ServerLevel {
    public final Map<BlockPos, AbstractFurnaceBlockEntity> furnaces = new LinkedHashMap<>();
    public final Map<String, Integer> burnTimes;
    public Map<String, SmeltingRecipe> recipes;

    public ServerLevel(Map<String, SmeltingRecipe> recipes, Map<String, Integer> burnTimes) {
        this.recipes = recipes;
        this.burnTimes = burnTimes;
    }
}
