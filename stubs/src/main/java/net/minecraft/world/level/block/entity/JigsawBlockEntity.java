// Stand-in for Minecraft's JigsawBlockEntity: a jigsaw connector's name, target, pool, final state, joint and priorities.
package net.minecraft.world.level.block.entity;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

public class JigsawBlockEntity extends BlockEntity {
    private String name = "minecraft:empty";
    private String target = "minecraft:empty";
    private String pool = "minecraft:empty";
    private String finalState = "minecraft:air";
    private JointType joint = JointType.ROLLABLE;
    private int placementPriority;
    private int selectionPriority;

    public JigsawBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.JIGSAW, pos, state);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("name", name);
        tag.putString("target", target);
        tag.putString("pool", pool);
        tag.putString("final_state", finalState);
        tag.putString("joint", joint.getSerializedName());
        tag.putInt("placement_priority", placementPriority);
        tag.putInt("selection_priority", selectionPriority);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        name = tag.getString("name");
        target = tag.getString("target");
        pool = tag.getString("pool");
        finalState = tag.getString("final_state");
        // An absent or unknown joint always becomes ROLLABLE here; Minecraft falls back by the
        // block's front facing, choosing ALIGNED when that facing is horizontal.
        joint = JointType.byName(tag.getString("joint")).orElse(JointType.ROLLABLE);
        placementPriority = tag.getInt("placement_priority");
        selectionPriority = tag.getInt("selection_priority");
    }

    /**
     * There is no getUpdatePacket override here, so the inherited null is returned, while
     * Minecraft's jigsaw block entity sends a data packet.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    public enum JointType implements StringRepresentable {
        ROLLABLE,
        ALIGNED;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Optional<JointType> byName(String name) {
            for (JointType type : values()) {
                if (type.getSerializedName().equals(name)) {
                    return Optional.of(type);
                }
            }
            return Optional.empty();
        }
    }
}
