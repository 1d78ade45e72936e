/*
 * Reads the template id out of single pool elements through reflection on their private "template"
 * field. The static initializer looks up that field once and makes it accessible. If the field is
 * missing, class initialization throws ExceptionInInitializerError, so every later use of the
 * class fails.
 */
package com.evtenia.dungeoning.jigsaw;

import com.mojang.datafixers.util.Either;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.LegacySinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public final class PoolElementLocations {
	private static final Field TEMPLATE_FIELD;

	static {
		try {
			TEMPLATE_FIELD = SinglePoolElement.class.getDeclaredField("template");
			TEMPLATE_FIELD.setAccessible(true);
		} catch (NoSuchFieldException exception) {
			throw new ExceptionInInitializerError(exception);
		}
	}

	private PoolElementLocations() {
	}

	/** Template id of a single pool element; empty for other element types. */
	public static Optional<ResourceLocation> locationOf(StructurePoolElement element) {
		// Only these two element types are read; any other type returns empty before the field is
		// touched.
		if (!(element instanceof SinglePoolElement) && !(element instanceof LegacySinglePoolElement)) {
			return Optional.empty();
		}
		try {
			Object value = TEMPLATE_FIELD.get(element);
			if (value instanceof Either<?, ?> either) {
				// The field holds an Either; only a left value is cast to a ResourceLocation and
				// returned, and a right value yields empty.
				return either.left().map(ResourceLocation.class::cast);
			}
		} catch (IllegalAccessException ignored) {
			// Field access shouldn't fail at runtime; fall through with empty.
		}
		return Optional.empty();
	}
}
