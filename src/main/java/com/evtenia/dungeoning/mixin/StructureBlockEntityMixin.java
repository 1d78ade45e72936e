/*
 * Hooks the structure block's saveStructure so that a successful save to disk on the server is
 * also copied into the mod's config through DungeonStructureSaver. Nearby players are then told
 * where the copy went. The private structure name is read through a shadow field on the target
 * class.
 */
package com.evtenia.dungeoning.mixin;

import com.evtenia.dungeoning.jigsaw.DungeonStructureSaver;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.StructureBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(StructureBlockEntity.class)
public abstract class StructureBlockEntityMixin {
	@Shadow
	private ResourceLocation structureName;

	/**
	 * The injection runs at RETURN, so cir holds the result of the save.
	 */
	@Inject(method = "saveStructure(Z)Z", at = @At("RETURN"))
	private void evtenia_dungeoning$mirrorSaveToConfig(boolean writeToDisk, CallbackInfoReturnable<Boolean> cir) {
		// Saves that were not written to disk, or that reported failure, are not mirrored.
		if (!writeToDisk || !cir.getReturnValue()) {
			return;
		}

		StructureBlockEntity self = (StructureBlockEntity) (Object) this;
		if (self.getLevel() == null || self.getLevel().isClientSide) {
			return;
		}
		// mirrorToConfig needs a ServerLevel, so any other level type stops here.
		if (!(self.getLevel() instanceof ServerLevel level)) {
			return;
		}

		if (structureName == null) {
			return;
		}

		Optional<Path> saved = DungeonStructureSaver.mirrorToConfig(level, structureName);
		// An empty result means nothing was copied, so no message is sent.
		if (saved.isEmpty()) {
			return;
		}

		BlockPos pos = self.getBlockPos();
		Component message = Component.translatable(
				"message.evtenia_dungeoning.structure_saved_to_config",
				structureName.toString(),
				saved.get().toAbsolutePath().toString());
		for (ServerPlayer player : level.players()) {
			// Only players within 24 blocks of the structure block get the message, which carries
			// the structure name and the absolute path of the copy.
			if (player.blockPosition().closerThan(pos, 24.0)) {
				player.sendSystemMessage(message);
			}
		}
	}
}
