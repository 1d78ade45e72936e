/*
 * Draws the key held by a keystone block entity in front of the block's facing side and plays a
 * short spin after activation. animationProgress turns the activation game time plus the partial
 * tick into a 0-to-1 value, and easeOutCubic slows its end. render then uses the eased value to
 * blend rotation, depth and scale from their start values to their resting values. With no level
 * or no recorded activation, the key is drawn at rest.
 */
package com.evtenia.dungeoning.client.render;

import com.evtenia.dungeoning.block.DungeonKeystoneBlock;
import com.evtenia.dungeoning.block.entity.DungeonKeystoneBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class DungeonKeystoneRenderer implements BlockEntityRenderer<DungeonKeystoneBlockEntity> {
    /**
     * The spin lasts 28 ticks and covers two full turns, and the key then stops at a 35-degree
     * tilt.
     */
    private static final float SPIN_TICKS = 28.0F;
    private static final float SPIN_DEGREES = 720.0F;
    private static final float REST_DEGREES = 35.0F;

    public DungeonKeystoneRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(
            DungeonKeystoneBlockEntity blockEntity,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay
    ) {
        ItemStack key = blockEntity.storedKey();
        if (key.isEmpty()) {
            return;
        }

        Level level = blockEntity.getLevel();
        Direction facing = blockEntity.getBlockState().getValue(DungeonKeystoneBlock.FACING);
        float progress = animationProgress(blockEntity, level, partialTick);
        float eased = easeOutCubic(progress);
        // At eased 1 this is 720 + 35 = 755 degrees, the same pose as 35; at eased 0.5 it is 360 +
        // 17.5 = 377.5.
        float spinDegrees = Mth.lerp(eased, 0.0F, SPIN_DEGREES) + REST_DEGREES * eased;
        // The key moves from -0.58 to -0.48 along the local z axis while shrinking from 0.5 to
        // 0.38 scale.
        float zOffset = Mth.lerp(eased, -0.58F, -0.48F);
        float scale = Mth.lerp(eased, 0.5F, 0.38F);

        poseStack.pushPose();
        // Rotating about the block centre before the z offset places the key on the facing side;
        // the Z spin comes after, so the key turns about its own centre.
        poseStack.translate(0.5, 0.5, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(0.0, 0.02, zOffset);
        poseStack.mulPose(Axis.ZP.rotationDegrees(spinDegrees));
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
        poseStack.scale(scale, scale, scale);

        Minecraft.getInstance().getItemRenderer().renderStatic(
                key,
                ItemDisplayContext.FIXED,
                packedLight,
                packedOverlay,
                poseStack,
                bufferSource,
                level,
                0
        );

        poseStack.popPose();
    }

    private static float animationProgress(DungeonKeystoneBlockEntity blockEntity, Level level, float partialTick) {
        long activation = blockEntity.activationGameTime();
        // -1 marks no recorded activation.
        if (level == null || activation == -1L) {
            return 1.0F;
        }

        // Including partialTick smooths motion between ticks: activation at 100 with game time 114
        // and partial 0.5 gives age 14.5 and progress about 0.518.
        float age = level.getGameTime() - activation + partialTick;
        if (age >= SPIN_TICKS) {
            return 1.0F;
        }

        // A negative age, where activation is ahead of the client's game time, holds the key at
        // its start pose.
        if (age <= 0.0F) {
            return 0.0F;
        }

        return age / SPIN_TICKS;
    }

    private static float easeOutCubic(float t) {
        // For t = 0.5 this gives 1 - 0.125 = 0.875, so most of the motion happens early.
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }
}
