// Stand-in for Minecraft's Shapes: building shapes from boxes and combining them (difference, intersection) box by box.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(AABB box) {
        // A box is dropped only when an edge is zero or negative; Minecraft's Shapes.create also
        // drops edges thinner than 1.0E-7.
        boolean empty = box.maxX - box.minX <= 0 || box.maxY - box.minY <= 0 || box.maxZ - box.minZ <= 0;
        return empty ? EMPTY : new VoxelShape(List.of(box));
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        // Unlike Minecraft, which optimizes the joined shape by merging its voxels, this returns
        // joinUnoptimized's raw box list, so it may hold more boxes than needed.
        return joinUnoptimized(first, second, op);
    }

    public static VoxelShape joinUnoptimized(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op.apply(false, false)) {
            throw new IllegalArgumentException("A shape cannot cover the space outside both inputs");
        }
        List<AABB> result = new ArrayList<>();
        if (op.apply(true, false)) {
            result.addAll(subtract(first.boxes, second.boxes));
        }
        if (op.apply(false, true)) {
            result.addAll(subtract(second.boxes, first.boxes));
        }
        if (op.apply(true, true)) {
            for (AABB a : first.boxes) {
                for (AABB b : second.boxes) {
                    if (overlaps(a, b)) {
                        result.add(new AABB(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY), Math.max(a.minZ, b.minZ),
                                Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), Math.min(a.maxZ, b.maxZ)));
                    }
                }
            }
        }
        return result.isEmpty() ? EMPTY : new VoxelShape(result);
    }

    public static boolean joinIsNotEmpty(VoxelShape first, VoxelShape second, BooleanOp op) {
        if (op == BooleanOp.ONLY_SECOND) {
            return !subtract(second.boxes, first.boxes).isEmpty();
        }
        if (op == BooleanOp.ONLY_FIRST) {
            return !subtract(first.boxes, second.boxes).isEmpty();
        }
        return !joinUnoptimized(first, second, op).isEmpty();
    }

    /** The parts of the boxes of from that lie outside every box of cut. */
    private static List<AABB> subtract(List<AABB> from, List<AABB> cut) {
        List<AABB> remaining = new ArrayList<>(from);
        for (AABB c : cut) {
            if (remaining.isEmpty()) {
                break;
            }
            List<AABB> next = new ArrayList<>(remaining.size());
            for (AABB box : remaining) {
                subtract(box, c, next);
            }
            remaining = next;
        }
        return remaining;
    }

    /** Adds box minus c to out as at most six disjoint boxes. */
    private static void subtract(AABB box, AABB c, List<AABB> out) {
        if (!overlaps(box, c)) {
            out.add(box);
            return;
        }
        double x0 = Math.max(box.minX, c.minX);
        double x1 = Math.min(box.maxX, c.maxX);
        double y0 = Math.max(box.minY, c.minY);
        double y1 = Math.min(box.maxY, c.maxY);
        double z0 = Math.max(box.minZ, c.minZ);
        double z1 = Math.min(box.maxZ, c.maxZ);
        if (box.minX < x0) {
            out.add(new AABB(box.minX, box.minY, box.minZ, x0, box.maxY, box.maxZ));
        }
        if (x1 < box.maxX) {
            out.add(new AABB(x1, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        }
        if (box.minY < y0) {
            out.add(new AABB(x0, box.minY, box.minZ, x1, y0, box.maxZ));
        }
        if (y1 < box.maxY) {
            out.add(new AABB(x0, y1, box.minZ, x1, box.maxY, box.maxZ));
        }
        if (box.minZ < z0) {
            out.add(new AABB(x0, y0, box.minZ, x1, y1, z0));
        }
        if (z1 < box.maxZ) {
            out.add(new AABB(x0, y0, z1, x1, y1, box.maxZ));
        }
    }

    private static boolean overlaps(AABB a, AABB b) {
        return a.minX < b.maxX && b.minX < a.maxX && a.minY < b.maxY && b.minY < a.maxY && a.minZ < b.maxZ && b.minZ < a.maxZ;
    }
}
