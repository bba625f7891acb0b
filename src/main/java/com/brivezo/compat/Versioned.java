package com.brivezo.compat;

import com.brivezo.Buildprint;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * Binds to a version-suffixed class by name ({@code baseName + "262"} or {@code baseName + "263"}),
 * so the right implementation for the running game is resolved at runtime.
 *
 * <p>If the class or member is missing, the failure is logged and null is returned, so only the
 * feature it backs is unavailable instead of the mod failing to load.
 */
public final class Versioned {
	private Versioned() {
	}

	/** {@code "262"} or {@code "263"} — the suffix for the running game version. */
	public static String suffix() {
		return McVersion.IS_26_3_PLUS ? "263" : "262";
	}

	/**
	 * A handle to the suffixed implementation's constructor, or null if it isn't in this build.
	 *
	 * @param baseName base class name without the suffix
	 * @param returnedAs the shared type the handle's return is cast to, so callers never name
	 *                   the suffixed class
	 * @param signature the constructor's parameter types
	 */
	public static MethodHandle constructor(String baseName, Class<?> returnedAs, Class<?>... signature) {
		// baseName must be a fully qualified class name; on 26.3 "a.b.Foo" loads "a.b.Foo263".
		String name = baseName + suffix();
		try {
			Class<?> impl = Class.forName(name);
			// asType lets callers use the shared type with invokeExact. The suffixed class must be
			// assignable to returnedAs; otherwise asType throws an unchecked exception that the
			// catch below does not handle.
			return MethodHandles.lookup()
				.findConstructor(impl, MethodType.methodType(void.class, signature))
				.asType(MethodType.methodType(returnedAs, signature));
		} catch (ReflectiveOperationException e) {
			// Logged at error, not warn, because a whole feature goes missing.
			Buildprint.LOGGER.error("Buildprint: {} is missing from this build — the feature it backs will be unavailable on Minecraft {}", name, McVersion.raw(), e);
			return null;
		}
	}

	/** A handle to the suffixed implementation's static method, or null if it isn't in this build. */
	public static MethodHandle staticMethod(String baseName, String method, MethodType type) {
		String name = baseName + suffix();
		try {
			// type must match the static method exactly, return type included. It is not adapted
			// with asType.
			return MethodHandles.lookup().findStatic(Class.forName(name), method, type);
		} catch (ReflectiveOperationException e) {
			Buildprint.LOGGER.error("Buildprint: {}.{} is missing from this build — the feature it backs will be unavailable on Minecraft {}", name, method, McVersion.raw(), e);
			return null;
		}
	}
}
