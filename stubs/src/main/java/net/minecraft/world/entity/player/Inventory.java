// Stand-in for Minecraft's Inventory: a player's 36 main slots, 4 armour slots and off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int HOTBAR_SIZE = 9;

    public final List<ItemStack> items = new ArrayList<>(Collections.nCopies(INVENTORY_SIZE, ItemStack.EMPTY));
    public final List<ItemStack> armor = new ArrayList<>(Collections.nCopies(4, ItemStack.EMPTY));
    public final List<ItemStack> offhand = new ArrayList<>(Collections.nCopies(1, ItemStack.EMPTY));
    private final List<List<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    public ItemStack getItem(int slot) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                return list.get(slot);
            }
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        for (List<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < HOTBAR_SIZE ? items.get(selected) : ItemStack.EMPTY;
    }

    /**
     * Merges the stack into matching stacks (selected slot, off hand, then main slots in order), then fills empty
     * main slots. The stack shrinks by what went in; true when all of it went in.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        mergeInto(items, selected, stack);
        mergeInto(offhand, 0, stack);
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            mergeInto(items, i, stack);
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        // Returns true only when all of the stack went in, whereas the game's Inventory.add
        // returns true when any of it went in, and for a player with infinite materials (creative)
        // it empties a stack that found no room and returns true; this stub also never checks the
        // player's game mode.
        return stack.isEmpty();
    }

    private static void mergeInto(List<ItemStack> list, int slot, ItemStack stack) {
        if (stack.isEmpty() || slot < 0 || slot >= list.size()) {
            return;
        }
        ItemStack existing = list.get(slot);
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) {
            return;
        }
        int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
        if (moved > 0) {
            existing.grow(moved);
            stack.shrink(moved);
        }
    }
}
