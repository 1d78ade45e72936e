package com.evtenia.dungeoning.event;

import net.minecraft.resources.ResourceLocation;

/**
 * One dungeon event from {@code data/<namespace>/dungeon_event/&lt;path&gt;.json}.
 *
 * <p>The event id is always derived from that asset path — it cannot be overridden by file contents.</p>
 *
 * <p>{@code pool} resolves within the same namespace as the event file unless {@code namespace:path} is given.</p>
 */
public record DungeonEventDefinition(
    ResourceLocation id,
    ResourceLocation pool,
    double proximity,
    double chainProximity
) {
    /**
     * Trigger radius in blocks, measured from the marker's block centre.
     */
    public static final double DEFAULT_PROXIMITY = 2.0D;
    /**
     * 0 disables chaining, because fireAt only chains when chainProximity is above 0.
     */
    public static final double DEFAULT_CHAIN_PROXIMITY = 0.0D;

    /**
     * Never returns null. A blank or unparseable pool becomes "<eventNamespace>:missing", so the
     * later poll lookup fails instead. For example, "chest" in an event from namespace "foo"
     * becomes "foo:chest".
     */
    public static ResourceLocation normalizePool(String eventNamespace, String rawPool) {
        String trimmed = rawPool == null ? "" : rawPool.trim();
        if (trimmed.isEmpty()) {
            return ResourceLocation.fromNamespaceAndPath(eventNamespace, "missing");
        }
        if (trimmed.contains(":")) {
            ResourceLocation parsed = ResourceLocation.tryParse(trimmed);
            return parsed != null ? parsed : ResourceLocation.fromNamespaceAndPath(eventNamespace, "missing");
        }
        ResourceLocation built = ResourceLocation.tryBuild(eventNamespace, trimmed);
        return built != null ? built : ResourceLocation.fromNamespaceAndPath(eventNamespace, "missing");
    }
}
