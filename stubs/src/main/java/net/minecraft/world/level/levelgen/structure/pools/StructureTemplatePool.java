// Stand-in for Minecraft's StructureTemplatePool: weighted pool elements with a fallback pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.ArrayList;
import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.core.Holder;
import net.minecraft.util.RandomSource;

/**
 * Keeps each element once per unit of weight, so heavier elements turn up more often in the
 * shuffled copy and a weight of zero or less leaves an element out.
 */
public class StructureTemplatePool {
    private final Holder<StructureTemplatePool> fallback;
    private final List<StructurePoolElement> templates = new ArrayList<>();

    /** Each element is repeated by its weight. */
    public StructureTemplatePool(Holder<StructureTemplatePool> fallback, List<Pair<StructurePoolElement, Integer>> rawTemplates) {
        this.fallback = fallback;
        for (Pair<StructurePoolElement, Integer> entry : rawTemplates) {
            for (int i = 0; i < entry.getSecond(); i++) {
                templates.add(entry.getFirst());
            }
        }
    }

    public Holder<StructureTemplatePool> getFallback() {
        return fallback;
    }

    public List<StructurePoolElement> getShuffledTemplates(RandomSource random) {
        List<StructurePoolElement> copy = new ArrayList<>(templates);
        for (int i = copy.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            StructurePoolElement tmp = copy.get(i);
            copy.set(i, copy.get(j));
            copy.set(j, tmp);
        }
        return copy;
    }

    public enum Projection {
        TERRAIN_MATCHING("terrain_matching"),
        RIGID("rigid");

        private final String name;

        Projection(String name) {
            this.name = name;
        }

        /** The projection with that serialized name, or null for an unknown name. */
        public static Projection byName(String name) {
            for (Projection projection : values()) {
                if (projection.name.equals(name)) {
                    return projection;
                }
            }
            return null;
        }
    }
}
