// Stand-in for Minecraft's StructurePlaceSettings: how a structure template is placed (rotation, entities).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

/**
 * Only the rotation can be read back; the ignore-entities flag is stored with no getter, unlike
 * Minecraft's settings.
 */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private boolean ignoreEntities;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setIgnoreEntities(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }
}
