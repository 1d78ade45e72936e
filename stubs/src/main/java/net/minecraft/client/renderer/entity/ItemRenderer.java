// Stand-in for Minecraft's ItemRenderer: records each item drawn with its pose.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.joml.Matrix4f;

public class ItemRenderer {
    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
            PoseStack poseStack, MultiBufferSource bufferSource, Level level, int seed) {
        // Only records stack, context and pose; light, overlay, level and seed are ignored.
        if (!stack.isEmpty() && bufferSource instanceof MultiBufferSource.BufferSource recorder) {
            recorder.record(new GuiGraphics.Drawn("item", GuiGraphics.describe(stack) + " " + context,
                    0, 0, 0, 0, 0, new Matrix4f(poseStack.last().pose())));
        }
    }
}
