// Stand-in for FML's FMLPaths: the game folder and the folders under it (default ./run).
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run");
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void setGameDir(Path dir) {
        gameDir = dir;
    }

    public Path get() {
        Path root = gameDir.toAbsolutePath().normalize();
        return relative.isEmpty() ? root : root.resolve(relative);
    }
}
