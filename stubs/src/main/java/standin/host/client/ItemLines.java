// Host glue: the console's tooltip, creative and anvil lines, about item stacks as the player sees them.
package standin.host.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;
import org.joml.Matrix4f;
import standin.host.Host;

public final class ItemLines {
    private static final String MOD_ID = "evtenia_dungeoning";

    private ItemLines() {
    }

    /** Item id, count when more than one, and the name the player sees, e.g. `minecraft:diamond x3 "Diamond"`. */
    public static String describe(ItemStack stack) {
        return stack.isEmpty() ? "empty" : GuiGraphics.describe(stack) + " \"" + stack.getItem().getName(stack).getString() + "\"";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void tooltip(Host host) {
        ItemStack stack = host.player().getInventory().getSelected();
        if (stack.isEmpty()) {
            host.print("tooltip: empty hand");
            return;
        }
        Item item = stack.getItem();
        host.print("tooltip: \"" + item.getName(stack).getString() + "\" " + BuiltInRegistries.ITEM.getKey(item)
                + (item.isFoil(stack) ? " foil" : " no foil"));
        List<Component> lines = new ArrayList<>();
        item.appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        if (lines.isEmpty()) {
            host.print("  hover: none");
        }
        lines.forEach(line -> host.print("  hover: " + line.getString()));
        Optional<TooltipComponent> image = item.getTooltipImage(stack);
        if (image.isEmpty()) {
            host.print("  image: none");
            return;
        }
        Function factory = host.tooltipFactories().get(image.get().getClass());
        if (factory == null) {
            host.print("  image: " + image.get().getClass().getSimpleName() + " has no client factory");
            return;
        }
        ClientTooltipComponent component = (ClientTooltipComponent) factory.apply(image.get());
        Font font = Minecraft.getInstance().font;
        GuiGraphics graphics = new GuiGraphics();
        component.renderImage(font, 0, 0, graphics);
        component.renderText(font, 0, 0, new Matrix4f(), graphics.bufferSource());
        host.print("  image: " + component.getClass().getSimpleName() + " " + component.getWidth(font) + "x" + component.getHeight());
        graphics.drawn().forEach(drawn -> host.print("    drew " + drawn));
    }

    public static void creative(Host host) {
        List<Holder.Reference<CreativeModeTab>> tabs = BuiltInRegistries.CREATIVE_MODE_TAB.holders()
                .filter(holder -> holder.key().location().getNamespace().equals(MOD_ID)).toList();
        if (tabs.isEmpty()) {
            host.print("creative: the mod has no tab");
        }
        for (Holder.Reference<CreativeModeTab> holder : tabs) {
            CreativeModeTab tab = holder.value();
            tab.buildContents(new CreativeModeTab.ItemDisplayParameters(true));
            List<ItemStack> items = tab.getDisplayItems();
            host.print("creative: \"" + tab.getDisplayName().getString() + "\" (" + holder.key().location() + "), "
                    + items.size() + " items");
            for (int i = 0; i < items.size(); i++) {
                host.print("  " + (i + 1) + " " + describe(items.get(i)));
            }
        }
    }

    public static void anvil(Host host, String args) {
        String[] a = args.split("\\s+");
        ResourceLocation id = a[0].isEmpty() ? null : ResourceLocation.tryParse(a[0]);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
        int count;
        try {
            count = a.length > 1 ? Integer.parseInt(a[1]) : 1;
        } catch (NumberFormatException e) {
            count = -1;
        }
        // No item named: the right slot stays empty.
        if (!a[0].isEmpty() && (item == null || count < 1)) {
            host.print(count < 1 ? "usage: anvil [right item] [count]" : "anvil: unknown item " + a[0]);
            return;
        }
        ServerPlayer player = host.player();
        Inventory inventory = player.getInventory();
        // The player moves the held stack into the left slot and the item into the right one.
        ItemStack left = inventory.getSelected();
        inventory.setItem(inventory.selected, ItemStack.EMPTY);
        ItemStack right = item == null ? ItemStack.EMPTY : new ItemStack(item, count);
        AnvilMenu menu = new AnvilMenu(1, inventory);
        player.containerMenu = menu;
        menu.getSlot(0).set(left);
        menu.getSlot(1).set(right);
        // Only this event decides the output, with an empty name and a base cost of 0; the anvil's
        // own repair and enchantment merging is not computed, unlike the anvil in the game.
        AnvilUpdateEvent update = NeoForge.EVENT_BUS.post(new AnvilUpdateEvent(left, right, "", 0, player));
        String inputs = "anvil: " + describe(left) + " + " + describe(right);
        if (update.isCanceled() || update.getOutput().isEmpty()) {
            host.print(inputs + " -> no output");
        } else {
            ItemStack output = update.getOutput();
            host.print(inputs + " -> " + describe(output) + ", cost " + update.getCost()
                    + ", material cost " + update.getMaterialCost());
            menu.getSlot(2).set(output);
            // Taking the output: it goes to the player, the event fires, then the inputs are used up.
            give(player, output.copy());
            NeoForge.EVENT_BUS.post(new AnvilRepairEvent(player, left, right, output));
            menu.getSlot(0).set(ItemStack.EMPTY);
            int material = update.getMaterialCost();
            if (material > 0 && right.getCount() > material) {
                right.shrink(material);
            } else {
                menu.getSlot(1).set(ItemStack.EMPTY);
            }
            menu.getSlot(2).set(ItemStack.EMPTY);
            player.server.runAllTasks();
            host.print("  left slot: " + describe(menu.getSlot(0).getItem()));
            host.print("  right slot: " + describe(menu.getSlot(1).getItem()));
        }
        // Closing the anvil hands what is left in its inputs back to the player.
        List<String> returned = new ArrayList<>();
        for (int slot = 0; slot < 2; slot++) {
            ItemStack stack = menu.getSlot(slot).getItem();
            if (!stack.isEmpty()) {
                returned.add(describe(stack));
                menu.getSlot(slot).set(ItemStack.EMPTY);
                give(player, stack);
            }
        }
        player.containerMenu = null;
        host.print("  closed the anvil" + (returned.isEmpty() ? "" : ", back to the player: " + String.join(", ", returned)));
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                host.print("  inventory slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
        host.flush();
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }
}
