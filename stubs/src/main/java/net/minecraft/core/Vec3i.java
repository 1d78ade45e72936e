// Stand-in for Minecraft's Vec3i: an integer x/y/z vector, ordered by y, then z, then x.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    protected Vec3i setX(int x) {
        this.x = x;
        return this;
    }

    protected Vec3i setY(int y) {
        this.y = y;
        return this;
    }

    protected Vec3i setZ(int z) {
        this.z = z;
        return this;
    }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(x + dx, y + dy, z + dz);
    }

    public Vec3i offset(Vec3i v) {
        return offset(v.getX(), v.getY(), v.getZ());
    }

    public Vec3i subtract(Vec3i v) {
        return offset(-v.getX(), -v.getY(), -v.getZ());
    }

    public double distSqr(Vec3i v) {
        double dx = x - v.getX();
        double dy = y - v.getY();
        double dz = z - v.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Vec3i v, double distance) {
        return distSqr(v) < distance * distance;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && v.getX() == x && v.getY() == y && v.getZ() == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public int compareTo(Vec3i o) {
        // The game subtracts coordinates here and returns the difference; this stub returns only
        // -1, 0 or 1 from Integer.compare, which matches the game's sign except where the
        // subtraction overflows.
        if (y != o.getY()) {
            return Integer.compare(y, o.getY());
        }
        return z != o.getZ() ? Integer.compare(z, o.getZ()) : Integer.compare(x, o.getX());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
