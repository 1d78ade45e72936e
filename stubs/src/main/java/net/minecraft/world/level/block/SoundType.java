// Stand-in for Minecraft's SoundType: a block's sound group (volume, pitch and a name).
package net.minecraft.world.level.block;

/**
 * Holds no sound events, unlike Minecraft's SoundType; this stub keeps only a name, volume and
 * pitch.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE = new SoundType("deepslate", 1.0F, 1.0F);
    public static final SoundType POLISHED_DEEPSLATE = new SoundType("polished_deepslate", 1.0F, 1.0F);
    public static final SoundType DEEPSLATE_BRICKS = new SoundType("deepslate_bricks", 1.0F, 1.0F);
    public static final SoundType TRIAL_SPAWNER = new SoundType("trial_spawner", 1.0F, 1.0F);

    private final String name;
    private final float volume;
    private final float pitch;

    private SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    @Override
    public String toString() {
        return name;
    }
}
