/*
 * Speeds up furnace-family block entities by running extra vanilla server ticks from the head of
 * serverTick, and skips ticks for idle furnaces. The head hook runs the extra ticks under
 * FurnaceTickGuard so the nested calls bypass both hooks, then records the inventory check and
 * both timers. The tail hook uses those records to mark a furnace dormant when nothing changed and
 * it was neither burning nor cooking. A dormant furnace is cancelled at head until a slot differs
 * from its snapshot or RecipeCacheEpoch advances. A redirect on the recipe lookup caches each
 * furnace's result, keyed by a copy of the input stack and the epoch.
 */
package com.dravivik.furnaceoptimizer.mixin;

import com.dravivik.furnaceoptimizer.FurnaceOptimizerConfig;
import com.dravivik.furnaceoptimizer.optimization.FurnaceTickGuard;
import com.dravivik.furnaceoptimizer.optimization.RecipeCacheEpoch;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFurnaceBlockEntity.class)
abstract class AbstractFurnaceBlockEntityMixin {
    @Shadow
    protected NonNullList<ItemStack> items;

    @Shadow
    private int litTimeRemaining;

    @Shadow
    private int cookingTimer;

    /**
     * Copies of slot 0, taken at the end of the last outer tick, and the two fields below do the
     * same for slots 1 and 2; they are compared with ItemStack.matches to detect any inventory
     * change.
     */
    @Unique
    private ItemStack furnaceOptimizer$inputSnapshot;

    @Unique
    private ItemStack furnaceOptimizer$fuelSnapshot;

    @Unique
    private ItemStack furnaceOptimizer$outputSnapshot;

    /**
     * Stays false until the first tail hook, so inventoryMatchesSnapshot returns false and a new
     * furnace can't be treated as dormant before it has been observed.
     */
    @Unique
    private boolean furnaceOptimizer$snapshotInitialized;

    @Unique
    private boolean furnaceOptimizer$dormant;

    /**
     * A value of -1 never equals a real epoch, which starts at 0 and only increments.
     */
    @Unique
    private long furnaceOptimizer$snapshotEpoch = -1L;

    /**
     * Keeps the head-time result for the tail hook, which needs the inventory unchanged both
     * before and across the vanilla tick.
     */
    @Unique
    private boolean furnaceOptimizer$inventoryUnchangedBeforeTick;

    /**
     * Captured after the extra ticks, so the tail compares against the state the vanilla tick
     * started from.
     */
    @Unique
    private int furnaceOptimizer$litTimeBeforeTick;

    @Unique
    private int furnaceOptimizer$cookingTimeBeforeTick;

    /**
     * Fraction of an extra tick accumulated from a fractional speed multiplier (e.g. 2.5).
     * Carried over between server ticks so the long-run average value is preserved.
     */
    @Unique
    private double furnaceOptimizer$fractionalTickCredit;

    @Unique
    private ItemStack furnaceOptimizer$cachedRecipeInput;

    @Unique
    private Optional<?> furnaceOptimizer$cachedRecipe;

    @Unique
    private boolean furnaceOptimizer$recipeCacheInitialized;

    /**
     * A value of -1 forces a fresh lookup the first time, as the initialized flag also does.
     */
    @Unique
    private long furnaceOptimizer$recipeCacheEpoch = -1L;

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void furnaceOptimizer$beforeServerTick(ServerLevel level, BlockPos pos, BlockState state,
                                                           AbstractFurnaceBlockEntity furnace, CallbackInfo callback) {
        // Nested calls from runExtraTicks leave here, so they neither start more extra ticks nor
        // overwrite the outer tick's bookkeeping.
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        // The mixin is merged into the target class at runtime, so casting a furnace through
        // Object reaches the shadowed and unique fields.
        AbstractFurnaceBlockEntityMixin optimizer = (AbstractFurnaceBlockEntityMixin) (Object) furnace;
        long epoch = RecipeCacheEpoch.current();
        // An idle furnace whose inventory and tags have not changed is skipped entirely
        if (optimizer.furnaceOptimizer$dormant
                && optimizer.furnaceOptimizer$snapshotEpoch == epoch
                && optimizer.furnaceOptimizer$inventoryMatchesSnapshot()) {
            // Cancelling at HEAD also skips the tail hook, so the snapshot and the dormant flag
            // stay as they are until something changes.
            callback.cancel();
            return;
        }

        optimizer.furnaceOptimizer$dormant = false;
        optimizer.furnaceOptimizer$runExtraTicks(level, pos, state, furnace);
        // The check runs after the extra ticks, so anything they consumed or produced makes it
        // false.
        optimizer.furnaceOptimizer$inventoryUnchangedBeforeTick = optimizer.furnaceOptimizer$inventoryMatchesSnapshot();
        optimizer.furnaceOptimizer$litTimeBeforeTick = optimizer.litTimeRemaining;
        optimizer.furnaceOptimizer$cookingTimeBeforeTick = optimizer.cookingTimer;
    }

    @Inject(method = "serverTick", at = @At("TAIL"))
    private static void furnaceOptimizer$afterServerTick(ServerLevel level, BlockPos pos, BlockState state,
                                                          AbstractFurnaceBlockEntity furnace, CallbackInfo callback) {
        if (FurnaceTickGuard.isExtraTick()) {
            return;
        }

        AbstractFurnaceBlockEntityMixin optimizer = (AbstractFurnaceBlockEntityMixin) (Object) furnace;
        boolean inventoryStillUnchanged = optimizer.furnaceOptimizer$inventoryUnchangedBeforeTick
                && optimizer.furnaceOptimizer$inventoryMatchesSnapshot();
        // An empty furnace with unchanged slots and all four timer readings at 0 becomes dormant;
        // one with litTimeRemaining 5 at head stays active.
        optimizer.furnaceOptimizer$dormant = inventoryStillUnchanged
                && optimizer.furnaceOptimizer$litTimeBeforeTick == 0
                && optimizer.litTimeRemaining == 0
                && optimizer.furnaceOptimizer$cookingTimeBeforeTick == 0
                && optimizer.cookingTimer == 0;

        // Refreshed on every outer tick, so the next head compares against the inventory as it
        // stands now.
        optimizer.furnaceOptimizer$updateInventorySnapshot();
        optimizer.furnaceOptimizer$snapshotEpoch = RecipeCacheEpoch.current();
    }

    /**
     * Reuses the last recipe lookup while the input stack and the tag epoch are unchanged.
     */
    @Redirect(method = "serverTick",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/item/crafting/RecipeManager$CachedCheck;getRecipeFor(Lnet/minecraft/world/item/crafting/RecipeInput;Lnet/minecraft/server/level/ServerLevel;)Ljava/util/Optional;"))
    private static Optional furnaceOptimizer$getCachedRecipe(RecipeManager.CachedCheck quickCheck,
                                                             RecipeInput input,
                                                             ServerLevel recipeLevel,
                                                             ServerLevel level, BlockPos pos, BlockState state,
                                                             AbstractFurnaceBlockEntity furnace) {
        AbstractFurnaceBlockEntityMixin optimizer = (AbstractFurnaceBlockEntityMixin) (Object) furnace;
        // Slot 0 is the same slot the snapshot treats as input.
        ItemStack currentInput = optimizer.items.getFirst();
        long epoch = RecipeCacheEpoch.current();
        if (optimizer.furnaceOptimizer$recipeCacheInitialized
                && optimizer.furnaceOptimizer$recipeCacheEpoch == epoch
                && ItemStack.matches(optimizer.furnaceOptimizer$cachedRecipeInput, currentInput)) {
            // The stored Optional may be empty, so a "no recipe" result is reused as well.
            return optimizer.furnaceOptimizer$cachedRecipe;
        }

        Optional recipe = quickCheck.getRecipeFor(input, recipeLevel);
        // The key is a copy, so later in-place changes to the live stack can't alter it.
        optimizer.furnaceOptimizer$cachedRecipeInput = currentInput.copy();
        optimizer.furnaceOptimizer$cachedRecipe = recipe;
        optimizer.furnaceOptimizer$recipeCacheInitialized = true;
        optimizer.furnaceOptimizer$recipeCacheEpoch = epoch;
        return recipe;
    }

    /**
     * Carries over fractional ticks across server ticks so an N.5 multiplier averages out over time.
     */
    @Unique
    private void furnaceOptimizer$runExtraTicks(ServerLevel level, BlockPos pos, BlockState state,
                                                 AbstractFurnaceBlockEntity furnace) {
        // With a multiplier of 2.5, the first tick's budget is 1.5, giving 1 extra tick and 0.5
        // credit; the next budget is 2.0, giving 2 extra ticks and 0 credit, an average of 1.5
        // extra ticks or 2.5x.
        double additionalTickBudget = FurnaceOptimizerConfig.speedMultiplier() - 1.0D
                + furnaceOptimizer$fractionalTickCredit;
        // The 1.0E-9 margin lets a sum such as 1.9999999999 count as 2; the credit left over may
        // then be slightly negative.
        int additionalTicks = (int) Math.floor(additionalTickBudget + 1.0E-9D);
        furnaceOptimizer$fractionalTickCredit = additionalTickBudget - additionalTicks;
        // A multiplier of 1.0 with no credit gives a budget of 0, so the furnace runs at vanilla
        // speed.
        if (additionalTicks <= 0) {
            return;
        }

        // The finally block clears the flag even if a tick throws; a flag left set would make
        // every later furnace tick on this thread skip both hooks.
        FurnaceTickGuard.setExtraTick(true);
        try {
            for (int i = 0; i < additionalTicks; i++) {
                // Each call re-enters both injected hooks, which return early because of the
                // guard, but the recipe redirect is not guarded, so the extra ticks use the cache
                // too.
                AbstractFurnaceBlockEntity.serverTick(level, pos, state, furnace);
            }
        } finally {
            FurnaceTickGuard.setExtraTick(false);
        }
    }

    @Unique
    private boolean furnaceOptimizer$inventoryMatchesSnapshot() {
        // With no snapshot yet, the inventory counts as changed.
        if (!furnaceOptimizer$snapshotInitialized) {
            return false;
        }

        return ItemStack.matches(furnaceOptimizer$inputSnapshot, items.get(0))
                && ItemStack.matches(furnaceOptimizer$fuelSnapshot, items.get(1))
                && ItemStack.matches(furnaceOptimizer$outputSnapshot, items.get(2));
    }

    @Unique
    private void furnaceOptimizer$updateInventorySnapshot() {
        ItemStack input = items.get(0);
        ItemStack fuel = items.get(1);
        ItemStack output = items.get(2);

        // Only slots that differ are copied again, so a steady furnace makes no new copies.
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$inputSnapshot, input)) {
            furnaceOptimizer$inputSnapshot = input.copy();
        }
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$fuelSnapshot, fuel)) {
            furnaceOptimizer$fuelSnapshot = fuel.copy();
        }
        if (!furnaceOptimizer$snapshotInitialized || !ItemStack.matches(furnaceOptimizer$outputSnapshot, output)) {
            furnaceOptimizer$outputSnapshot = output.copy();
        }
        furnaceOptimizer$snapshotInitialized = true;
    }
}
