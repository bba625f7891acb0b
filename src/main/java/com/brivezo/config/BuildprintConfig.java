package com.brivezo.config;

import java.util.ArrayList;
import java.util.List;

/** Persisted client settings (config/buildprint/config.json). */
public class BuildprintConfig {
	/** Ghost block opacity, 0-100. */
	public int ghostOpacity = 85;
	/** How correct and wrong blocks are marked. */
	public StatusDisplay statusDisplay = StatusDisplay.TINT;
	/**
	 * Clamped by sanitize() to 3.5-12.0.
	 */
	public float overlayBorderWidth = 5.0f;
	/** Overlay fill opacity (5-100). */
	public int overlayOpacity = 100;

	public boolean buildAssist = false;
	public boolean assistAutoRotate = true;
	public boolean assistWriteSigns = true;
	public boolean assistLockCrafterSlots = true;
	public boolean assistFillCrafters = false;
	public boolean assistIgnitePortals = true;
	public boolean assistBuildPrerequisites = true;
	public boolean assistUseShovel = true;
	public boolean assistUseFlintAndSteel = true;
	public boolean assistUseAxe = true;
	public boolean assistUseHoe = true;
	public boolean assistUseBoneMeal = true;
	public boolean survivalSanity = true;
	public boolean assistUseWaterBucket = false;
	public boolean assistDragPlace = true;
	public boolean destroyAssist = true;
	public boolean assistNoExtraBlocks = true;
	/**
	 * Block ids. A mutable list, so entries can be added or removed. Gson replaces it with
	 * whatever the file holds.
	 */
	public List<String> assistAirBlocks = new ArrayList<>(List.of("minecraft:scaffolding"));
	public boolean assistAngelPlacement = false;

	/** Printer mode: unattended, rate-limited placement within range. */
	public boolean printerMode = false;
	/**
	 * sanitize() does not clamp printerBlocksPerTick or printerRange.
	 */
	public int printerBlocksPerTick = 4;
	public int printerRange = 4;
	/** Place blocks in their exact schematic state. */
	public boolean printerCorrectState = true;
	/** Face directional blocks the right way when placing. */
	public boolean printerFaceDirectional = true;

	/** Skip ghost blocks hidden behind world geometry. */
	public boolean occlusionCulling = true;
	/** Shade ghosts like real blocks. */
	public boolean vanillaShading = true;
	/** Blue tint on correct ghost blocks. */
	public boolean ghostBlueTint = true;
	/** Hide ghosts that already match the world. */
	public boolean hideCorrectGhost = true;
	/** Entity ghost render distance (16-256). */
	public int entityRenderDistance = 64;

	/** Show block info and progress when looking at a ghost. */
	public boolean lookAtInfo = true;
	/** Highlight the next block to place. */
	public boolean highlightNextBlock = true;

	/** Restore loaded builds across client restarts. */
	public boolean persistPlacements = true;
	public boolean autoUnloadOnLag = true;
	public boolean hideBuildsOnLag = true;

	/** Radii and limits for the overlay, next-block highlight and auto-align. */
	public int overlayInsideRadius = 64;
	/**
	 * sanitize() ranges are inside 16-256, outside 16-128 and max marks 256-16384. The next-block
	 * radii are inside 8-128 and outside 8-96, and auto-align is 4-32.
	 */
	public int overlayOutsideRadius = 32;
	public int overlayMaxMarks = 2048;
	public int nextBlockInsideRadius = 16;
	public int nextBlockOutsideRadius = 16;
	public int autoAlignRadius = 12;
	/**
	 * Persisted one-time flags, so each prompt is shown only once across restarts.
	 */
	public boolean migrationPromptShown = false;
	public boolean onboardingComplete = false;

	/** Clamps loaded values into their valid ranges and restores missing defaults. */
	public void sanitize() {
		// Values out of range are pulled to the nearest bound. For example, an opacity of 150
		// becomes 100 and -5 becomes 0.
		ghostOpacity = clamp(ghostOpacity, 0, 100);
		entityRenderDistance = clamp(entityRenderDistance, 16, 256);
		overlayInsideRadius = clamp(overlayInsideRadius, 16, 256);
		overlayOutsideRadius = clamp(overlayOutsideRadius, 16, 128);
		overlayMaxMarks = clamp(overlayMaxMarks, 256, 16384);
		nextBlockInsideRadius = clamp(nextBlockInsideRadius, 8, 128);
		nextBlockOutsideRadius = clamp(nextBlockOutsideRadius, 8, 96);
		autoAlignRadius = clamp(autoAlignRadius, 4, 32);
		// A float, so it can't use the int clamp helper.
		overlayBorderWidth = Math.max(3.5f, Math.min(12.0f, overlayBorderWidth));
		overlayOpacity = clamp(overlayOpacity, 5, 100);
		// An explicit null in the file, or an enum name Gson doesn't recognise, leaves null here.
		if (statusDisplay == null) statusDisplay = StatusDisplay.TINT;
		if (assistAirBlocks == null) assistAirBlocks = new ArrayList<>(List.of("minecraft:scaffolding"));
	}

	/**
	 * Returns min when value is below it and max when value is above it.
	 */
	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
