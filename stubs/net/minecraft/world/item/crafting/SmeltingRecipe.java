// Stand-in for Minecraft's SmeltingRecipe.
package net.minecraft.world.item.crafting;

public record SmeltingRecipe(String result, int cookingTime) {
}
