// Stand-in for Minecraft's BooleanOp: how two shapes combine, as a truth function of "in first" and "in second".
package net.minecraft.world.phys.shapes;

public interface BooleanOp {
    BooleanOp ONLY_FIRST = (first, second) -> first && !second;
    BooleanOp ONLY_SECOND = (first, second) -> second && !first;

    boolean apply(boolean first, boolean second);
}
