// Stand-in for Minecraft's MinecraftServer: the (integrated) server with its levels, players, commands and task queue.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jetbrains.annotations.Nullable;

public class MinecraftServer {
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final RegistryAccess registryAccess;
    private final Commands commands;
    private final StructureTemplateManager structureManager;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private ResourceManager resourceManager;
    private int tickCount;

    public MinecraftServer(Path serverDirectory, Path worldDirectory, RegistryAccess registryAccess, Commands commands,
                           StructureTemplateManager structureManager) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = worldDirectory;
        this.registryAccess = registryAccess;
        this.commands = commands;
        this.structureManager = structureManager;
    }

    public ServerLevel createLevel(ResourceKey<Level> dimension, int minBuildHeight, int height) {
        // Every non-overworld dimension goes under dimensions here; Minecraft stores the nether in
        // DIM-1 and the end in DIM1.
        Path dataFolder = dimension == Level.OVERWORLD
                ? worldDirectory.resolve("data")
                : worldDirectory.resolve("dimensions").resolve(dimension.location().getNamespace())
                        .resolve(dimension.location().getPath()).resolve("data");
        ServerLevel level = new ServerLevel(this, dimension, minBuildHeight, height, dataFolder);
        levels.put(dimension, level);
        return level;
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getOperatorUserPermissionLevel() {
        // Fixed at 4; a dedicated server reads it from its op-permission-level property.
        return 4;
    }

    public int getProfilePermissions(GameProfile profile) {
        // Ops always get the default operator level; Minecraft first uses the level in the op's
        // list entry.
        return playerList.isOp(profile) ? getOperatorUserPermissionLevel() : 0;
    }

    public Commands getCommands() {
        return commands;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public StructureTemplateManager getStructureManager() {
        return structureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void setResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    public void execute(Runnable task) {
        // Always queued for runAllTasks; Minecraft runs it at once on the server thread.
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick(hasTimeLeft);
        }
    }

    public void saveAllData() {
        for (ServerLevel level : levels.values()) {
            level.getDataStorage().save();
        }
    }
}
