package com.brivezo.compat;

import com.brivezo.Buildprint;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Plays the arm-swing animation for the build assist, across the
 * 26.2 / 26.3 signature change ({@code swing(InteractionHand)} became
 * {@code swing(InteractionHand, SwingAnimation, boolean)}).
 *
 * <p>If no {@code swing} handle can be bound, the actions still run, just without
 * the arm swing, and a warning is logged instead of throwing.
 */
public final class SwingCompat {
	/**
	 * Both handles are resolved once, at class initialisation, from the version flag; a lookup
	 * failure then costs nothing per call.
	 */
	private static final MethodHandle SWING = bind();
	private static final Object DEFAULT_ANIMATION = defaultAnimation();

	private SwingCompat() {
	}

	/** Play the swing, or nothing if no usable {@code swing} handle could be bound. */
	public static void swing(Player player, InteractionHand hand) {
		if (SWING == null) {
			return;
		}
		try {
			if (McVersion.IS_26_3_PLUS) {
				// On 26.3+ the bound method returns boolean; invoke() adapts the call site and
				// discards it. DEFAULT_ANIMATION may be null, and is passed as is.
				SWING.invoke(player, hand, DEFAULT_ANIMATION, true);
			} else {
				SWING.invoke(player, hand);
			}
		} catch (Throwable t) {
			// Per-call failures log at debug, since they can repeat on every action; a bind
			// failure warns once.
			Buildprint.LOGGER.debug("Buildprint: swing animation failed", t);
		}
	}

	private static MethodHandle bind() {
		try {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			if (McVersion.IS_26_3_PLUS) {
				// Looked up by name so nothing here refers to the class directly on 26.2.
				Class<?> anim = Class.forName("net.minecraft.world.item.component.SwingAnimation");
				return lookup.findVirtual(LivingEntity.class, "swing",
					MethodType.methodType(boolean.class, InteractionHand.class, anim, boolean.class));
			}
			return lookup.findVirtual(LivingEntity.class, "swing", MethodType.methodType(void.class, InteractionHand.class));
		} catch (ReflectiveOperationException e) {
			// A missed swing is cosmetic: degrade, but say so in the log.
			Buildprint.LOGGER.warn("Buildprint: could not bind LivingEntity.swing on Minecraft {} — assist actions will place and break without the arm animation", McVersion.raw(), e);
			return null;
		}
	}

	/**
	 * Null below 26.3, or when DEFAULT can't be read.
	 */
	private static Object defaultAnimation() {
		if (!McVersion.IS_26_3_PLUS) {
			return null;
		}
		try {
			return Class.forName("net.minecraft.world.item.component.SwingAnimation").getField("DEFAULT").get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
