/*
 * Draws dungeon preview images in GUIs. The first time an image is needed, it is read from the
 * path DungeonConfigLoader.imageFile gives and loaded into a dynamic texture. resolve caches
 * results by dungeon ID and file name, including failures, so a missing or unreadable file is
 * checked only once until clearCache empties the map. drawPreview scales a loaded texture into a
 * square; otherwise it draws a placeholder box with a question mark.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

public final class DungeonPreviewTextures {
    /**
     * Keyed by dungeonId:imageFile. Failures are stored as 0x0 marker entries.
     */
    private static final Map<String, CachedTexture> CACHE = new HashMap<>();

    private DungeonPreviewTextures() {
    }

    public static void clearCache() {
        CACHE.clear();
    }

    public static void drawPreview(GuiGraphics graphics, Minecraft minecraft, String dungeonId, String imageFile,
            int x, int y, int size) {
        CachedTexture texture = resolve(minecraft, dungeonId, imageFile);
        if (texture == null) {
            drawPlaceholder(graphics, minecraft, x, y, size);
            return;
        }

        // Samples the whole texture, its full width by height from 0,0, and stretches it to size
        // by size pixels whatever the image's aspect ratio.
        graphics.blit(texture.location(), x, y, size, size, 0.0f, 0.0f,
                texture.width(), texture.height(), texture.width(), texture.height());
    }

    private static void drawPlaceholder(GuiGraphics graphics, Minecraft minecraft, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFF3A3A3A);
        graphics.renderOutline(x, y, size, size, 0xFF6A6A6A);
        // Example: size 64 puts the text at y + 28, centering an 8-pixel-high line in the box.
        graphics.drawCenteredString(minecraft.font, "?", x + size / 2, y + (size - 8) / 2, 0xFF9A9A9A);
    }

    private static CachedTexture resolve(Minecraft minecraft, String dungeonId, String imageFile) {
        if (imageFile == null || imageFile.isBlank()) {
            return null;
        }

        String cacheKey = dungeonId + ":" + imageFile;
        CachedTexture cached = CACHE.get(cacheKey);
        if (cached != null) {
            // A cached failure returns null, so the placeholder is drawn without touching the disk
            // again.
            return cached.missing() ? null : cached;
        }

        Path path = DungeonConfigLoader.imageFile(imageFile);
        if (!Files.isRegularFile(path)) {
            CACHE.put(cacheKey, CachedTexture.missingMarker());
            return null;
        }

        try (InputStream inputStream = Files.newInputStream(path)) {
            NativeImage image = NativeImage.read(inputStream);
            DynamicTexture dynamicTexture = new DynamicTexture(image);
            ResourceLocation location = ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning",
                    "dungeon_preview/" + dungeonId);
            minecraft.getTextureManager().register(location, dynamicTexture);

            CachedTexture loaded = new CachedTexture(location, image.getWidth(), image.getHeight());
            CACHE.put(cacheKey, loaded);
            return loaded;
        } catch (IOException exception) {
            CACHE.put(cacheKey, CachedTexture.missingMarker());
            return null;
        }
    }

    private record CachedTexture(ResourceLocation location, int width, int height) {
        private static CachedTexture missingMarker() {
            return new CachedTexture(ResourceLocation.withDefaultNamespace("missingno"), 0, 0);
        }

        private boolean missing() {
            return this.width == 0 && this.height == 0;
        }
    }
}
