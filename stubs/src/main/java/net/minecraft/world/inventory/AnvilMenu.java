// Stand-in for Minecraft's AnvilMenu: the anvil's left input (0), right input (1) and result (2) slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {
    private final List<ItemStack> stacks = new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));

    public AnvilMenu(int containerId, Inventory playerInventory) {
        super(containerId);
        for (int i = 0; i < stacks.size(); i++) {
            addSlot(new Slot(stacks, i));
        }
    }
}
