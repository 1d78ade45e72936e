// Host glue: the console lines a player (or the server console) does on the server side: commands, ticks, moving, items, blocks, mobs.
package standin.host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.serialization.JsonOps;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

final class ServerLines {
    static final String USAGE = "lines: /<command>, console <command>, tick [n], quit, gamemode creative|survival, tp <x> <y> <z> [dimension],"
            + " join <name>, as <name> <line>, hold <item> [count] [dungeon_id], inv, use <x> <y> <z>, place <block> <x> <y> <z> [facing the player looks],"
            + " break <x> <y> <z>, kill <entity type>, hurt fall <amount>, logout, login [name], reload, suggest <partial line>,"
            + " block <x> <y> <z> [dim], blocks <x1> <y1> <z1> <x2> <y2> <z2> [dim], where, structure save <x> <y> <z>,"
            + " screen [inventory], click, type, esc, render, tooltip, creative, jei, anvil";

    private ServerLines() {
    }

    static void run(Host host, String word, String rest) {
        String[] a = rest.isBlank() ? new String[0] : rest.trim().split("\\s+");
        try {
            if (word.startsWith("/")) {
                ServerPlayer player = actor(host);
                host.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), (word + " " + rest).trim());
                return;
            }
            switch (word) {
                case "console" -> host.server().getCommands().performPrefixedCommand(host.console(), rest.trim());
                case "tick" -> host.tick(a.length > 0 ? Integer.parseInt(a[0]) : 1);
                case "quit" -> {
                    host.stop();
                    host.print("[quit] saved and stopped");
                }
                case "gamemode" -> gamemode(host, a);
                case "tp" -> teleport(host, a);
                case "join" -> join(host, a);
                case "as" -> as(host, rest.trim());
                case "hold" -> hold(host, a);
                case "inv" -> inventory(host);
                case "use" -> use(host, a);
                case "place" -> place(host, a);
                case "break" -> breakBlock(host, a);
                case "kill" -> kill(host, a);
                case "hurt" -> hurt(host, a);
                case "logout" -> {
                    ServerPlayer player = actor(host);
                    host.logout(player);
                    host.print("[logout] " + player.getGameProfile().getName());
                }
                case "login" -> login(host, a);
                case "reload" -> host.print("[reload] reloaded " + host.reloadData() + " listener(s)");
                case "suggest" -> suggest(host, rest);
                case "block" -> block(host, a);
                case "blocks" -> blocks(host, a);
                case "where" -> where(host);
                case "structure" -> structure(host, a);
                default -> host.print("[error] unknown line '" + word + "'; " + USAGE);
            }
        } catch (Usage e) {
            host.print("[error] " + e.getMessage());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            host.print("[error] bad arguments for '" + word + "': " + e.getMessage() + "; " + USAGE);
        }
    }

    /** A line that cannot run as given; its message is printed. */
    private static final class Usage extends RuntimeException {
        Usage(String message) {
            super(message);
        }
    }

    private static ServerPlayer actor(Host host) {
        ServerPlayer player = host.player();
        if (player == null) {
            throw new Usage(host.actor + " is not logged in");
        }
        return player;
    }

    private static BlockPos pos(String[] a, int from) {
        return new BlockPos(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private static ServerLevel level(Host host, String[] a, int index) {
        if (a.length <= index) {
            return actor(host).serverLevel();
        }
        ServerLevel level = host.server().getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(a[index])));
        if (level == null) {
            throw new Usage("no dimension " + a[index] + "; levels: " + host.server().levelKeys().stream().map(k -> k.location().toString()).toList());
        }
        return level;
    }

    private static <T> T lookup(net.minecraft.core.Registry<T> registry, String id, String what) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return registry.getOptional(location).orElseThrow(() -> new Usage("unknown " + what + " " + id));
    }

    private static void gamemode(Host host, String[] a) {
        GameType mode = GameType.byName(a[0], null);
        if (mode == null) {
            throw new Usage("gamemode creative|survival");
        }
        actor(host).setGameMode(mode);
        host.print("[gamemode] " + mode.getSerializedName());
    }

    private static void teleport(Host host, String[] a) {
        ServerPlayer player = actor(host);
        ServerLevel level = level(host, a, 3);
        player.teleportTo(level, Double.parseDouble(a[0]), Double.parseDouble(a[1]), Double.parseDouble(a[2]), player.getYRot(), player.getXRot());
        player.resetFallDistance();
        host.print("[tp] " + describe(player));
    }

    private static void join(Host host, String[] a) {
        if (host.player(a[0]) != null) {
            throw new Usage(a[0] + " is already logged in");
        }
        host.login(a[0], false);
        host.print("[join] " + a[0]);
    }

    private static void login(Host host, String[] a) {
        String name = a.length > 0 ? a[0] : host.actor.equals(Host.DEV) ? host.lastLoggedOut : host.actor;
        if (host.player(name) != null) {
            throw new Usage(name + " is already logged in");
        }
        host.login(name, false);
        host.print("[login] " + name);
    }

    private static void as(Host host, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            throw new Usage("as <name> <line>");
        }
        String name = line.substring(0, space);
        String previous = host.actor;
        host.actor = name;
        try {
            host.dispatch(line.substring(space + 1).stripLeading());
        } finally {
            host.actor = previous;
        }
    }

    @SuppressWarnings("unchecked")
    private static void hold(Host host, String[] a) {
        ServerPlayer player = actor(host);
        Item item = lookup(BuiltInRegistries.ITEM, a[0], "item");
        ItemStack stack = new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1);
        if (a.length > 2) {
            DataComponentType<String> dungeonId = (DataComponentType<String>) lookup(BuiltInRegistries.DATA_COMPONENT_TYPE,
                    "evtenia_dungeoning:dungeon_id", "data component");
            stack.set(dungeonId, a[2]);
        }
        player.getInventory().setItem(player.getInventory().selected, stack);
        host.print("[hold] " + describe(stack));
    }

    private static void inventory(Host host) {
        ServerPlayer player = actor(host);
        boolean any = false;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                host.print("[inv] " + slot + (slot == player.getInventory().selected ? "*" : "") + ": " + describe(stack));
                any = true;
            }
        }
        if (!any) {
            host.print("[inv] empty");
        }
    }

    private static BlockHitResult hit(BlockPos pos) {
        // The hit is always on the top face at the block's centre, unlike a click in the game,
        // whose face and point come from where the player looks.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private static void use(Host host, String[] a) {
        ServerPlayer player = actor(host);
        BlockPos pos = pos(a, 0);
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        ItemStack held = player.getInventory().getSelected();
        if (player == host.client().player) {
            // As in the game, the client runs the click on its own view of the level first (screens open there).
            Level view = new ClientView(level);
            if (state.useItemOn(held, view, player, InteractionHand.MAIN_HAND, hit(pos)) == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                state.useWithoutItem(view, player, hit(pos));
            }
        }
        ItemInteractionResult result = state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit(pos));
        if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
            InteractionResult fallback = state.useWithoutItem(level, player, hit(pos));
            host.print("[use] " + describe(state) + ": " + result + ", then " + fallback);
        } else {
            host.print("[use] " + describe(state) + ": " + result);
        }
    }

    private static void place(Host host, String[] a) {
        ServerPlayer player = actor(host);
        Block block = lookup(BuiltInRegistries.BLOCK, a[0], "block");
        BlockPos pos = pos(a, 1);
        float yRot = player.getYRot();
        if (a.length > 4) {
            Direction facing = Direction.byName(a[4]);
            if (facing == null || facing.getAxis() == Direction.Axis.Y) {
                throw new Usage("facing must be north, south, east or west");
            }
            player.setYRot(facing.toYRot());
        }
        BlockState state;
        try {
            state = block.getStateForPlacement(new BlockPlaceContext(player.level(), player, InteractionHand.MAIN_HAND, new ItemStack(block), hit(pos)));
        } finally {
            player.setYRot(yRot);
        }
        if (state == null) {
            host.print("[place] " + a[0] + " cannot be placed there");
            return;
        }
        // The state is set directly: nothing is taken from the inventory and setPlacedBy is not
        // called, unlike placing a block item in the game.
        player.level().setBlock(pos, state, Block.UPDATE_ALL);
        host.print("[place] " + describe(player.level().getBlockState(pos)) + " at " + at(pos));
    }

    private static void breakBlock(Host host, String[] a) {
        Level level = actor(host).level();
        BlockPos pos = pos(a, 0);
        BlockState old = level.getBlockState(pos);
        if (old.isAir()) {
            host.print("[break] nothing at " + at(pos));
            return;
        }
        // The block becomes air with no drops and no NeoForge BreakEvent, unlike a player breaking
        // a block in the game.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        host.print("[break] " + describe(old) + " at " + at(pos));
    }

    @SuppressWarnings("unchecked")
    private static void kill(Host host, String[] a) {
        ServerPlayer player = actor(host);
        EntityType<?> type = lookup(BuiltInRegistries.ENTITY_TYPE, a[0], "entity type");
        if (type == EntityType.PLAYER || type == EntityType.ITEM) {
            throw new Usage(a[0] + " is not a mob");
        }
        LivingEntity mob = new LivingEntity((EntityType<? extends LivingEntity>) type, player.level());
        mob.setPos(player.getX() + 1, player.getY(), player.getZ());
        player.level().addFreshEntity(mob);
        // Only the death event is posted; the mob takes no damage and die() is not run, so nothing
        // drops, unlike a kill in the game. On success the mob is discarded.
        LivingDeathEvent death = NeoForge.EVENT_BUS.post(new LivingDeathEvent(mob, new DamageSource(DamageTypes.PLAYER_ATTACK, player)));
        if (death.isCanceled()) {
            host.print("[kill] the " + a[0] + " did not die (cancelled)");
        } else {
            mob.discard();
            host.print("[kill] killed " + BuiltInRegistries.ENTITY_TYPE.getKey(type));
        }
    }

    private static void hurt(Host host, String[] a) {
        if (!a[0].equals("fall")) {
            throw new Usage("hurt fall <amount>");
        }
        float amount = Float.parseFloat(a[1]);
        // Only the incoming-damage event is posted, and its amount is printed; the player's health
        // is never changed, unlike fall damage in the game.
        LivingIncomingDamageEvent event = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(actor(host), new DamageSource(DamageTypes.FALL), amount));
        host.print(event.isCanceled() ? "[hurt] fall damage cancelled" : "[hurt] " + event.getAmount() + " fall damage");
    }

    private static void suggest(Host host, String partial) {
        String command = partial.startsWith("/") ? partial.substring(1) : partial;
        CommandDispatcher<CommandSourceStack> dispatcher = host.server().getCommands().getDispatcher();
        Suggestions suggestions = dispatcher.getCompletionSuggestions(dispatcher.parse(command, actor(host).createCommandSourceStack())).join();
        for (Suggestion suggestion : suggestions.getList()) {
            host.print("[suggest] " + suggestion.getText());
        }
        if (suggestions.isEmpty()) {
            host.print("[suggest] (nothing)");
        }
    }

    private static void block(Host host, String[] a) {
        ServerLevel level = level(host, a, 3);
        BlockPos pos = pos(a, 0);
        host.print("[block] " + describe(level.getBlockState(pos)));
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity != null) {
            host.print("[block entity] " + blockEntity.saveWithId(level.registryAccess()));
        }
    }

    private static void blocks(Host host, String[] a) {
        ServerLevel level = level(host, a, 6);
        BlockPos from = pos(a, 0);
        BlockPos to = pos(a, 3);
        Map<String, Integer> counts = new TreeMap<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = Math.min(from.getX(), to.getX()); x <= Math.max(from.getX(), to.getX()); x++) {
            for (int y = Math.min(from.getY(), to.getY()); y <= Math.max(from.getY(), to.getY()); y++) {
                for (int z = Math.min(from.getZ(), to.getZ()); z <= Math.max(from.getZ(), to.getZ()); z++) {
                    BlockState state = level.getBlockState(cursor.set(x, y, z));
                    if (!state.isAir()) {
                        counts.merge(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), 1, Integer::sum);
                    }
                }
            }
        }
        counts.forEach((id, count) -> host.print("[blocks] " + id + " " + count));
        if (counts.isEmpty()) {
            host.print("[blocks] none");
        }
    }

    private static void where(Host host) {
        ServerPlayer player = actor(host);
        host.print("[where] " + describe(player) + " " + player.gameMode().getSerializedName());
        NeoForgeRegistries.ATTACHMENT_TYPES.holders().forEach(holder -> attachment(host, player, holder));
    }

    @SuppressWarnings("unchecked")
    private static <T> void attachment(Host host, ServerPlayer player, Holder.Reference<AttachmentType<?>> holder) {
        AttachmentType<T> type = (AttachmentType<T>) holder.value();
        if (player.hasData(type) && type.codec() != null) {
            host.print("[data] " + holder.key().location() + " " + type.codec().encodeStart(JsonOps.INSTANCE, player.getData(type))
                    .result().map(Object::toString).orElse("(cannot encode)"));
        }
    }

    private static void structure(Host host, String[] a) {
        if (!a[0].equals("save")) {
            throw new Usage("structure save <x> <y> <z>");
        }
        BlockPos pos = pos(a, 1);
        if (!(actor(host).level().getBlockEntity(pos) instanceof StructureBlockEntity structureBlock)) {
            throw new Usage("no structure block at " + at(pos));
        }
        boolean saved = structureBlock.saveStructure(true);
        host.print("[structure] " + (saved ? "saved " + structureBlock.getStructureName() : "save failed for " + structureBlock.getStructureName()));
    }

    static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    static String describe(ServerPlayer player) {
        return player.level().dimension().location() + " " + String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f",
                player.getX(), player.getY(), player.getZ());
    }

    static String describe(BlockState state) {
        String properties = state.getValues().entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + name(e.getKey(), e.getValue())).collect(Collectors.joining(","));
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + (properties.isEmpty() ? "" : "[" + properties + "]");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String name(Property property, Comparable value) {
        return property.getName(value);
    }

    static String describe(ItemStack stack) {
        List<String> components = BuiltInRegistries.DATA_COMPONENT_TYPE.holders().filter(h -> stack.has(h.value()))
                .map(h -> h.key().location() + "=" + stack.get(h.value())).toList();
        return stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()) + (components.isEmpty() ? "" : " " + components);
    }
}
