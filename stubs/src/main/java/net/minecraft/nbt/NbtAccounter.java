// Stand-in for Minecraft's NbtAccounter: limits the bytes and nesting depth read from an NBT stream.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, Tag.MAX_DEPTH);
    }

    public void accountBytes(long bytes) {
        // Going over the quota throws IllegalStateException here, while Minecraft throws its own
        // NbtAccounterException.
        if (bytes < 0 || usage + bytes > quota) {
            throw new IllegalStateException("Tried to read NBT tag that was too big; tried to allocate: "
                    + (usage + bytes) + " bytes where max allowed: " + quota);
        }
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) {
            throw new IllegalStateException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        }
        depth++;
    }

    public void popDepth() {
        depth--;
    }

}
