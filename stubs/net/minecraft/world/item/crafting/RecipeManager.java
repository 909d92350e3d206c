// Stand-in for Minecraft's RecipeManager.
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.server.level.ServerLevel;

public class RecipeManager {
    public interface CachedCheck {
        /**
         * Gives the recipe, not a RecipeHolder.
         */
        Optional<SmeltingRecipe> getRecipeFor(RecipeInput input, ServerLevel level);
    }
}
