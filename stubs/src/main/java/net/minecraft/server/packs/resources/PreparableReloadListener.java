// Stand-in for Minecraft's PreparableReloadListener: something rebuilt from the packs on a data (re)load.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /** Reads what it needs from the resource manager and applies it; the stand-in runs both steps in a row. */
    void reload(ResourceManager resourceManager, ProfilerFiller profiler);
}
