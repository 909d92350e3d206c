// Stand-in for Minecraft's ItemStack.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("air", 0);

    private final String item;
    private int count;

    public ItemStack(String item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return count <= 0;
    }

    public String getItem() {
        return isEmpty() ? EMPTY.item : item;
    }

    public int getCount() {
        return count;
    }

    public void shrink(int amount) {
        count -= amount;
    }

    public ItemStack copy() {
        return new ItemStack(item, count);
    }

    /**
     * Unlike Minecraft's, this compares only item and count, not components.
     */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getItem().equals(b.getItem()) && a.getCount() == b.getCount();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
