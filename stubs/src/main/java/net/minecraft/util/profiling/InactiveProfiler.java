// Stand-in for Minecraft's InactiveProfiler: the profiler that records nothing.
package net.minecraft.util.profiling;

public enum InactiveProfiler implements ProfilerFiller {
    INSTANCE;
}
