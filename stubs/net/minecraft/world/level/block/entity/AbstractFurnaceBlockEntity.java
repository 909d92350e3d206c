// Stand-in for Minecraft's AbstractFurnaceBlockEntity: slot 0 input, 1 fuel, 2 output.
package net.minecraft.world.level.block.entity;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    private int litTimeRemaining;
    private int cookingTimer;
    private final RecipeManager.CachedCheck quickCheck =
            (input, level) -> Optional.ofNullable(level.recipes.get(input.getItem(0).getItem()));

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public int getLitTimeRemaining() {
        return litTimeRemaining;
    }

    public int getCookingTimer() {
        return cookingTimer;
    }

    /**
     * Ignores the block state: unlike Minecraft's, it never sets the lit property or marks the
     * furnace changed.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        if (furnace.litTimeRemaining > 0) {
            furnace.litTimeRemaining--;
        }
        ItemStack input = furnace.items.get(0);
        ItemStack fuel = furnace.items.get(1);
        ItemStack output = furnace.items.get(2);
        if (furnace.litTimeRemaining > 0 || !fuel.isEmpty() && !input.isEmpty()) {
            Optional<SmeltingRecipe> recipe = furnace.quickCheck.getRecipeFor(furnace.items::get, level);
            // Output is capped at a fixed 64, where Minecraft uses the stack's maximum size.
            boolean canCook = recipe.isPresent() && (output.isEmpty()
                    || output.getItem().equals(recipe.get().result()) && output.getCount() < 64);
            if (furnace.litTimeRemaining == 0 && canCook) {
                furnace.litTimeRemaining = Objects.requireNonNullElse(level.burnTimes.get(fuel.getItem()), 0);
                if (furnace.litTimeRemaining > 0) {
                    // Fuel only shrinks; Minecraft also leaves a remainder such as an empty
                    // bucket.
                    fuel.shrink(1);
                }
            }
            if (furnace.litTimeRemaining > 0 && canCook) {
                if (++furnace.cookingTimer >= recipe.get().cookingTime()) {
                    furnace.cookingTimer = 0;
                    furnace.items.set(2, new ItemStack(recipe.get().result(), output.getCount() + 1));
                    input.shrink(1);
                }
            } else {
                furnace.cookingTimer = 0;
            }
        } else if (furnace.cookingTimer > 0) {
            furnace.cookingTimer = Math.max(furnace.cookingTimer - 2, 0);
        }
    }
}
