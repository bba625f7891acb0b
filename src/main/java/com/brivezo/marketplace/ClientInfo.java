package com.brivezo.marketplace;

import java.net.http.HttpRequest;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.SharedConstants;

/**
 * Identifies this Fabric install to the marketplace: a User-Agent plus a set of
 * X-Client-* headers. Call describe() on every HttpRequest.Builder.
 */
public final class ClientInfo {
	private static final String H_NAME = "X-Client-Name";
	private static final String H_VERSION = "X-Client-Version";
	private static final String H_GAME = "X-Client-Game";
	private static final String H_PLATFORM = "X-Client-Platform";
	/** Stable product name; build- and platform-independent. */
	public static final String NAME = "Buildprint";

	/**
	 * Static initialisers run top to bottom. USER_AGENT must stay below these three, or it would
	 * be built from nulls.
	 */
	private static final String MOD_VERSION = resolveModVersion();
	private static final String GAME_VERSION = resolveGameVersion();
	private static final String PLATFORM = resolvePlatform();
	private static final String USER_AGENT =
		"Buildprint/" + MOD_VERSION + " (Minecraft " + GAME_VERSION + "; " + PLATFORM + ")";

	private ClientInfo() {
	}

	public static String modVersion() {
		return MOD_VERSION;
	}

	public static String gameVersion() {
		return GAME_VERSION;
	}

	public static String platform() {
		return PLATFORM;
	}

	/** Stamp the User-Agent and the X-Client-* identity headers onto a request builder. */
	public static HttpRequest.Builder describe(HttpRequest.Builder builder) {
		// header() adds rather than replaces, so calling describe() twice on one builder sends
		// each header twice.
		return builder
			.header("User-Agent", USER_AGENT)
			.header(H_NAME, NAME)
			.header(H_VERSION, MOD_VERSION)
			.header(H_GAME, GAME_VERSION)
			.header(H_PLATFORM, PLATFORM);
	}

	/** Our own mod version from the mod metadata. */
	private static String resolveModVersion() {
		try {
			// "unknown" when the container is absent or the lookup throws, so class initialisation
			// never fails here.
			return FabricLoader.getInstance().getModContainer("buildprint")
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse("unknown");
		} catch (Exception ignored) {
			return "unknown";
		}
	}

	private static String resolveGameVersion() {
		try {
			return SharedConstants.getCurrentVersion().name();
		} catch (Exception ignored) {
			return "unknown";
		}
	}

	/** Loader + OS, cut to at most 60 characters. */
	private static String resolvePlatform() {
		StringBuilder out = new StringBuilder();

		try {
			String loader = FabricLoader.getInstance().getModContainer("fabricloader")
				.map(c -> c.getMetadata().getVersion().getFriendlyString())
				.orElse(null);
			// The full result reads "fabric <loader version>; <os name>". It is just "fabric" if
			// the version can't be read.
			out.append(loader != null ? "fabric " + loader : "fabric");
		} catch (Exception ignored) {
			out.append("fabric");
		}

		try {
			String os = System.getProperty("os.name");
			if (os != null && !os.isBlank()) out.append("; ").append(os.trim());
		} catch (Exception ignored) {
			// property unreadable; drop the OS part
		}

		String s = out.toString();
		// A hard cut at 60 characters, which may split a word.
		return s.length() > 60 ? s.substring(0, 60) : s;
	}
}
