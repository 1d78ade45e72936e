// Host glue: the console's render line, running a block entity renderer with a recording pose stack and buffer.
package standin.host.client;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import standin.host.Host;

public final class RenderLine {
    private RenderLine() {
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void render(Host host, String args) {
        String[] a = args.split("\\s+");
        BlockPos pos;
        try {
            pos = new BlockPos(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
        } catch (RuntimeException e) {
            host.print("usage: render <x> <y> <z>");
            return;
        }
        String at = "render " + pos.getX() + " " + pos.getY() + " " + pos.getZ();
        BlockEntity blockEntity = host.player().level().getBlockEntity(pos);
        if (blockEntity == null) {
            host.print(at + ": no block entity");
            return;
        }
        String type = String.valueOf(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()));
        Object provider = host.blockEntityRenderers().get(blockEntity.getType());
        if (provider == null) {
            host.print(at + ": " + type + " has no renderer");
            return;
        }
        // The context is made with no arguments in this stub, unlike Minecraft, whose
        // BlockEntityRendererProvider.Context takes the renderers, model set and font that a
        // renderer reaches through it.
        BlockEntityRenderer renderer = ((BlockEntityRendererProvider) provider).create(new BlockEntityRendererProvider.Context());
        RecordingPoseStack poseStack = new RecordingPoseStack();
        // This buffer source is made with no arguments and keeps what was drawn in its drawn list,
        // read below, unlike Minecraft's MultiBufferSource.BufferSource, which takes its buffers
        // when built and keeps no such list.
        MultiBufferSource.BufferSource buffer = new MultiBufferSource.BufferSource();
        renderer.render(blockEntity, 0.0F, poseStack, buffer, LightTexture.FULL_BRIGHT, 0);
        host.print(at + ": " + type + " by " + renderer.getClass().getSimpleName());
        if (buffer.drawn.isEmpty()) {
            host.print("  drew nothing");
            return;
        }
        host.print("  pose: " + String.join("; ", poseStack.log));
        for (GuiGraphics.Drawn drawn : buffer.drawn) {
            host.print("  drew " + (drawn.pose() == null ? drawn.toString() : drawn.kind() + " " + drawn.text() + " " + pose(drawn.pose())));
        }
    }

    /** Translation, rotation (angle about its axis) and scale of a pose matrix. */
    private static String pose(Matrix4f matrix) {
        Vector3f translation = matrix.getTranslation(new Vector3f());
        Vector3f scale = matrix.getScale(new Vector3f());
        Matrix3f rotation = matrix.get3x3(new Matrix3f()).scale(1 / scale.x, 1 / scale.y, 1 / scale.z);
        return "translation " + fmt(translation.x) + " " + fmt(translation.y) + " " + fmt(translation.z)
                + " rotation " + rotation(new Quaternionf().setFromNormalized(rotation))
                + " scale " + fmt(scale.x) + " " + fmt(scale.y) + " " + fmt(scale.z);
    }

    /**
     * A rotation as its angle about a unit axis ("z 35.0") or about any other axis ("35.0 about x y z"). A quaternion
     * keeps the angle modulo 360 degrees, so a 755 degree turn shows as 35.
     */
    private static String rotation(Quaternionf rotation) {
        Quaternionf q = new Quaternionf(rotation).normalize();
        double sin = Math.sqrt(q.x * q.x + q.y * q.y + q.z * q.z);
        double angle = 2.0 * Math.atan2(sin, q.w);
        if (sin < 1e-6) {
            return deg(0.0);
        }
        double[] axis = {q.x / sin, q.y / sin, q.z / sin};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(axis[i]) > 1 - 1e-5) {
                return "xyz".charAt(i) + " " + deg(angle * Math.signum(axis[i]));
            }
        }
        return deg(angle) + " about " + fmt(axis[0]) + " " + fmt(axis[1]) + " " + fmt(axis[2]);
    }

    private static String fmt(double value) {
        String s = String.format(Locale.ROOT, "%.3f", value);
        return s.equals("-0.000") ? "0.000" : s;
    }

    private static String deg(double radians) {
        double degrees = Math.toDegrees(radians);
        degrees = degrees - 360.0 * Math.floor((degrees + 180.0) / 360.0);
        String s = String.format(Locale.ROOT, "%.1f", degrees == -180.0 ? 180.0 : degrees);
        return s.equals("-0.0") ? "0.0" : s;
    }

    /** A pose stack that also logs each operation the renderer makes. */
    static final class RecordingPoseStack extends PoseStack {
        final List<String> log = new ArrayList<>();

        @Override
        public void pushPose() {
            log.add("push");
            super.pushPose();
        }

        @Override
        public void popPose() {
            log.add("pop");
            super.popPose();
        }

        @Override
        public void translate(double x, double y, double z) {
            log.add("translate " + fmt(x) + " " + fmt(y) + " " + fmt(z));
            super.translate(x, y, z);
        }

        @Override
        public void scale(float x, float y, float z) {
            log.add("scale " + fmt(x) + " " + fmt(y) + " " + fmt(z));
            super.scale(x, y, z);
        }

        @Override
        public void mulPose(Quaternionf rotation) {
            log.add("rotate " + rotation(rotation));
            super.mulPose(rotation);
        }
    }
}
