/*
 * Loads one shared BuildprintConfig from the config path with Gson and writes it back
 * pretty-printed. get() runs load() on first use, so callers always receive a non-null instance;
 * save() writes whatever instance holds, so it belongs after a load.
 */
package com.brivezo.config;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/** Loads and saves the config file. A missing or corrupt file yields defaults. */
public final class ConfigManager {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path PATH = BuildprintPaths.config();
	private static BuildprintConfig instance;

	private ConfigManager() {
	}

	public static BuildprintConfig get() {
		if (instance == null) load();
		return instance;
	}

	public static void load() {
		if (Files.exists(PATH)) {
			try (Reader r = Files.newBufferedReader(PATH)) {
				instance = GSON.fromJson(r, BuildprintConfig.class);
				// Gson returns null for an empty file, which would otherwise leave get() returning
				// null.
				if (instance == null) {
					instance = new BuildprintConfig();
				} else {
					// Only parsed files are sanitized; a fresh BuildprintConfig already holds
					// in-range defaults.
					instance.sanitize();
				}
			} catch (Exception e) {
				Buildprint.LOGGER.warn("Failed to read config/buildprint/config.json, using defaults", e);
				// The unreadable file is left on disk untouched; it is replaced only when save()
				// runs later.
				instance = new BuildprintConfig();
			}
		} else {
			instance = new BuildprintConfig();
			// Writing defaults here creates the file on first run, so later loads parse it.
			save();
		}
	}

	public static void save() {
		try {
			Files.createDirectories(PATH.getParent());
		} catch (Exception ignored) {
			// let the write below surface the real error
		}
		try (Writer w = Files.newBufferedWriter(PATH)) {
			GSON.toJson(instance, w);
		} catch (Exception e) {
			Buildprint.LOGGER.error("Failed to write config/buildprint/config.json", e);
		}
	}
}
