// Stand-in for Minecraft's ResourceManager: the files of the loaded packs, found by folder.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    /** Files under the folder (in every namespace) whose id passes the filter; ids keep the folder in the path. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
