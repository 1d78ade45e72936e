// Stand-in for Minecraft's VoxelShape: a region of space held as a list of disjoint boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
