/*
 * Builds the mod's settings screen with the YetAnotherConfigLib (YACL) builders, wiring each
 * on-screen control to a field of the one live config object from ConfigManager. Each option pairs
 * a default value with a getter and a setter lambda on that object. YACL fills the controls
 * through the getters and applies edits through the setters. The registered save callback then
 * persists the object. The options are split into four categories: build assist, rendering,
 * schematics and performance. Three status-display options are built ahead of the main builder
 * chain, so that one can change whether the other two are available while the screen is open.
 */
package com.brivezo.client.gui;

import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.brivezo.schematic.survival.SurvivalRules;

import dev.isxander.yacl3.api.ButtonOption;
import dev.isxander.yacl3.api.ConfigCategory;
import dev.isxander.yacl3.api.ListOption;
import dev.isxander.yacl3.api.Option;
import dev.isxander.yacl3.api.OptionDescription;
import dev.isxander.yacl3.api.OptionGroup;
import dev.isxander.yacl3.api.YetAnotherConfigLib;
import dev.isxander.yacl3.api.controller.EnumControllerBuilder;
import dev.isxander.yacl3.api.controller.FloatSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.IntegerSliderControllerBuilder;
import dev.isxander.yacl3.api.controller.StringControllerBuilder;
import dev.isxander.yacl3.api.controller.TickBoxControllerBuilder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * YACL config screen.
 */
public final class SettingsScreen {

    /**
     * The private constructor means no instances can be made. The class only serves as a holder
     * for the static factory below, which builds a fresh screen on every call instead of keeping
     * any state in fields between calls. Callers such as a mod-menu hook or a keybind handler
     * reach it only through create(parent). Any helper added later should also be static, since
     * there is no instance to hold data. Any shared state belongs in ConfigManager's config object
     * rather than here.
     */
    private SettingsScreen() {}

    /**
     * Returns a newly generated YACL screen whose back or close action returns to parent. Every
     * call reads the current config again, so the controls start from whatever values are stored
     * at that moment rather than from an earlier session of the screen. The method has no side
     * effects until the user edits values. At that point the bound setters write to the config
     * object, or to SurvivalRules for the survival-sanity toggle, and ConfigManager.save runs.
     * Opening the screen and closing it without changes leaves everything as it was.
     */
    public static Screen create(Screen parent) {
        // Every getter and setter lambda below captures this single reference. All edits therefore
        // land on the same object that ConfigManager.save later writes out, and nothing is copied
        // into the screen. Each binding's first argument is the value YACL restores on reset, for
        // example 4 for printer blocks per tick or 64 for the inside overlay radius. The initial
        // availability of the border-width and opacity options is also read from this object's
        // statusDisplay field. That field is read once, when the options are built, not again
        // afterwards.
        BuildprintConfig cfg = ConfigManager.get();

        // ── Dependency: border width only when status display is OUTLINE.
        Option<Float> borderWidthOption = Option.<Float>createBuilder()
                .name(Component.translatable("buildprint.config.option.overlay_border_width"))
                .description(OptionDescription.of(Component.translatable("buildprint.config.option.overlay_border_width.desc")))
                .binding(5f, () -> cfg.overlayBorderWidth, v -> cfg.overlayBorderWidth = v)
                .controller(o -> FloatSliderControllerBuilder.create(o)
                        .range(3.5f, 12.0f).step(0.5f)
                        .formatValue(v -> Component.literal(String.format("%.1f", v))))
                .available(cfg.statusDisplay == StatusDisplay.OUTLINE)
                .build();

        // ── Dependency: opacity available when any status display is on.
        Option<Integer> overlayOpacityOption = Option.<Integer>createBuilder()
                .name(Component.translatable("buildprint.config.option.overlay_opacity"))
                .description(OptionDescription.of(Component.translatable("buildprint.config.option.overlay_opacity.desc")))
                .binding(100, () -> cfg.overlayOpacity, v -> cfg.overlayOpacity = v)
                .controller(o -> IntegerSliderControllerBuilder.create(o)
                        .range(5, 100).step(5))
                .available(cfg.statusDisplay != StatusDisplay.OFF)
                .build();

        // These three options are built as locals, not inline, because the status-display listener
        // must call setAvailable on the other two. Those must already exist as effectively final
        // variables when the lambda captures them, so they are declared before this option and
        // added to the Rendering category afterwards. Each enum constant is shown through a
        // translation key made from its lowercased name. For example, OUTLINE is shown through
        // "buildprint.config.option.status_display.outline". Renaming a constant therefore needs a
        // matching language entry. The default OUTLINE makes both dependent options available
        // after a reset.
        Option<StatusDisplay> statusDisplayOption = Option.<StatusDisplay>createBuilder()
                .name(Component.translatable("buildprint.config.option.status_display"))
                .description(OptionDescription.of(Component.translatable("buildprint.config.option.status_display.desc")))
                .binding(StatusDisplay.OUTLINE, () -> cfg.statusDisplay, v -> cfg.statusDisplay = v)
                .controller(o -> EnumControllerBuilder.create(o)
                        .enumClass(StatusDisplay.class)
                        .formatValue(v -> Component.translatable(
                                "buildprint.config.option.status_display." + v.name().toLowerCase())))
                .listener((opt, v) -> {
                    // The border-width slider runs from 3.5 to 12.0 in steps of 0.5, and its value
                    // is formatted with one decimal, so 5 is shown as "5.0". The slider is enabled
                    // only while the value chosen here is exactly OUTLINE. Its .available(...)
                    // call sets only the state when the screen opens. This listener keeps that
                    // state in step as the user cycles through the enum without saving, so
                    // switching from OUTLINE to OFF greys the slider out straight away.
                    borderWidthOption.setAvailable(v == StatusDisplay.OUTLINE);
                    // The opacity slider is enabled for every status-display value except OFF. It
                    // covers 5 to 100 in steps of 5, so there is no zero setting, and OFF is the
                    // only way to hide the overlay completely. Unlike the border-width slider, it
                    // stays usable for non-outline display modes. As a result, changing between
                    // two non-OFF values leaves opacity unchanged and enabled, while only the move
                    // to or from OFF toggles it.
                    overlayOpacityOption.setAvailable(v != StatusDisplay.OFF);
                })
                .build();

        // The screen is assembled in the order categories and options are added here, which is
        // also the order shown in the UI. In Rendering, the status-display option is added
        // directly before the two options it controls, so users see the cause above its effects.
        // The survival-sanity toggle reads cfg.survivalSanity, but its setter is
        // SurvivalRules.setEnabled rather than a field assignment. The air-block list starts new
        // entries with the text "minecraft:" and resets to only scaffolding. The migrate button
        // opens MigrationScreen with this screen as its parent. The final
        // .save(ConfigManager::save) runs after edits are applied.
        return YetAnotherConfigLib.createBuilder()
                .title(Component.translatable("buildprint.config.title"))

                // ══════════════════════════════════════════════════════════
                // Category: Build Assist
                // ══════════════════════════════════════════════════════════
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("buildprint.config.category.build_assist"))

                        // ── Core ─────────────────────────────────────────
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.build_assist"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.build_assist.desc")))
                                .binding(false, () -> cfg.buildAssist, v -> cfg.buildAssist = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_auto_rotate"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_auto_rotate.desc")))
                                .binding(true, () -> cfg.assistAutoRotate, v -> cfg.assistAutoRotate = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_write_signs"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_write_signs.desc")))
                                .binding(true, () -> cfg.assistWriteSigns, v -> cfg.assistWriteSigns = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_prerequisites"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_prerequisites.desc")))
                                .binding(true, () -> cfg.assistBuildPrerequisites, v -> cfg.assistBuildPrerequisites = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_drag_place"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_drag_place.desc")))
                                .binding(true, () -> cfg.assistDragPlace, v -> cfg.assistDragPlace = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_no_extra_blocks"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_no_extra_blocks.desc")))
                                .binding(true, () -> cfg.assistNoExtraBlocks, v -> cfg.assistNoExtraBlocks = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_angel_placement"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_angel_placement.desc")))
                                .binding(false, () -> cfg.assistAngelPlacement, v -> cfg.assistAngelPlacement = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.destroy_assist"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.destroy_assist.desc")))
                                .binding(true, () -> cfg.destroyAssist, v -> cfg.destroyAssist = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())

                        // ── Printer ──────────────────────────────────────
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("buildprint.config.group.printer"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.group.printer.desc")))
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.printer_mode"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.printer_mode.desc")))
                                        .binding(false, () -> cfg.printerMode, v -> cfg.printerMode = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Integer>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.printer_blocks_per_tick"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.printer_blocks_per_tick.desc")))
                                        .binding(4, () -> cfg.printerBlocksPerTick, v -> cfg.printerBlocksPerTick = v)
                                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(1, 16).step(1))
                                        .build())
                                .option(Option.<Integer>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.printer_range"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.printer_range.desc")))
                                        .binding(4, () -> cfg.printerRange, v -> cfg.printerRange = v)
                                        .controller(o -> IntegerSliderControllerBuilder.create(o).range(1, 4).step(1))
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.printer_correct_state"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.printer_correct_state.desc")))
                                        .binding(true, () -> cfg.printerCorrectState, v -> cfg.printerCorrectState = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.printer_face_directional"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.printer_face_directional.desc")))
                                        .binding(true, () -> cfg.printerFaceDirectional, v -> cfg.printerFaceDirectional = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .build())

                        // ── Assist Tools sub-group ────────────────────────
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("buildprint.config.group.assist_tools"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.group.assist_tools.desc")))
                                .collapsed(true)
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_shovel"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_shovel.desc")))
                                        .binding(true, () -> cfg.assistUseShovel, v -> cfg.assistUseShovel = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_flint_and_steel"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_flint_and_steel.desc")))
                                        .binding(true, () -> cfg.assistUseFlintAndSteel, v -> cfg.assistUseFlintAndSteel = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_axe"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_axe.desc")))
                                        .binding(true, () -> cfg.assistUseAxe, v -> cfg.assistUseAxe = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_hoe"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_hoe.desc")))
                                        .binding(true, () -> cfg.assistUseHoe, v -> cfg.assistUseHoe = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_ignite_portals"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_ignite_portals.desc")))
                                        .binding(true, () -> cfg.assistIgnitePortals, v -> cfg.assistIgnitePortals = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.survival_sanity"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.survival_sanity.desc")))
                                        .binding(true, () -> cfg.survivalSanity, SurvivalRules::setEnabled)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_bone_meal"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_bone_meal.desc")))
                                        .binding(true, () -> cfg.assistUseBoneMeal, v -> cfg.assistUseBoneMeal = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_use_water_bucket"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_use_water_bucket.desc")))
                                        .binding(false, () -> cfg.assistUseWaterBucket, v -> cfg.assistUseWaterBucket = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .build())

                        // ── Crafters sub-group ────────────────────────────
                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("buildprint.config.group.crafters"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.group.crafters.desc")))
                                .collapsed(true)
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_lock_crafter_slots"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_lock_crafter_slots.desc")))
                                        .binding(true, () -> cfg.assistLockCrafterSlots, v -> cfg.assistLockCrafterSlots = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.assist_fill_crafters"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_fill_crafters.desc")))
                                        .binding(false, () -> cfg.assistFillCrafters, v -> cfg.assistFillCrafters = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .build())

                        .group(ListOption.<String>createBuilder()
                                .name(Component.translatable("buildprint.config.option.assist_air_blocks"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.assist_air_blocks.desc")))
                                .binding(List.of("minecraft:scaffolding"),
                                        () -> cfg.assistAirBlocks,
                                        v -> cfg.assistAirBlocks = v)
                                .controller(StringControllerBuilder::create)
                                .initial("minecraft:")
                                .build())
                        .build())

                // ══════════════════════════════════════════════════════════
                // Category: Rendering
                // ══════════════════════════════════════════════════════════
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("buildprint.config.category.rendering"))
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.ghost_opacity"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.ghost_opacity.desc")))
                                .binding(85, () -> cfg.ghostOpacity, v -> cfg.ghostOpacity = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o).range(0, 100).step(5))
                                .build())
                        .option(statusDisplayOption)
                        .option(borderWidthOption)
                        .option(overlayOpacityOption)
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.look_at_info"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.look_at_info.desc")))
                                .binding(true, () -> cfg.lookAtInfo, v -> cfg.lookAtInfo = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.highlight_next_block"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.highlight_next_block.desc")))
                                .binding(true, () -> cfg.highlightNextBlock, v -> cfg.highlightNextBlock = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.entity_distance"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.entity_distance.desc")))
                                .binding(64, () -> cfg.entityRenderDistance, v -> cfg.entityRenderDistance = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o).range(16, 256).step(16))
                                .build())

                        .group(OptionGroup.createBuilder()
                                .name(Component.translatable("buildprint.config.group.ghost_appearance"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.group.ghost_appearance.desc")))
                                .collapsed(true)
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.vanilla_shading"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.vanilla_shading.desc")))
                                        .binding(true, () -> cfg.vanillaShading, v -> cfg.vanillaShading = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.occlusion_culling"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.occlusion_culling.desc")))
                                        .binding(true, () -> cfg.occlusionCulling, v -> cfg.occlusionCulling = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .option(Option.<Boolean>createBuilder()
                                        .name(Component.translatable("buildprint.config.option.ghost_blue_tint"))
                                        .description(OptionDescription.of(Component.translatable("buildprint.config.option.ghost_blue_tint.desc")))
                                        .binding(true, () -> cfg.ghostBlueTint, v -> cfg.ghostBlueTint = v)
                                        .controller(TickBoxControllerBuilder::create)
                                        .build())
                                .build())
                        .build())

                // ══════════════════════════════════════════════════════════
                // Category: Schematics
                // ══════════════════════════════════════════════════════════
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("buildprint.config.category.schematics"))
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.persist_placements"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.persist_placements.desc")))
                                .binding(true, () -> cfg.persistPlacements, v -> cfg.persistPlacements = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(ButtonOption.createBuilder()
                                .name(Component.translatable("buildprint.config.option.migrate"))
                                .text(Component.translatable("buildprint.config.option.migrate.action"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.migrate.desc")))
                                .action((screen, btn) -> Minecraft.getInstance().gui.setScreen(new MigrationScreen(screen)))
                                .build())
                        .build())

                // ══════════════════════════════════════════════════════════
                // Category: Performance
                // ══════════════════════════════════════════════════════════
                .category(ConfigCategory.createBuilder()
                        .name(Component.translatable("buildprint.config.category.performance"))
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.auto_unload"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.auto_unload.desc")))
                                .binding(true, () -> cfg.autoUnloadOnLag, v -> cfg.autoUnloadOnLag = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Boolean>createBuilder()
                                .name(Component.translatable("buildprint.config.option.hide_builds_on_lag"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.hide_builds_on_lag.desc")))
                                .binding(true, () -> cfg.hideBuildsOnLag, v -> cfg.hideBuildsOnLag = v)
                                .controller(TickBoxControllerBuilder::create)
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.overlay_inside_radius"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.overlay_inside_radius.desc")))
                                .binding(64, () -> cfg.overlayInsideRadius, v -> cfg.overlayInsideRadius = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(16, 256).step(16)
                                        .formatValue(v -> Component.translatable("buildprint.config.blocks", v)))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.overlay_outside_radius"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.overlay_outside_radius.desc")))
                                .binding(32, () -> cfg.overlayOutsideRadius, v -> cfg.overlayOutsideRadius = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(16, 128).step(16)
                                        .formatValue(v -> Component.translatable("buildprint.config.blocks", v)))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.overlay_max_marks"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.overlay_max_marks.desc")))
                                .binding(2048, () -> cfg.overlayMaxMarks, v -> cfg.overlayMaxMarks = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(256, 16384).step(256))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.next_block_inside_radius"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.next_block_inside_radius.desc")))
                                .binding(16, () -> cfg.nextBlockInsideRadius, v -> cfg.nextBlockInsideRadius = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(8, 128).step(8)
                                        .formatValue(v -> Component.translatable("buildprint.config.blocks", v)))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.next_block_outside_radius"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.next_block_outside_radius.desc")))
                                .binding(16, () -> cfg.nextBlockOutsideRadius, v -> cfg.nextBlockOutsideRadius = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(8, 96).step(8)
                                        .formatValue(v -> Component.translatable("buildprint.config.blocks", v)))
                                .build())
                        .option(Option.<Integer>createBuilder()
                                .name(Component.translatable("buildprint.config.option.auto_align_radius"))
                                .description(OptionDescription.of(Component.translatable("buildprint.config.option.auto_align_radius.desc")))
                                .binding(12, () -> cfg.autoAlignRadius, v -> cfg.autoAlignRadius = v)
                                .controller(o -> IntegerSliderControllerBuilder.create(o)
                                        .range(4, 32).step(1)
                                        .formatValue(v -> Component.translatable("buildprint.config.chunks", v)))
                                .build())
                        .build())

                .save(ConfigManager::save)
                .build()
                .generateScreen(parent);
    }
}
