/*
 * Runs the commands picked from an event poll on the server, using a command source built from the
 * player that is raised to permission level 2, sends no feedback output, and is positioned at the
 * center of the marker block. runPoll asks EventPollManager for one poll's commands and passes
 * them to runCommands. The class also turns raw event and block id strings into resource
 * locations. Event ids default to the mod namespace. Block ids default to the minecraft namespace,
 * and a blank block id means air.
 */
package com.evtenia.dungeoning.event;

import com.evtenia.dungeoning.EvteNiaDungeoning;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Runs dungeon event poll commands as the contacting player.
 */
public final class DungeonEventCommandRunner {

    private DungeonEventCommandRunner() {
    }

    public static void runPoll(ServerPlayer player, ResourceLocation pollId, BlockPos markerPos) {
        MinecraftServer server = player.getServer();
        // If the player has no server, nothing is picked or run.
        if (server == null) {
            return;
        }

        List<String> commands = EventPollManager.INSTANCE.pickCommands(pollId, player.getRandom());
        runCommands(player, server, commands, markerPos);
    }

    public static void runCommands(
        ServerPlayer player,
        MinecraftServer server,
        List<String> commands,
        BlockPos markerPos) {
        if (commands == null || commands.isEmpty()) {
            return;
        }

        // Permission 2 lets the commands use operator-level commands the player may lack. The
        // position makes relative coordinates resolve from the marker's center: a marker at (10,
        // 64, -3) gives an origin of (10.5, 64.5, -2.5).
        CommandSourceStack source = player.createCommandSourceStack()
            .withPermission(2)
            .withSuppressedOutput()
            .withPosition(Vec3.atCenterOf(markerPos));

        for (String command : commands) {
            // Null and blank entries in the list are skipped, not treated as errors.
            if (command == null || command.isBlank()) {
                continue;
            }
            // Each command has its own try, so one failing command is logged and the rest of the
            // list still runs.
            try {
                server.getCommands().performPrefixedCommand(source, command);
            } catch (Exception exception) {
                EvteNiaDungeoning.LOGGER.error("Failed to run dungeon event command '{}'", command, exception);
            }
        }
    }

    @Nullable
    public static ResourceLocation parseEventId(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // An id with a namespace is taken as written, and an invalid one yields null. A bare path
        // gets the mod namespace, e.g. "trap" becomes "evtenia_dungeoning:trap".
        if (trimmed.contains(":")) {
            return ResourceLocation.tryParse(trimmed);
        }
        return ResourceLocation.tryBuild("evtenia_dungeoning", trimmed);
    }

    /**
     * Never returns null. A null or blank input gives "". A valid id gives its full
     * "namespace:path" form. An invalid id falls back to the trimmed raw text, so the value is
     * kept.
     */
    public static String normalizeEventId(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        ResourceLocation id = parseEventId(raw);
        return id == null ? raw.trim() : id.toString();
    }

    /**
     * Unlike parseEventId, empty input means air here, not null. Only null input or an unparseable
     * id returns null.
     */
    @Nullable
    public static ResourceLocation parseBlockId(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return ResourceLocation.withDefaultNamespace("air");
        }
        if (trimmed.contains(":")) {
            return ResourceLocation.tryParse(trimmed);
        }
        return ResourceLocation.tryBuild("minecraft", trimmed);
    }

    /**
     * Never returns null. Null input and invalid ids both become "minecraft:air", and "stone"
     * becomes "minecraft:stone".
     */
    public static String normalizeBlockId(String raw) {
        ResourceLocation id = parseBlockId(raw);
        return id == null ? "minecraft:air" : id.toString();
    }
}
