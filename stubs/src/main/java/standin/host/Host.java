// Host glue: the singleplayer game of this process (client + integrated server): the start sequence, ticking, console lines and what players see.
package standin.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.Pools;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    static final Logger LOGGER = LoggerFactory.getLogger("StandInHost");
    static final String DEV = "Dev";
    private static Host running;

    private final Path worldDir;
    private final MinecraftServer server;
    private final Minecraft client = new Minecraft();
    private final Deque<Runnable> clientWork = new ArrayDeque<>();
    private final List<String> output = new ArrayList<>();
    private final CommandSourceStack console;
    private final Map<UUID, String> bossBarsSeen = new LinkedHashMap<>();
    private Screen screenSeen;
    private String screenTitleSeen;
    private List<PreparableReloadListener> reloadListeners = List.of();
    String actor = DEV;
    String lastLoggedOut = DEV;
    private boolean stopped;

    private Host(Path gameDir) {
        this.worldDir = gameDir.resolve("world");
        RegistryAccess registries = new RegistryAccess();
        registries.addRegistry(templatePools());
        server = new MinecraftServer(gameDir, worldDir, registries, new Commands(),
                new StructureTemplateManager(worldDir.resolve("generated"), BuiltInRegistries.BLOCK.asLookup()));
        ServerLevel overworld = server.createLevel(Level.OVERWORLD, -64, 384);
        console = new CommandSourceStack(message -> print("[console] " + message.getString()), Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()),
                Vec2.ZERO, overworld, 4, "Server", Component.literal("Server"), server, null);
    }

    /** The template pool registry holding minecraft:empty, its own fallback. */
    private static Registry<StructureTemplatePool> templatePools() {
        Registry<StructureTemplatePool> pools = new Registry<>(Registries.TEMPLATE_POOL);
        StructureTemplatePool[] empty = new StructureTemplatePool[1];
        Holder<StructureTemplatePool> self = new Holder<>() {
            @Override
            public StructureTemplatePool value() {
                return empty[0];
            }

            @Override
            public Optional<ResourceKey<StructureTemplatePool>> unwrapKey() {
                return Optional.of(Pools.EMPTY);
            }
        };
        empty[0] = new StructureTemplatePool(self, List.of());
        pools.register(Pools.EMPTY.location(), empty[0]);
        return pools;
    }

    /** The full start: game folder, lang, mods (once per JVM), integrated server with its levels and data, Dev logged in. */
    public static synchronized Host start(Path gameDir) {
        if (running != null) {
            running.stop();
        }
        try {
            Files.createDirectories(gameDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        FMLPaths.setGameDir(gameDir);
        LOGGER.info("Loaded {} lang file(s)", Classpath.loadLanguages());
        ModLoading.loadOnce();
        Host host = new Host(gameDir);
        running = host;
        host.startServer();
        return host;
    }

    private void startServer() {
        PackResources resources = new PackResources(worldDir);
        server.setResourceManager(resources);
        createDimensions(resources);
        LOGGER.info("Read the blocks of {} saved level(s)", LevelFiles.loadAll(server, worldDir));
        ServerLifecycleHooks.setCurrentServer(server);
        PacketDistributor.setTransport(new Network(this));
        // ServerStartingEvent fires here before commands and data load. In NeoForge,
        // RegisterCommandsEvent and AddReloadListenerEvent fire during resource loading, before
        // it, and ServerAboutToStartEvent and ServerStartedEvent, which this file never posts,
        // come before and after it.
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        reload(resources);
        LOGGER.info("Server started with levels {}", server.levelKeys().stream().map(k -> k.location().toString()).toList());
        login(DEV, true);
        runQueues();
        flush();
    }

    /** One level per data/<ns>/dimension/<path>.json, its build height from the dimension type it names. */
    private void createDimensions(PackResources resources) {
        Map<ResourceLocation, Resource> types = resources.listResources("dimension_type", id -> id.getPath().endsWith(".json"));
        resources.listResources("dimension", id -> id.getPath().endsWith(".json")).forEach((file, resource) -> {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("dimension/".length(), file.getPath().length() - ".json".length()));
            ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, id);
            if (server.getLevel(key) != null) {
                return;
            }
            ResourceLocation typeId = ResourceLocation.parse(json(resource).get("type").getAsString());
            Resource type = types.get(ResourceLocation.fromNamespaceAndPath(typeId.getNamespace(), "dimension_type/" + typeId.getPath() + ".json"));
            if (type == null) {
                LOGGER.warn("Dimension {} names dimension type {}, which is not in the data; using -64 and 384", id, typeId);
                server.createLevel(key, -64, 384);
            } else {
                JsonObject typeJson = json(type);
                server.createLevel(key, typeJson.get("min_y").getAsInt(), typeJson.get("height").getAsInt());
            }
        });
    }

    private static JsonObject json(Resource resource) {
        try (Reader reader = new InputStreamReader(resource.open(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A data (re)load: AddReloadListenerEvent, then each listener reads the packs. */
    void reload(PackResources resources) {
        server.setResourceManager(resources);
        reloadListeners = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent()).getListeners();
        for (PreparableReloadListener listener : reloadListeners) {
            // Each listener runs to completion in turn on this thread. In the game, reload
            // listeners prepare on a background executor and apply after a shared barrier.
            listener.reload(resources, InactiveProfiler.INSTANCE);
        }
        LOGGER.info("Loaded data from {} pack folder(s) into {} reload listener(s)", resources.packCount(), reloadListeners.size());
    }

    int reloadData() {
        reload(new PackResources(worldDir));
        return reloadListeners.size();
    }

    /** Logs a player in at world spawn (survival), or where their saved file puts them, and fires PlayerLoggedInEvent. */
    ServerPlayer login(String name, boolean operator) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerLevel overworld = server.overworld();
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        // Places the player exactly at the shared spawn, facing the spawn angle. Vanilla instead
        // spreads new survival players within the spawnRadius game rule around that point.
        Vec3 spawn = Vec3.atBottomCenterOf(overworld.getSharedSpawnPos());
        player.setPos(spawn.x, spawn.y, spawn.z);
        player.setYRot(overworld.getSharedSpawnAngle());
        if (operator) {
            server.getPlayerList().op(profile);
        }
        boolean known = PlayerData.load(player, PlayerData.file(worldDir, name));
        server.getPlayerList().addPlayer(player);
        if (name.equals(DEV)) {
            client.player = player;
            client.level = player.level();
        }
        LOGGER.info("{} logged in at {} in {}{}", name, ServerLines.at(player.blockPosition()), player.level().dimension().location(),
                known ? " (saved data loaded)" : "");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** PlayerLoggedOutEvent, then the player's file is saved and they leave the list. */
    void logout(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        PlayerData.save(player, PlayerData.file(worldDir, player.getGameProfile().getName()));
        server.getPlayerList().remove(player);
        player.discard();
        lastLoggedOut = player.getGameProfile().getName();
        if (player == client.player) {
            client.setScreen(null);
            client.player = null;
            client.level = null;
        }
    }

    /** Runs one console line and returns what it printed, including what players saw meanwhile. */
    public synchronized List<String> send(String line) {
        String trimmed = line.stripLeading();
        if (stopped) {
            print("[error] the game has stopped");
        } else if (!trimmed.isEmpty()) {
            try {
                dispatch(trimmed);
            } catch (RuntimeException e) {
                LOGGER.error("Line failed: {}", trimmed, e);
                print("[error] " + e);
            }
        }
        if (!stopped) {
            runQueues();
            flush();
        }
        return takeOutput();
    }

    /** Client lines first (ClientLines), then the server-side ones. */
    void dispatch(String line) {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        if (!ClientLines.handle(this, word, rest)) {
            ServerLines.run(this, word, rest);
        }
    }

    public void print(String text) {
        output.add(text);
    }

    /** What was printed since the last call (the launcher echoes it). */
    public synchronized List<String> takeOutput() {
        List<String> taken = List.copyOf(output);
        output.clear();
        return taken;
    }

    public MinecraftServer server() {
        return server;
    }

    public ServerPlayer player() {
        return player(actor);
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    public Minecraft client() {
        return client;
    }

    CommandSourceStack console() {
        return console;
    }

    void enqueueClientWork(Runnable task) {
        clientWork.add(task);
    }

    /** n game ticks: time in every level, ServerTickEvent.Post, each player's tick and PlayerTickEvent.Post, then the queued work. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            server.tickServer(() -> true);
            // Only the Post events fire. NeoForge also posts ServerTickEvent.Pre and
            // PlayerTickEvent.Pre before each tick.
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
                player.tick();
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
            runQueues();
            flush();
        }
    }

    /** The server's queue, then the client's, until neither has work left. */
    void runQueues() {
        for (int round = 0; round < 1000; round++) {
            server.runAllTasks();
            if (clientWork.isEmpty()) {
                return;
            }
            Runnable task;
            while ((task = clientWork.poll()) != null) {
                task.run();
            }
        }
        throw new IllegalStateException("Server and client keep queueing work for each other");
    }

    /** Prints what players saw since the last flush: chat, action bar, sounds, boss bars, the open screen. */
    public void flush() {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            String who = player.getGameProfile().getName().equals(DEV) ? "" : " " + player.getGameProfile().getName();
            for (ServerPlayer.Message message : player.takeMessages()) {
                print("[" + (message.actionBar() ? "actionbar" : "chat") + who + "] " + message.text().getString());
            }
            for (ServerPlayer.Sound sound : player.takeSounds()) {
                print("[sound" + who + "] " + sound.sound().getLocation());
            }
            List<String> particles = player.takeParticles();
            if (!particles.isEmpty()) {
                print("[particles" + who + "] " + String.join(", ", particles));
            }
        }
        Map<UUID, String> bars = new LinkedHashMap<>();
        for (Map.Entry<UUID, LerpingBossEvent> bar : client.gui.getBossOverlay().getEvents().entrySet()) {
            String name = bar.getValue().getName().getString();
            bars.put(bar.getKey(), name);
            if (!name.equals(bossBarsSeen.get(bar.getKey()))) {
                print("[bossbar] " + name);
            }
        }
        bossBarsSeen.forEach((id, name) -> {
            if (!bars.containsKey(id)) {
                print("[bossbar] removed " + name);
            }
        });
        bossBarsSeen.clear();
        bossBarsSeen.putAll(bars);
        Screen screen = client.screen;
        String title = screen == null ? null : screen.getTitle().getString();
        if (screen != screenSeen || !Objects.equals(title, screenTitleSeen)) {
            print(screen == null ? "[screen] closed" : "[screen] " + title);
        }
        screenSeen = screen;
        screenTitleSeen = title;
        if (client.player != null) {
            client.level = client.player.level();
        }
    }

    /** Save and stop (what quit does): every player logs out and is saved, then the saved data and the levels' blocks; the static hooks are cleared. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        // No ServerStoppingEvent or ServerStoppedEvent is posted during this shutdown, unlike
        // NeoForge, which fires both while the server stops.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            logout(player);
        }
        runQueues();
        server.saveAllData();
        LevelFiles.saveAll(server, worldDir);
        stopped = true;
        ServerLifecycleHooks.setCurrentServer(null);
        PacketDistributor.setTransport(null);
        client.setScreen(null);
        if (running == this) {
            running = null;
        }
        LOGGER.info("Saved and stopped");
    }

    public Map<Class<?>, Function<?, ?>> tooltipFactories() {
        return ModLoading.tooltipFactories;
    }

    public Map<BlockEntityType<?>, ?> blockEntityRenderers() {
        return ModLoading.blockEntityRenderers;
    }
}
