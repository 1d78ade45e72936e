// Stand-in for Minecraft's ServerPlayer: a player on the server, with game mode, messages and sounds it was sent, and travel between levels.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player implements CommandSource {
    public final MinecraftServer server;
    private GameType gameMode = GameType.SURVIVAL;
    private final List<Message> messages = new ArrayList<>();
    private final List<Sound> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        this.server = server;
    }

    /** A chat (actionBar false) or action-bar message sent to this player. */
    public record Message(Component text, boolean actionBar) {
    }

    /** A sound played to this player alone. */
    public record Sound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public GameType gameMode() {
        return gameMode;
    }

    /** Switches the game mode and the abilities that come with it; false when it was already that mode. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) {
            return false;
        }
        gameMode = mode;
        Abilities abilities = getAbilities();
        abilities.instabuild = mode == GameType.CREATIVE;
        abilities.invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.mayfly = abilities.invulnerable;
        abilities.mayBuild = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(new Message(message, actionBar));
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(new Message(message, false));
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        sounds.add(new Sound(sound, source, volume, pitch));
    }

    /** Returns and forgets the messages sent since the last call. */
    public List<Message> takeMessages() {
        List<Message> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }

    /** A particle spawn this player's client was sent: count and type. */
    public void addParticles(String type, int count) {
        particles.add(count + " " + type);
    }

    /** Returns and forgets the particle spawns since the last call. */
    public List<String> takeParticles() {
        List<String> taken = List.copyOf(particles);
        particles.clear();
        return taken;
    }

    /** Returns and forgets the sounds played since the last call. */
    public List<Sound> takeSounds() {
        List<Sound> taken = List.copyOf(sounds);
        sounds.clear();
        return taken;
    }

    /** Moves the player, into another level when it differs, firing PlayerChangedDimensionEvent then. */
    public void teleportTo(ServerLevel newLevel, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        setLevel(newLevel);
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        ResourceKey<Level> to = newLevel.dimension();
        if (!from.equals(to)) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, to));
        }
    }

    @Nullable
    @Override
    public Entity changeDimension(DimensionTransition transition) {
        if (isRemoved()) {
            return null;
        }
        Vec3 pos = transition.pos();
        teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, transition.yRot(), transition.xRot());
        resetFallDistance();
        transition.postDimensionTransition().onTransition(this);
        return this;
    }

    /** The player has no respawn block here, so this is always the overworld's shared spawn. */
    public DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, DimensionTransition.PostDimensionTransition postTransition) {
        ServerLevel overworld = server.overworld();
        return new DimensionTransition(overworld, Vec3.atBottomCenterOf(overworld.getSharedSpawnPos()), Vec3.ZERO,
                overworld.getSharedSpawnAngle(), 0.0F, postTransition);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
                server.getProfilePermissions(getGameProfile()), getGameProfile().getName(), getDisplayName(), server, this);
    }
}
