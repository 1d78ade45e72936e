// Stand-in for Minecraft's EntitySelector: a parsed player target (a name, @s or @p) resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String playerName;
    private final char selector;

    public EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer found = switch (selector) {
            case 's' -> source.getPlayer();
            case 'p' -> nearest(source);
            default -> source.getServer() == null ? null : source.getServer().getPlayerList().getPlayers().stream()
                    .filter(player -> player.getGameProfile().getName().equalsIgnoreCase(playerName))
                    .findFirst().orElse(null);
        };
        if (found == null) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return found;
    }

    private static ServerPlayer nearest(CommandSourceStack source) {
        List<ServerPlayer> candidates = source.getLevel() != null ? source.getLevel().players()
                : source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        Vec3 from = source.getPosition();
        return candidates.stream().min(Comparator.comparingDouble(player -> player.position().distanceToSqr(from))).orElse(null);
    }
}
