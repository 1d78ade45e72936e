// Stand-in for Minecraft's LegacySinglePoolElement: the older single-template pool element type.
package net.minecraft.world.level.levelgen.structure.pools;

import com.mojang.datafixers.util.Either;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Inherits single-element placement, air included; Minecraft's legacy element skips template air
 * instead.
 */
public class LegacySinglePoolElement extends SinglePoolElement {
    protected LegacySinglePoolElement(Either<ResourceLocation, StructureTemplate> template, StructureTemplatePool.Projection projection) {
        super(template, projection);
    }

    @Override
    public String toString() {
        return "LegacySingle" + super.toString().substring("Single".length());
    }
}
