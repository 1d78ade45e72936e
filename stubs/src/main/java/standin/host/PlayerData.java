// Host glue: a player's saved file <world>/playerdata/<name>.dat (position, dimension, game mode, inventory, attachments by their codec).
package standin.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

final class PlayerData {
    private static final String ATTACHMENTS = "neoforge:attachments";

    private PlayerData() {
    }

    /**
     * Files are named after the player's name, unlike the game, which names each player file by
     * UUID, so a world's own player files are not found here.
     */
    static Path file(Path worldDir, String name) {
        return worldDir.resolve("playerdata").resolve(name + ".dat");
    }

    static void save(ServerPlayer player, Path file) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Dimension", player.level().dimension().location().toString());
        // The position is stored as separate x, y and z doubles, and the rotation as yRot and xRot
        // floats, unlike the game's Pos and Rotation lists; load reads only these keys, so a file
        // the game wrote loads at 0 0 0.
        tag.putDouble("x", player.getX());
        tag.putDouble("y", player.getY());
        tag.putDouble("z", player.getZ());
        tag.putFloat("yRot", player.getYRot());
        tag.putFloat("xRot", player.getXRot());
        tag.putString("playerGameType", player.gameMode().getSerializedName());
        Inventory inventory = player.getInventory();
        tag.putInt("SelectedItemSlot", inventory.selected);
        ListTag items = new ListTag();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag item = (CompoundTag) stack.save(player.server.registryAccess());
                item.putInt("Slot", slot);
                items.add(item);
            }
        }
        tag.put("Inventory", items);
        CompoundTag attachments = new CompoundTag();
        NeoForgeRegistries.ATTACHMENT_TYPES.holders().forEach(holder -> saveAttachment(player, holder, attachments));
        tag.put(ATTACHMENTS, attachments);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save player data " + file, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void saveAttachment(ServerPlayer player, Holder.Reference<AttachmentType<?>> holder, CompoundTag out) {
        AttachmentType<T> type = (AttachmentType<T>) holder.value();
        if (type.codec() != null && player.hasData(type)) {
            type.codec().encodeStart(NbtOps.INSTANCE, player.getData(type)).result()
                    .ifPresent(encoded -> out.put(holder.key().location().toString(), encoded));
        }
    }

    /** Puts the player where the file says; false when there is no file. */
    static boolean load(ServerPlayer player, Path file) {
        if (!Files.isRegularFile(file)) {
            return false;
        }
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read player data " + file, e);
        }
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        ServerLevel level = dimension == null ? null : player.server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
        player.setLevel(level != null ? level : player.server.overworld());
        player.setPos(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
        player.setYRot(tag.getFloat("yRot"));
        player.setXRot(tag.getFloat("xRot"));
        player.setGameMode(GameType.byName(tag.getString("playerGameType"), GameType.SURVIVAL));
        Inventory inventory = player.getInventory();
        inventory.selected = tag.getInt("SelectedItemSlot");
        ListTag items = tag.getList("Inventory", Tag.TAG_COMPOUND);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag item = items.getCompound(i);
            inventory.setItem(item.getInt("Slot"), ItemStack.parseOptional(player.server.registryAccess(), item));
        }
        CompoundTag attachments = tag.getCompound(ATTACHMENTS);
        for (String key : attachments.getAllKeys()) {
            ResourceLocation id = ResourceLocation.tryParse(key);
            AttachmentType<?> type = id == null ? null : NeoForgeRegistries.ATTACHMENT_TYPES.get(id);
            if (type != null && type.codec() != null) {
                loadAttachment(player, type, attachments.get(key));
            }
        }
        return true;
    }

    private static <T> void loadAttachment(ServerPlayer player, AttachmentType<T> type, Tag value) {
        type.codec().parse(NbtOps.INSTANCE, value).result().ifPresent(data -> player.setData(type, data));
    }
}
