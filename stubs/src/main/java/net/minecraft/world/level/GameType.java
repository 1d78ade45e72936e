// Stand-in for Minecraft's GameType: the game modes.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static GameType byName(String name, GameType fallback) {
        for (GameType type : values()) {
            if (type.getSerializedName().equals(name)) {
                return type;
            }
        }
        return fallback;
    }
}
