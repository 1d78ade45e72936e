// Stand-in for Minecraft's ServerLevel: a server-side dimension with entities, players, saved data, a chunk source, and the sounds and particles its players get.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(new ChunkGenerator());
    private final StructureManager structureManager = new StructureManager(this);
    private final DimensionDataStorage dataStorage;
    private final Set<Entity> entities = new LinkedHashSet<>();
    /**
     * The shared spawn stays at 0, 64, 0 with angle 0 in this stub, whereas Minecraft reads it
     * from the level's saved data.
     */
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private float spawnAngle;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minBuildHeight, int height, Path dataFolder) {
        super(dimension, false, minBuildHeight, height);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * This stub's tick only adds one to the game time and ignores hasTimeLeft; Minecraft's also
     * runs weather, chunks, block ticks and entity ticks.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    public BlockPos getSharedSpawnPos() {
        return spawnPos;
    }

    public float getSharedSpawnAngle() {
        return spawnAngle;
    }

    /**
     * This stub only refuses the same object twice; Minecraft also refuses a new entity whose UUID
     * is already in use.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return entities.add(entity);
    }

    // Entities may change level by having their level set, so every level's entities and the
    // logged-in players are looked at, and those now in this level are kept.
    public Iterable<Entity> getAllEntities() {
        List<Entity> result = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            level.entities.removeIf(Entity::isRemoved);
            for (Entity entity : level.entities) {
                if (entity.level() == this && !result.contains(entity)) {
                    result.add(entity);
                }
            }
        }
        for (ServerPlayer player : players()) {
            if (!result.contains(player)) {
                result.add(player);
            }
        }
        return result;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> result = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(box)) {
                T cast = type.cast(entity);
                if (filter.test(cast)) {
                    result.add(cast);
                }
            }
        }
        return result;
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.level() == this && !player.isRemoved()) {
                players.add(player);
            }
        }
        return players;
    }

    /**
     * This stub ignores the offsets and speed and records only type and count; Minecraft sends
     * them in the particle packet.
     */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xOffset, double yOffset, double zOffset, double speed) {
        List<ServerPlayer> near = players().stream().filter(p -> p.position().distanceToSqr(x, y, z) < 32 * 32).toList();
        near.forEach(p -> p.addParticles(String.valueOf(type), count));
        return near.size();
    }

    // Heard by the players of this level within 16 blocks (more for loud sounds), but the one who caused it.
    @Override
    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer player : players()) {
            if (player != except && player.position().distanceToSqr(x, y, z) < range * range) {
                player.playNotifySound(sound, source, volume, pitch);
            }
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
