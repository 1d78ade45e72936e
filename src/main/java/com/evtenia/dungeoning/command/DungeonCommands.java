/*
 * Builds the admin command tree for dungeons and runs each subcommand against the dungeon config,
 * pack loader, world manager and event stores. onRegisterCommands registers the same tree under
 * two roots, and every branch hands its parsed arguments to one static handler. Most handlers
 * first check for a player, a server or a known dungeon definition, and report failure with a
 * message and a result of 0. On success they return 1, or a count for the wipe-all and
 * piece-listing commands. The two piece-placement commands share the piece-name resolution,
 * template loading and empty-size check. Only the jigsaw variant also sets SAVE and CORNER
 * structure blocks around what it placed.
 */
package com.evtenia.dungeoning.command;

import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.completion.ExtractSource;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.dungeon.DungeonRegistry;
import com.evtenia.dungeoning.dungeon.DungeonReloadService;
import com.evtenia.dungeoning.dungeon.DungeonReloadType;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.event.DungeonEventTriggerHandler;
import com.evtenia.dungeoning.event.RuntimeEventMarkerStore;
import com.evtenia.dungeoning.item.DungeonKeyVariants;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.jigsaw.DungeonPackLoader;
import com.evtenia.dungeoning.jigsaw.JigsawGenerationSimulator;
import com.evtenia.dungeoning.portal.PortalActivationHelper;
import com.evtenia.dungeoning.schematic.SchematicChunkLoader;
import com.evtenia.dungeoning.teleport.DungeonTeleportService;
import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.StructureBlock;
import net.minecraft.world.level.block.entity.StructureBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.StructureMode;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Holds only static command handlers and suggestion providers; the private constructor keeps it
 * from being instantiated.
 */
public final class DungeonCommands {

    /**
     * Suggests every configured dungeon id, read from the loaded config each time completion runs,
     * so a reload shows up without re-registering commands.
     */
    private static final SuggestionProvider<CommandSourceStack> DUNGEON_ID_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    DungeonConfigLoader.get().dungeons().stream().map(definition -> definition.id()),
                    builder
            );

    /**
     * Offers piece names for the dungeon typed earlier in the same command, taken from the
     * "dungeon_id" argument.
     */
    private static final SuggestionProvider<CommandSourceStack> PIECE_SUGGESTIONS =
            (context, builder) -> {
                String dungeonId = StringArgumentType.getString(context, "dungeon_id");
                // If no pack is loaded for that id this is null, and suggestPieces then offers
                // nothing.
                var pack = DungeonPackLoader.get(dungeonId);
                return suggestPieces(pack, builder);
            };

    /**
     * Collects every pack's dungeon id plus every distinct namespace used by its structure ids,
     * because findPack and resolvePieceId accept either form as the jigsaw namespace.
     */
    private static final SuggestionProvider<CommandSourceStack> JIGSAW_NAMESPACE_SUGGESTIONS =
            (context, builder) -> {
                List<String> names = new ArrayList<>();
                for (var pack : DungeonPackLoader.packs()) {
                    names.add(pack.dungeonId());
                    for (ResourceLocation id : pack.structurePaths().keySet()) {
                        // The contains check keeps a namespace shared by many structures from
                        // being listed more than once.
                        if (!names.contains(id.getNamespace())) {
                            names.add(id.getNamespace());
                        }
                    }
                }
                // Sorted so the suggestion list comes out alphabetical rather than in pack-loading
                // order.
                names.sort(String::compareTo);
                return SharedSuggestionProvider.suggest(names, builder);
            };

    private static final SuggestionProvider<CommandSourceStack> JIGSAW_PIECE_SUGGESTIONS =
            (context, builder) -> {
                // Reads the namespace typed just before the piece argument and looks up the
                // matching pack for its pieces.
                String namespace = StringArgumentType.getString(context, "namespace");
                var pack = DungeonPackLoader.findPack(namespace);
                return suggestPieces(pack, builder);
            };

    /**
     * Offers three spellings per structure id, matching what resolvePieceId accepts: the full id,
     * its path, and the last path segment. For example, "crypt:rooms/hall" yields
     * "crypt:rooms/hall", "rooms/hall" and "hall".
     */
    private static CompletableFuture<Suggestions> suggestPieces(
            DungeonPackLoader.DungeonPack pack,
            SuggestionsBuilder builder
    ) {
        // A missing pack gives an empty suggestion list instead of an error, so tab completion
        // stays quiet for unknown ids.
        if (pack == null) {
            return builder.buildFuture();
        }
        List<String> options = new ArrayList<>();
        for (ResourceLocation id : pack.structurePaths().keySet()) {
            options.add(id.toString());
            options.add(id.getPath());
            int slash = id.getPath().lastIndexOf('/');
            // The segment after the final slash is added only when the path has a slash and
            // something follows it. "hall" or "rooms/" therefore add no third entry.
            if (slash >= 0 && slash + 1 < id.getPath().length()) {
                options.add(id.getPath().substring(slash + 1));
            }
        }
        options.sort(String::compareTo);
        return SharedSuggestionProvider.suggest(options, builder);
    }

    /**
     * Only "none" and the degree forms are suggested. parseRotation also accepts the cw, ccw,
     * clockwise_ and counterclockwise_ aliases.
     */
    private static final SuggestionProvider<CommandSourceStack> ROTATION_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(List.of("none", "90", "180", "270"), builder);

    private DungeonCommands() {
    }

    /**
     * Registers two roots, "dungeon" and "dungeons", with identical subcommands, so either
     * spelling reaches the same handlers.
     */
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        registerTree(dispatcher, "dungeon");
        registerTree(dispatcher, "dungeons");
    }

    private static void registerTree(CommandDispatcher<CommandSourceStack> dispatcher, String root) {
        // The whole tree requires permission level 2, so each handler below can assume an
        // operator-level source.
        dispatcher.register(Commands.literal(root)
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("select")
                        .executes(context -> openSelect(context.getSource())))
                .then(Commands.literal("return")
                        .executes(context -> returnToSpawn(context.getSource())))
                .then(Commands.literal("reload")
                        .executes(context -> reloadConfig(context.getSource())))
                .then(Commands.literal("list")
                        .executes(context -> listDungeons(context.getSource())))
                .then(Commands.literal("complete")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> completeDungeon(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id"),
                                        null
                                ))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> completeDungeon(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "dungeon_id"),
                                                EntityArgument.getPlayer(context, "player")
                                        )))))
                .then(Commands.literal("givekey")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> giveKey(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id"),
                                        context.getSource().getPlayerOrException()
                                ))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(context -> giveKey(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "dungeon_id"),
                                                EntityArgument.getPlayer(context, "player")
                                        )))))
                .then(Commands.literal("placeportal")
                        .executes(context -> placePortal(context.getSource())))
                .then(Commands.literal("generate")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> generateDungeon(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id")
                                ))))
                .then(Commands.literal("wipe")
                        .executes(context -> wipeAllDungeons(context.getSource()))
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> wipeDungeon(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id")
                                ))))
                .then(Commands.literal("piece")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .then(Commands.argument("piece", StringArgumentType.string())
                                        .suggests(PIECE_SUGGESTIONS)
                                        .executes(context -> placePiece(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "dungeon_id"),
                                                StringArgumentType.getString(context, "piece"),
                                                Rotation.NONE
                                        ))
                                        .then(Commands.argument("rotation", StringArgumentType.word())
                                                .suggests(ROTATION_SUGGESTIONS)
                                                .executes(context -> placePiece(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "dungeon_id"),
                                                        StringArgumentType.getString(context, "piece"),
                                                        parseRotation(StringArgumentType.getString(context, "rotation"))
                                                ))))))
                .then(Commands.literal("jigsaw")
                        .then(Commands.literal("place")
                                .then(Commands.argument("namespace", StringArgumentType.word())
                                        .suggests(JIGSAW_NAMESPACE_SUGGESTIONS)
                                        .then(Commands.argument("piece", StringArgumentType.string())
                                                .suggests(JIGSAW_PIECE_SUGGESTIONS)
                                                .executes(context -> placeJigsawPiece(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "namespace"),
                                                        StringArgumentType.getString(context, "piece"),
                                                        Rotation.NONE
                                                ))
                                                .then(Commands.argument("rotation", StringArgumentType.word())
                                                        .suggests(ROTATION_SUGGESTIONS)
                                                        .executes(context -> placeJigsawPiece(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "namespace"),
                                                                StringArgumentType.getString(context, "piece"),
                                                                parseRotation(StringArgumentType.getString(context, "rotation"))
                                                        )))))))
                .then(Commands.literal("pieces")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> listPieces(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id")
                                ))))
                .then(Commands.literal("simulate")
                        .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                .suggests(DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> simulateDungeon(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "dungeon_id"),
                                        20,
                                        10
                                ))
                                .then(Commands.argument("depth", IntegerArgumentType.integer(1, 64))
                                        .executes(context -> simulateDungeon(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "dungeon_id"),
                                                IntegerArgumentType.getInteger(context, "depth"),
                                                10
                                        ))
                                        .then(Commands.argument("runs", IntegerArgumentType.integer(1, 500))
                                                .executes(context -> simulateDungeon(
                                                        context.getSource(),
                                                        StringArgumentType.getString(context, "dungeon_id"),
                                                        IntegerArgumentType.getInteger(context, "depth"),
                                                        IntegerArgumentType.getInteger(context, "runs")
                                                ))))))
                .then(Commands.literal("event")
                        .then(Commands.literal("reset")
                                .then(Commands.argument("dungeon_id", StringArgumentType.word())
                                        .suggests(DUNGEON_ID_SUGGESTIONS)
                                        .executes(context -> resetDungeonEvents(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "dungeon_id")
                                        ))))
                        .then(Commands.literal("resetall")
                                .executes(context -> resetAllDungeonEvents(context.getSource())))));
    }

    /**
     * Opens the dungeon selection screen for the calling player. Console and other non-player
     * sources get the players-only failure.
     */
    private static int openSelect(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.players_only"));
            return 0;
        }
        DungeonTeleportService.openSelectionScreen(player);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Asks the teleport service to send the calling player back to spawn. Non-player sources are
     * refused the same way as in openSelect.
     */
    private static int returnToSpawn(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.players_only"));
            return 0;
        }
        DungeonTeleportService.requestReturnToSpawn(player);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Starts an extract for a dungeon on behalf of a player. When no player argument was given,
     * the calling player is used. The success message uses the configured dungeon name when one
     * exists, else the raw id.
     */
    private static int completeDungeon(CommandSourceStack source, String dungeonId, ServerPlayer triggerer) {
        ServerPlayer effectiveTriggerer = triggerer;
        if (effectiveTriggerer == null) {
            effectiveTriggerer = source.getPlayer();
        }

        // With neither a player nor a server nothing can be done, and the command fails silently.
        // A console caller without a player still reaches requestExtract with a null triggerer.
        if (effectiveTriggerer == null && source.getServer() == null) {
            return 0;
        }

        boolean started = false;
        // started stays false when there is no server, so that case ends in the extract_failed
        // message below.
        if (source.getServer() != null) {
            started = DungeonCompletionService.requestExtract(
                    source.getServer(),
                    dungeonId,
                    effectiveTriggerer,
                    ExtractSource.COMMAND
            );
        }

        if (!started) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.extract_failed", dungeonId));
            return 0;
        }

        // The definition is only looked up for the display name. An unknown id that requestExtract
        // still accepted is reported by its raw id.
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        String name = definition != null ? definition.name() : dungeonId;
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.extract_started", name), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Reloads the full dungeon config. For a player this goes through the reload service's
     * per-player start. For the console the reload runs at once and the result is reported here.
     */
    private static int reloadConfig(CommandSourceStack source) {
        if (source.getServer() == null) {
            return 0;
        }
        ServerPlayer player = source.getPlayer();
        if (player != null) {
            // A second reload request from a player whose reload is still running is ignored and
            // returns 0 without a message.
            if (DungeonReloadService.isReloading(player)) {
                return 0;
            }
            DungeonReloadService.start(player, DungeonReloadType.FULL, false);
            return Command.SINGLE_SUCCESS;
        }

        // The console path reloads first, so the count and config-file path in the message below
        // reflect the newly loaded config.
        DungeonReloadService.reloadForConsole(source.getServer(), DungeonReloadType.FULL);
        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.config_reloaded",
                DungeonConfigLoader.get().dungeons().size(),
                DungeonConfigLoader.configFile().toString()
        ), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Lists every configured dungeon as "id — name", then a summary line with the dungeon count
     * and the config file path. Messages are not broadcast to other operators.
     */
    private static int listDungeons(CommandSourceStack source) {
        // The config is re-read from disk before listing, so edits made since the last reload
        // appear here.
        DungeonRegistry.refreshConfigFromDisk(source.getServer());
        DungeonConfigLoader.get().dungeons().forEach(definition -> source.sendSuccess(
                () -> Component.literal(definition.id() + " — " + definition.name()),
                false
        ));
        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.config_source",
                DungeonConfigLoader.get().dungeons().size(),
                DungeonConfigLoader.configFile().toString()
        ), false);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Gives the target an attuned key for the dungeon. When the call comes from the tree without a
     * player argument, the target is the caller, and a non-player caller gets the standard
     * not-a-player error before this runs.
     */
    private static int giveKey(CommandSourceStack source, String dungeonId, ServerPlayer target) {
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        ItemStack key = DungeonKeyVariants.attunedKey(definition);
        // Inventory.add reports false when the stack does not fit, and the key is then dropped at
        // the target's feet rather than lost.
        if (!target.getInventory().add(key)) {
            target.drop(key, false);
        }

        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.key_given",
                definition.name(),
                target.getGameProfile().getName()
        ), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Places an inactive portal gate via PortalActivationHelper, using the calling player's level
     * and position.
     */
    private static int placePortal(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.players_only"));
            return 0;
        }
        // The pattern check both filters out non-server levels and binds the ServerLevel that the
        // portal helper needs.
        if (!(player.level() instanceof ServerLevel serverLevel)) {
            return 0;
        }
        PortalActivationHelper.placeInactivePortalGate(serverLevel, player);
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.portal_placed"), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Prepares a dungeon's world from its definition. A false result from the world manager
     * becomes the generation_failed message with the dungeon's display name.
     */
    private static int generateDungeon(CommandSourceStack source, String dungeonId) {
        if (source.getServer() == null) {
            return 0;
        }

        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        if (!DungeonWorldManager.prepareDungeon(source.getServer(), definition)) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.generation_failed", definition.name()));
            return 0;
        }

        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.generated", definition.name()), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Runs the jigsaw simulator for a dungeon and reports aggregate statistics. From the tree,
     * depth defaults to 20 and runs to 10, and typed values are limited to 1–64 and 1–500.
     */
    private static int simulateDungeon(CommandSourceStack source, String dungeonId, int depth, int runs) {
        if (source.getServer() == null) {
            return 0;
        }

        // The definition check only guards against unknown ids; the simulator itself is given the
        // raw dungeonId.
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        try {
            JigsawGenerationSimulator.SimulationReport report =
                    JigsawGenerationSimulator.run(source.getServer(), dungeonId, depth, runs);

            // The succeeded count is runs minus failures, e.g. 10 runs with 2 failures reports 8
            // of 10. The averages use Locale.ROOT so the decimal separator is always '.', giving
            // e.g. "1.23" and "14.5".
            source.sendSuccess(() -> Component.translatable(
                    "message.evtenia_dungeoning.simulate_done",
                    report.dungeonId(),
                    report.depth(),
                    report.runs() - report.failures(),
                    report.runs(),
                    report.runsWithOpenConnectors(),
                    report.maxOpenConnectors(),
                    String.format(Locale.ROOT, "%.2f", report.avgOpenConnectors()),
                    String.format(Locale.ROOT, "%.1f", report.avgPieceCount())
            ), true);

            // The extra warning goes out only when at least one run ended with open connectors.
            if (report.runsWithOpenConnectors() > 0) {
                source.sendSuccess(() -> Component.translatable(
                        "message.evtenia_dungeoning.simulate_open_warning"
                ), true);
            }
            return Command.SINGLE_SUCCESS;
        } catch (RuntimeException exception) {
            source.sendFailure(Component.literal("Simulation failed: " + exception.getMessage()));
            return 0;
        }
    }

    /**
     * Wipes one configured dungeon through the world manager. Unknown ids are refused before the
     * world manager is touched.
     */
    private static int wipeDungeon(CommandSourceStack source, String dungeonId) {
        if (source.getServer() == null) {
            return 0;
        }

        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        DungeonWorldManager.wipeDungeon(source.getServer(), definition);
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.wiped", definition.name()), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Resets every dungeon via DungeonWorldManager.resetAll.
     */
    private static int wipeAllDungeons(CommandSourceStack source) {
        if (source.getServer() == null) {
            return 0;
        }

        DungeonWorldManager.resetAll(source.getServer());
        // The returned count is the number of configured dungeons, read after the reset. It
        // becomes the command's result value, e.g. 3 with three dungeons configured.
        int count = DungeonConfigLoader.get().dungeons().size();
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.wiped_all", count), true);
        return count;
    }

    /**
     * Clears the consumed-event markers for one dungeon, both those stored under its config id and
     * those under each of its live instance ids.
     */
    private static int resetDungeonEvents(CommandSourceStack source, String dungeonId) {
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        RuntimeEventMarkerStore.clearConsumeForDungeon(dungeonId);
        // Instance ids are cleared one by one because markers can be keyed by instance rather than
        // by the dungeon id alone.
        for (DungeonInstance instance : DungeonWorldManager.instancesForDungeon(dungeonId)) {
            RuntimeEventMarkerStore.clearConsumeForDungeon(instance.instanceId());
        }
        // This clears the active trigger zones of all dungeons, not only the one named.
        DungeonEventTriggerHandler.clearAllActiveZones();
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.event_reset", dungeonId), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Clears consumed-event markers and active trigger zones for every dungeon at once, with no
     * dungeon lookup needed.
     */
    private static int resetAllDungeonEvents(CommandSourceStack source) {
        RuntimeEventMarkerStore.clearAllConsume();
        DungeonEventTriggerHandler.clearAllActiveZones();
        source.sendSuccess(() -> Component.translatable("message.evtenia_dungeoning.event_reset_all"), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Prints a pack's structure ids sorted by their full "namespace:path" text and returns how
     * many there are.
     */
    private static int listPieces(CommandSourceStack source, String dungeonId) {
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        // The dungeon can be configured while its pack is not loaded; that case gets its own
        // pack_not_loaded message.
        DungeonPackLoader.DungeonPack pack = DungeonPackLoader.get(dungeonId);
        if (pack == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.pack_not_loaded", dungeonId));
            return 0;
        }

        // The key set is copied into a new list so it can be sorted without touching the pack's
        // map.
        List<ResourceLocation> ids = new ArrayList<>(pack.structurePaths().keySet());
        ids.sort(Comparator.comparing(ResourceLocation::toString));

        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.pieces_header",
                dungeonId,
                ids.size()
        ), false);
        for (ResourceLocation id : ids) {
            source.sendSuccess(() -> Component.literal("  " + id), false);
        }
        return ids.size();
    }

    /**
     * Places one piece of a dungeon's pack at the caller's block position with the given rotation.
     * No structure blocks are added.
     */
    private static int placePiece(CommandSourceStack source, String dungeonId, String pieceArg, Rotation rotation) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.players_only"));
            return 0;
        }

        // The pattern binds the player's ServerLevel, whose structure manager and chunks are used
        // below.
        if (source.getServer() == null || !(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"));
            return 0;
        }

        // This runs before the pack lookup and template read, so whatever it prepares for this
        // dungeon is in place when the structure manager is asked for the piece.
        DungeonPackLoader.injectTemplatesForDungeon(source.getServer(), dungeonId);
        DungeonPackLoader.DungeonPack pack = DungeonPackLoader.get(dungeonId);
        if (pack == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.pack_not_loaded", dungeonId));
            return 0;
        }

        // Resolution runs with no preferred namespace, so only the full id, the path, or a unique
        // path suffix can match.
        Optional<ResourceLocation> resolved = resolvePieceId(pack, pieceArg);
        if (resolved.isEmpty()) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.unknown_piece", pieceArg, dungeonId));
            return 0;
        }
        ResourceLocation pieceId = resolved.get();

        StructureTemplateManager manager = level.getStructureManager();
        // getOrCreate yields an empty template for an id that has none. A template found by get
        // then replaces it, and a still-empty one is caught by the size check below.
        StructureTemplate template = manager.getOrCreate(pieceId);
        Optional<StructureTemplate> loaded = manager.get(pieceId);
        if (loaded.isPresent()) {
            template = loaded.get();
        }

        Vec3i rawSize = template.getSize();
        // A zero size on any axis means nothing was loaded for the id, so placement is refused and
        // the reported size shows which axis is zero.
        if (rawSize.getX() < 1 || rawSize.getY() < 1 || rawSize.getZ() < 1) {
            source.sendFailure(Component.translatable(
                    "message.evtenia_dungeoning.piece_empty",
                    pieceId.toString(),
                    rawSize.getX(),
                    rawSize.getY(),
                    rawSize.getZ()
            ));
            return 0;
        }

        BlockPos origin = player.blockPosition();
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setIgnoreEntities(false);

        // The rotated size pads the chunk area by 16 on X and Z, with at least 64 on Y. For
        // example, a 10×8×12 piece loads 26×64×28 around the origin.
        Vec3i size = template.getSize(rotation);
        SchematicChunkLoader.ensureChunksLoaded(level, origin, size.getX() + 16, Math.max(size.getY() + 16, 64), size.getZ() + 16);

        // The same position is passed as both placement position and pivot, and the random source
        // is seeded from the level's random, so each placement uses a fresh sequence.
        boolean placed = template.placeInWorld(
                level,
                origin,
                origin,
                settings,
                RandomSource.create(level.getRandom().nextLong()),
                19
        );
        // placeInWorld returns false when the template could not be placed, and no success is
        // reported in that case.
        if (!placed) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.piece_place_failed", pieceId.toString()));
            return 0;
        }

        // Rotation.ordinal times 90 gives the degrees shown: NONE 0, CLOCKWISE_90 90,
        // CLOCKWISE_180 180, COUNTERCLOCKWISE_90 270.
        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.piece_placed",
                pieceId.toString(),
                origin.getX(),
                origin.getY(),
                origin.getZ(),
                rotation.ordinal() * 90
        ), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * The SAVE structure block goes two blocks ahead of the player along their facing, and the
     * piece lies just beyond that, whatever its rotation. Its saved region therefore matches the
     * piece, and it can be re-saved in place. Chunk padding is 24 on X and Z because loading is
     * centred on the save position rather than the piece origin.
     */
    private static int placeJigsawPiece(CommandSourceStack source, String namespace, String pieceArg, Rotation rotation) {
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.players_only"));
            return 0;
        }

        // The ServerLevel bound here supplies the structure manager, chunk loading and block
        // placement used below.
        if (source.getServer() == null || !(player.level() instanceof ServerLevel level)) {
            return 0;
        }

        // The namespace may be a pack's dungeon id or a namespace used by its structures, matching
        // what JIGSAW_NAMESPACE_SUGGESTIONS offers.
        DungeonPackLoader.DungeonPack pack = DungeonPackLoader.findPack(namespace);
        if (pack == null) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.unknown_jigsaw_namespace", namespace));
            return 0;
        }

        // This uses the found pack's dungeon id, not the typed namespace, so a structure namespace
        // still prepares the owning dungeon's templates.
        DungeonPackLoader.injectTemplatesForDungeon(source.getServer(), pack.dungeonId());
        // Passing the namespace lets a bare path such as "rooms/hall" be tried as
        // "namespace:rooms/hall" first, and limits the suffix search to that namespace.
        Optional<ResourceLocation> resolved = resolvePieceId(pack, pieceArg, namespace);
        if (resolved.isEmpty()) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.unknown_piece", pieceArg, namespace));
            return 0;
        }
        ResourceLocation pieceId = resolved.get();

        StructureTemplateManager manager = level.getStructureManager();
        // As in placePiece, a found template replaces the possibly empty one from getOrCreate.
        StructureTemplate template = manager.getOrCreate(pieceId);
        Optional<StructureTemplate> loaded = manager.get(pieceId);
        if (loaded.isPresent()) {
            template = loaded.get();
        }

        Vec3i rawSize = template.getSize();
        // An empty template is refused before any chunks are loaded or blocks placed.
        if (rawSize.getX() < 1 || rawSize.getY() < 1 || rawSize.getZ() < 1) {
            source.sendFailure(Component.translatable(
                    "message.evtenia_dungeoning.piece_empty",
                    pieceId.toString(),
                    rawSize.getX(),
                    rawSize.getY(),
                    rawSize.getZ()
            ));
            return 0;
        }

        // Only the player's horizontal facing counts here; it decides both the save-block position
        // and which side of it the piece lies on.
        Direction facing = player.getDirection();
        BlockPos savePos = player.blockPosition().relative(facing, 2);
        Vec3i size = template.getSize(rotation);
        // pieceOrigin is the piece's lowest corner. Facing north or west the piece runs toward
        // negative X or Z, so that corner lies the piece's full depth beyond the save block.
        BlockPos pieceOrigin = facing == Direction.NORTH || facing == Direction.WEST
                ? savePos.relative(facing, facing == Direction.WEST ? size.getX() : size.getZ())
                : savePos.relative(facing, 1);

        StructurePlaceSettings settings = new StructurePlaceSettings()
                .setRotation(rotation)
                .setIgnoreEntities(false);
        // A rotated template turns about its origin toward negative X or Z; the origin is moved so
        // that the turned piece still starts at pieceOrigin.
        BoundingBox turned = template.getBoundingBox(settings, pieceOrigin);
        // With CLOCKWISE_90, a template 5 wide and 3 deep spans X from origin−2 to origin, so minX
        // is origin−2 and placePos moves +2 on X to put the turned piece's corner back on
        // pieceOrigin.
        BlockPos placePos = pieceOrigin.offset(pieceOrigin.getX() - turned.minX(), 0, pieceOrigin.getZ() - turned.minZ());

        SchematicChunkLoader.ensureChunksLoaded(
                level,
                savePos,
                size.getX() + 24,
                Math.max(size.getY() + 16, 64),
                size.getZ() + 24
        );

        // The piece goes in at the corrected placePos, pivoting about itself as in placePiece.
        boolean placed = template.placeInWorld(
                level,
                placePos,
                placePos,
                settings,
                RandomSource.create(level.getRandom().nextLong()),
                19
        );
        // When placement fails the method returns before any structure blocks are set.
        if (!placed) {
            source.sendFailure(Component.translatable("message.evtenia_dungeoning.piece_place_failed", pieceId.toString()));
            return 0;
        }

        // The structure blocks are set only after the piece is placed, just outside its footprint.
        // The offset handed to the SAVE block is one block along the facing for south and east,
        // and the piece's depth along it for north and west, e.g. (0,0,-5) for a 5-deep piece
        // facing north.
        BlockPos relative = pieceOrigin.subtract(savePos);
        // The SAVE block gets the rotated size, so its saved region covers exactly the placed
        // piece.
        placeStructureBlock(level, savePos, StructureMode.SAVE, pieceId, relative, size, rotation);

        // The corner sits one block past the piece's far X edge, at its top layer and far Z row.
        // For a rotated size of 7×5×9 that is pieceOrigin plus (7, 4, 8).
        BlockPos cornerPos = pieceOrigin.offset(size.getX(), Math.max(size.getY() - 1, 0), Math.max(size.getZ() - 1, 0));
        // The CORNER block carries the same structure name as the SAVE block, which is what the
        // game's corner detection matches on. Its own position and size are left at zero.
        placeStructureBlock(level, cornerPos, StructureMode.CORNER, pieceId, BlockPos.ZERO, Vec3i.ZERO, rotation);

        source.sendSuccess(() -> Component.translatable(
                "message.evtenia_dungeoning.jigsaw_placed",
                pieceId.toString(),
                pieceOrigin.getX(),
                pieceOrigin.getY(),
                pieceOrigin.getZ(),
                savePos.getX(),
                savePos.getY(),
                savePos.getZ()
        ), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * Sets a structure block in the given mode and fills its block entity. Only SAVE mode gets the
     * region offset, size, rotation and a visible bounding box; other modes get just the name and
     * entity flag.
     */
    private static void placeStructureBlock(
            ServerLevel level,
            BlockPos pos,
            StructureMode mode,
            ResourceLocation structureId,
            BlockPos structurePos,
            Vec3i structureSize,
            Rotation rotation
    ) {
        // The mode is set on both the block state and the block entity, so the block's look and
        // its behaviour agree.
        BlockState state = Blocks.STRUCTURE_BLOCK.defaultBlockState()
                .setValue(StructureBlock.MODE, mode);
        // Block.UPDATE_ALL notifies neighbours and sends the change to clients.
        level.setBlock(pos, state, Block.UPDATE_ALL);

        // If no structure block entity is found at the position, the block stays placed but
        // unconfigured.
        if (!(level.getBlockEntity(pos) instanceof StructureBlockEntity blockEntity)) {
            return;
        }

        blockEntity.setMode(mode);
        blockEntity.setStructureName(structureId.toString());
        blockEntity.setIgnoreEntities(false);
        if (mode == StructureMode.SAVE) {
            blockEntity.setStructurePos(structurePos);
            blockEntity.setStructureSize(structureSize);
            blockEntity.setRotation(rotation);
            blockEntity.setShowBoundingBox(true);
        }
        // setChanged marks the entity for saving, and sendBlockUpdated pushes its new data to
        // clients so the name and bounding box show at once.
        blockEntity.setChanged();
        level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
    }

    /**
     * Resolves a piece with no preferred namespace; used by the dungeon-id based piece command.
     */
    private static Optional<ResourceLocation> resolvePieceId(DungeonPackLoader.DungeonPack pack, String pieceArg) {
        return resolvePieceId(pack, pieceArg, null);
    }

    /**
     * Tries, in order: the argument as an exact id in the pack; the argument prefixed with the
     * preferred namespace; then a scan for a unique match on full id, path, or path ending in "/"
     * plus the argument. Returns empty when the scan finds more than one match.
     */
    private static Optional<ResourceLocation> resolvePieceId(
            DungeonPackLoader.DungeonPack pack,
            String pieceArg,
            String preferredNamespace
    ) {
        String trimmed = pieceArg.trim();
        // tryParse puts a bare path in the "minecraft" namespace, so "rooms/hall" becomes
        // "minecraft:rooms/hall" and usually fails this containsKey check, leaving it to the scan.
        ResourceLocation exact = ResourceLocation.tryParse(trimmed);
        if (exact != null && pack.structurePaths().containsKey(exact)) {
            return Optional.of(exact);
        }
        if (preferredNamespace != null && !preferredNamespace.isBlank()) {
            ResourceLocation namespaced = ResourceLocation.tryParse(preferredNamespace + ":" + trimmed);
            if (namespaced != null && pack.structurePaths().containsKey(namespaced)) {
                return Optional.of(namespaced);
            }
        }

        List<ResourceLocation> matches = new ArrayList<>();
        for (ResourceLocation id : pack.structurePaths().keySet()) {
            if (preferredNamespace != null && !preferredNamespace.isBlank()) {
                // When the preferred namespace is the pack's dungeon id, this filter lets every
                // structure in the pack through. Otherwise only ids in that namespace are scanned.
                if (!id.getNamespace().equals(preferredNamespace) && !pack.dungeonId().equals(preferredNamespace)) {
                    continue;
                }
            }
            // A pack holding "crypt:rooms/hall" matches "crypt:rooms/hall", "rooms/hall" or
            // "hall". The slash prefix keeps "all" from matching "hall".
            if (id.toString().equals(trimmed) || id.getPath().equals(trimmed) || id.getPath().endsWith("/" + trimmed)) {
                matches.add(id);
            }
        }
        if (matches.size() == 1) {
            return Optional.of(matches.getFirst());
        }
        // More than one match is ambiguous. For example, "hall" with both "crypt:rooms/hall" and
        // "crypt:corridors/hall" returns empty, and the caller reports unknown_piece.
        if (matches.size() > 1) {
            return Optional.empty();
        }
        // With no match at all, a parseable argument is returned even though the pack lacks it.
        // The caller's template lookup and empty-size check then decide what happens.
        if (exact != null) {
            return Optional.of(exact);
        }
        return Optional.empty();
    }

    /**
     * Input is trimmed and lower-cased with Locale.ROOT, so "CW" and " Ccw " are accepted. Any
     * unrecognised text falls to NONE instead of failing the command.
     */
    private static Rotation parseRotation(String raw) {
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case "90", "clockwise_90", "cw" -> Rotation.CLOCKWISE_90;
            case "180", "clockwise_180" -> Rotation.CLOCKWISE_180;
            case "270", "counterclockwise_90", "ccw" -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }
}
