/*
 * Holds one player's dungeon state as an immutable value: the last chosen dungeon, two game-time
 * stamps, and an active session with the position to return to and an optional keystone block.
 * Each with method builds a changed copy through copy, so callers must store the returned value
 * back on the holder. CODEC saves every field and fromCodec restores them, turning empty strings
 * back into null ids, while STREAM_CODEC sends only three fields and fromStreamCodec fills the
 * rest with EMPTY's values. Ids may be null in memory, but dimension ids are kept as empty
 * strings, which the has checks test.
 */
package com.evtenia.dungeoning.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * The factories here keep one convention: the selected dungeon, active dungeon and instance ids
 * use null for none, both dimension ids use an empty string, and keystone coordinates mean
 * something only while entryKeystoneDimensionId is non-empty.
 */
public record PlayerDungeonData(
        String lastSelectedDungeonId,
        long lastReturnGameTime,
        long lastResetGameTime,
        String activeDungeonId,
        String activeInstanceId,
        String entryDimensionId,
        double entryX,
        double entryY,
        double entryZ,
        float entryYaw,
        float entryPitch,
        String entryKeystoneDimensionId,
        int entryKeystoneX,
        int entryKeystoneY,
        int entryKeystoneZ) {
    /**
     * Default for a holder with no data yet; with null ids and empty dimension ids,
     * hasActiveSession, hasEntryWaypoint and hasEntryKeystone all return false.
     */
    public static final PlayerDungeonData EMPTY = new PlayerDungeonData(
            null,
            0L,
            0L,
            null,
            null,
            "",
            0D,
            0D,
            0D,
            0F,
            0F,
            "",
            0,
            0,
            0);

    // Only the selected dungeon and the timestamps are synced to the client; session data stays server-side.
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerDungeonData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8,
            data -> data.lastSelectedDungeonId == null ? "" : data.lastSelectedDungeonId,
            ByteBufCodecs.VAR_LONG,
            PlayerDungeonData::lastReturnGameTime,
            ByteBufCodecs.VAR_LONG,
            PlayerDungeonData::lastResetGameTime,
            (dungeonId, lastReturn, lastReset) -> fromStreamCodec(dungeonId, lastReturn, lastReset));

    /**
     * Every key is optional with a default, so a tag missing keys still decodes; null ids are
     * written as empty strings and fromCodec turns them back. Example: a tag holding only
     * last_return_game_time 1200 decodes to EMPTY's values except lastReturnGameTime 1200.
     */
    public static final Codec<PlayerDungeonData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.optionalFieldOf("last_selected_dungeon_id", "")
                            .forGetter(data -> nullToEmpty(data.lastSelectedDungeonId)),
                    Codec.LONG.optionalFieldOf("last_return_game_time", 0L)
                            .forGetter(PlayerDungeonData::lastReturnGameTime),
                    Codec.LONG.optionalFieldOf("last_reset_game_time", 0L)
                            .forGetter(PlayerDungeonData::lastResetGameTime),
                    Codec.STRING.optionalFieldOf("active_dungeon_id", "")
                            .forGetter(data -> nullToEmpty(data.activeDungeonId)),
                    Codec.STRING.optionalFieldOf("active_instance_id", "")
                            .forGetter(data -> nullToEmpty(data.activeInstanceId)),
                    Codec.STRING.optionalFieldOf("entry_dimension_id", "")
                            .forGetter(data -> nullToEmpty(data.entryDimensionId)),
                    Codec.DOUBLE.optionalFieldOf("entry_x", 0D)
                            .forGetter(PlayerDungeonData::entryX),
                    Codec.DOUBLE.optionalFieldOf("entry_y", 0D)
                            .forGetter(PlayerDungeonData::entryY),
                    Codec.DOUBLE.optionalFieldOf("entry_z", 0D)
                            .forGetter(PlayerDungeonData::entryZ),
                    Codec.FLOAT.optionalFieldOf("entry_yaw", 0F)
                            .forGetter(PlayerDungeonData::entryYaw),
                    Codec.FLOAT.optionalFieldOf("entry_pitch", 0F)
                            .forGetter(PlayerDungeonData::entryPitch),
                    Codec.STRING.optionalFieldOf("entry_keystone_dimension_id", "")
                            .forGetter(data -> nullToEmpty(data.entryKeystoneDimensionId)),
                    Codec.INT.optionalFieldOf("entry_keystone_x", 0)
                            .forGetter(PlayerDungeonData::entryKeystoneX),
                    Codec.INT.optionalFieldOf("entry_keystone_y", 0)
                            .forGetter(PlayerDungeonData::entryKeystoneY),
                    Codec.INT.optionalFieldOf("entry_keystone_z", 0)
                            .forGetter(PlayerDungeonData::entryKeystoneZ))
            .apply(instance, PlayerDungeonData::fromCodec));

    /**
     * Decode side of CODEC: restores empty id strings to null and keeps dimension ids non-null, so
     * the null-for-none convention holds after loading.
     */
    private static PlayerDungeonData fromCodec(
            String selectedDungeonId,
            long lastReturnGameTime,
            long lastResetGameTime,
            String activeDungeonId,
            String activeInstanceId,
            String entryDimensionId,
            double entryX,
            double entryY,
            double entryZ,
            float entryYaw,
            float entryPitch,
            String entryKeystoneDimensionId,
            int entryKeystoneX,
            int entryKeystoneY,
            int entryKeystoneZ) {
        return new PlayerDungeonData(
                emptyToNull(selectedDungeonId),
                lastReturnGameTime,
                lastResetGameTime,
                emptyToNull(activeDungeonId),
                emptyToNull(activeInstanceId),
                entryDimensionId == null ? "" : entryDimensionId,
                entryX,
                entryY,
                entryZ,
                entryYaw,
                entryPitch,
                entryKeystoneDimensionId == null ? "" : entryKeystoneDimensionId,
                entryKeystoneX,
                entryKeystoneY,
                entryKeystoneZ);
    }

    /**
     * Used by the CODEC getters so null ids are written as empty strings.
     */
    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Inverse of nullToEmpty for decoding; null and empty both become null, but an id of only
     * spaces passes through unchanged.
     */
    private static String emptyToNull(String value) {
        return value == null || value.isEmpty() ? null : value;
    }

    /**
     * Uses isBlank, so an id of only spaces counts as no session, whereas hasEntryWaypoint and
     * hasEntryKeystone use isEmpty.
     */
    public boolean hasActiveSession() {
        return activeDungeonId != null && !activeDungeonId.isBlank();
    }

    /**
     * Prefers a non-blank instance id and otherwise falls back to the dungeon id, so with no
     * session this returns null. Example: dungeon "crypt" with instance "" resolves to "crypt".
     */
    public String resolvedInstanceId() {
        if (activeInstanceId != null && !activeInstanceId.isBlank()) {
            return activeInstanceId;
        }
        return activeDungeonId;
    }

    /**
     * A waypoint exists once any dimension id is stored; the coordinates are not checked, so 0, 0,
     * 0 counts as a valid waypoint.
     */
    public boolean hasEntryWaypoint() {
        return entryDimensionId != null && !entryDimensionId.isEmpty();
    }

    public boolean hasEntryKeystone() {
        return entryKeystoneDimensionId != null && !entryKeystoneDimensionId.isEmpty();
    }

    /**
     * Call only after hasEntryWaypoint is true; ResourceLocation.parse throws on a string that is
     * not a valid resource location.
     */
    public ResourceKey<Level> entryDimension() {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entryDimensionId));
    }

    /**
     * Same precondition, checked with hasEntryKeystone.
     */
    public ResourceKey<Level> entryKeystoneDimension() {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entryKeystoneDimensionId));
    }

    /**
     * Meaningful only when hasEntryKeystone is true; otherwise this is the origin 0, 0, 0.
     */
    public BlockPos entryKeystonePos() {
        return new BlockPos(entryKeystoneX, entryKeystoneY, entryKeystoneZ);
    }

    /**
     * Replaces only the selected dungeon id; a null or an empty argument both read as no selection
     * after a save and load.
     */
    public PlayerDungeonData withSelectedDungeon(String dungeonId) {
        return copy(dungeonId, lastReturnGameTime, lastResetGameTime, activeDungeonId, activeInstanceId,
                entryDimensionId, entryX, entryY, entryZ, entryYaw, entryPitch,
                entryKeystoneDimensionId, entryKeystoneX, entryKeystoneY, entryKeystoneZ);
    }

    /**
     * withReturnTime and withResetTime each overwrite one game-time stamp and keep every other
     * field, including any active session.
     */
    public PlayerDungeonData withReturnTime(long gameTime) {
        return copy(lastSelectedDungeonId, gameTime, lastResetGameTime, activeDungeonId, activeInstanceId,
                entryDimensionId, entryX, entryY, entryZ, entryYaw, entryPitch,
                entryKeystoneDimensionId, entryKeystoneX, entryKeystoneY, entryKeystoneZ);
    }

    public PlayerDungeonData withResetTime(long gameTime) {
        return copy(lastSelectedDungeonId, lastReturnGameTime, gameTime, activeDungeonId, activeInstanceId,
                entryDimensionId, entryX, entryY, entryZ, entryYaw, entryPitch,
                entryKeystoneDimensionId, entryKeystoneX, entryKeystoneY, entryKeystoneZ);
    }

    /**
     * Replaces the return position but keeps the session ids and the keystone, storing the
     * dimension as its resource-location string, such as minecraft:overworld.
     */
    public PlayerDungeonData withEntryWaypoint(
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch) {
        return copy(lastSelectedDungeonId, lastReturnGameTime, lastResetGameTime, activeDungeonId, activeInstanceId,
                dimension.location().toString(), x, y, z, yaw, pitch,
                entryKeystoneDimensionId, entryKeystoneX, entryKeystoneY, entryKeystoneZ);
    }

    /**
     * Starts a session in one step by setting both ids, the return position and the keystone
     * block, while keeping the selection and the time stamps; neither dimension key nor
     * keystonePos may be null, since methods are called on each.
     */
    public PlayerDungeonData withSession(
            String dungeonId,
            String instanceId,
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            ResourceKey<Level> keystoneDimension,
            BlockPos keystonePos) {
        return copy(lastSelectedDungeonId, lastReturnGameTime, lastResetGameTime, dungeonId, instanceId,
                dimension.location().toString(), x, y, z, yaw, pitch,
                keystoneDimension.location().toString(), keystonePos.getX(), keystonePos.getY(), keystonePos.getZ());
    }

    /**
     * Like withSession, but writes an empty keystone dimension and zero coordinates, so
     * hasEntryKeystone becomes false and any keystone from an earlier session is dropped.
     */
    public PlayerDungeonData withSessionNoKeystone(
            String dungeonId,
            String instanceId,
            ResourceKey<Level> dimension,
            double x,
            double y,
            double z,
            float yaw,
            float pitch) {
        return copy(lastSelectedDungeonId, lastReturnGameTime, lastResetGameTime, dungeonId, instanceId,
                dimension.location().toString(), x, y, z, yaw, pitch,
                "", 0, 0, 0);
    }

    /**
     * Ends the session by nulling both ids and resetting the waypoint and keystone to EMPTY's
     * values; the selected dungeon and both time stamps survive.
     */
    public PlayerDungeonData clearSession() {
        return copy(lastSelectedDungeonId, lastReturnGameTime, lastResetGameTime, null, null,
                "", 0D, 0D, 0D, 0F, 0F,
                "", 0, 0, 0);
    }

    /**
     * Shared builder for the with methods; it turns a null dimension id into an empty string so
     * the has checks stay valid, but passes the other ids through unchanged.
     */
    private PlayerDungeonData copy(
            String selectedDungeonId,
            long lastReturnGameTime,
            long lastResetGameTime,
            String activeDungeonId,
            String activeInstanceId,
            String entryDimensionId,
            double entryX,
            double entryY,
            double entryZ,
            float entryYaw,
            float entryPitch,
            String entryKeystoneDimensionId,
            int entryKeystoneX,
            int entryKeystoneY,
            int entryKeystoneZ) {
        return new PlayerDungeonData(
                selectedDungeonId,
                lastReturnGameTime,
                lastResetGameTime,
                activeDungeonId,
                activeInstanceId,
                entryDimensionId == null ? "" : entryDimensionId,
                entryX,
                entryY,
                entryZ,
                entryYaw,
                entryPitch,
                entryKeystoneDimensionId == null ? "" : entryKeystoneDimensionId,
                entryKeystoneX,
                entryKeystoneY,
                entryKeystoneZ);
    }

    /**
     * Client-side decode: only the three synced fields are real, so the session part is always
     * EMPTY's and hasActiveSession is false on the client even while the server has a session. An
     * empty id means none, matching how STREAM_CODEC writes null.
     */
    private static PlayerDungeonData fromStreamCodec(String dungeonId, Long lastReturn, Long lastReset) {
        return new PlayerDungeonData(
                dungeonId.isEmpty() ? null : dungeonId,
                lastReturn,
                lastReset,
                null,
                null,
                "",
                0D,
                0D,
                0D,
                0F,
                0F,
                "",
                0,
                0,
                0);
    }
}
