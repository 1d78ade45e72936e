// Stand-in for Minecraft's ProfilerFiller: named timing sections (push/pop); nothing is measured here.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();
}
